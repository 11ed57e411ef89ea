/*
 * Turns the mock annotations found on ASM class and method trees into a TestingAdviceInformation
 * for the mocking engine. readAdvice first reads the package-info class, which it gets from the
 * ClassSource, and then the class itself, both into one shared builder; readMethodAdvice does the
 * same for a single method. readAnnotation picks a branch by annotation descriptor and unpacks
 * repeatable containers recursively. forEachMockType pairs each listed type with the MockingLevel
 * taken from the annotation's decision element.
 */
package com.zalviren.advice;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AnnotationNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Reads {@code com.zalviren.cover.annotations.InTestsMock} and related annotations on packages,
 * classes and methods into testing advice for the mocking engine.
 */
public class MockAnnotationReader {


    static {
        Loggers.getLogger(MockAnnotationReader.class);
    }

    private final ClassSource classSource;

    public MockAnnotationReader(final ClassSource classSource) {
        this.classSource = classSource;
    }

    public final TestingAdviceInformation readAdvice(final String className,
        final ClassNode node) {
        // One builder collects both package-level and class-level entries, so the two sources end
        // up in a single advice object.
        final TestingAdviceInformation.Builder builder = new TestingAdviceInformation.Builder();
        // package-info for a class "com/example/ClassName" is "com/example/package-info"
        final String packageInfo = className.replaceFirst("/[^/]+$", "/package-info");
        // If we're not already package-info itself
        if (!packageInfo.equals(className)) {
            // Grab the package-info class, and read annotations from it
            classSource.findClassNode(packageInfo).ifPresent(n ->
                readClassAnnotations(n, builder));
        }

        // class node annotations
        readClassAnnotations(node, builder);
        // Package-info annotations were added first and the builder keeps the last level put for
        // each class, so a class annotation naming the same type overrides the package's level.
        return builder.build();
    }

    private void readClassAnnotations(final ClassNode node,
        final TestingAdviceInformation.Builder builder) {
        // ASM leaves each annotation list null when the element has none, so nulls are filtered
        // out before the lists are flattened; visible and invisible annotations are treated alike.
        Stream.of(node.visibleAnnotations, node.invisibleAnnotations)
            .filter(Objects::nonNull)
            .flatMap(List::stream).forEach(annotation ->
            readAnnotation(annotation, builder));
    }

    public final TestingAdviceInformation readMethodAdvice(final MethodNode methodNode) {
        final TestingAdviceInformation.Builder builder =
            new TestingAdviceInformation.Builder();

        Stream.of(methodNode.visibleAnnotations, methodNode.invisibleAnnotations)
            .filter(Objects::nonNull)
            .flatMap(List::stream).forEach(annotation ->
            readAnnotation(annotation, builder));
        return builder.build();
    }

    private void readAnnotation(final AnnotationNode annotation,
        final TestingAdviceInformation.Builder builder) {
        // Annotations with any other descriptor fall through to the default branch and add
        // nothing.
        switch (annotation.desc) {
            case "Lcom/zalviren/cover/annotations/InTestsMock;":
                forEachMockType(annotation, (type, level) ->
                    builder.addMock(ClassName.of(type.getClassName()), level)
                );
                break;
            // A container annotation stores its repeated instances under "value" as nested
            // AnnotationNodes; each one is fed back through this switch and lands in the branch
            // for its own descriptor.
            case "Lcom/zalviren/cover/annotations/InTestsMock$Repeatable;":
            case "Lcom/zalviren/cover/annotations/InTestsMockStatic$Repeatable;":
            case "Lcom/zalviren/cover/annotations/InTestsMockConstruction$Repeatable;":
                ((List<?>) annotationValues(annotation).get("value")).forEach(container ->
                    readAnnotation((AnnotationNode) container, builder)
                );
                break;
            case "Lcom/zalviren/cover/annotations/InTestsMockStatic;":
                forEachMockType(annotation, (type, level) ->
                    builder.addMockStatic(ClassName.of(type.getClassName()), level)
                );
                break;
            case "Lcom/zalviren/cover/annotations/InTestsMockConstruction;":
                forEachMockType(annotation, (type, level) ->
                    builder.addMockConstruction(ClassName.of(type.getClassName()), level)
                );
                break;
            default:
                // Do nothing
        }
    }

    private static void forEachMockType(
        final AnnotationNode annotation,
        final BiConsumer<Type, MockingLevel> consumer) {
        // Only elements written in the class file appear here, so an omitted decision element is
        // absent from the map rather than holding its default.
        final Map<String, Object> values = annotationValues(annotation);
        // The level is worked out once per annotation and shared by every type in its "value"
        // array, which ASM hands over as a list of Type.
        final MockingLevel level = decisionOf(values);
        ((List<Type>) values.get("value"))
            .forEach(type -> consumer.accept(type, level));
    }

    private static Map<String, Object> annotationValues(final AnnotationNode annotation) {
        final Map<String, Object> values = new LinkedHashMap<>();
        // ASM stores annotation values as one flat list of alternating name and value, so each
        // loop pass consumes two elements; the LinkedHashMap keeps them in declaration order.
        final Iterator<Object> iterator = annotation.values.iterator();
        while (iterator.hasNext()) {
            values.put(iterator.next().toString(), iterator.next());
        }
        return values;
    }

    private static MockingLevel decisionOf(final Map<String, Object> values) {
        // ASM gives an enum value as a two-element String array of enum descriptor and constant
        // name, for example the MockDecision descriptor with "FORBIDDEN", which maps to
        // MOCKING_FORBIDDEN.
        final String[] decision = (String[]) values.get("decision");
        if (decision == null) {
            return MockingLevel.MOCKING_RECOMMENDED;
        }
        assert decision.length == 2 : String.format("Expected 2 entries in %s",
            Arrays.toString(decision));
        assert "Lcom/zalviren/cover/annotations/MockDecision;".equals(decision[0]) :
            String.format("Unexpected: %s", decision[0]);
        switch (decision[1]) {
            case "REQUIRED":
                return MockingLevel.MOCKING_REQUIRED;
            case "ALLOWED":
                return MockingLevel.MOCKING_ALLOWED;
            case "FORBIDDEN":
                return MockingLevel.MOCKING_FORBIDDEN;
            case "RECOMMENDED":
            // Constant names not listed above are treated the same as a missing decision.
            default:
                return MockingLevel.MOCKING_RECOMMENDED;
        }
    }

    private static List<MethodNode> methodsOf(final ClassHeaderNode classNode) {
        return classNode.methods;
    }

    private TestingAdviceInformation readAdviceFromClass(final String className,
                                                         ClassHeaderNode classNode) {
        return readAdvice(className, classNode);
    }
}
