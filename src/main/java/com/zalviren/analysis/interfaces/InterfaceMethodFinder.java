/*
 * Copies inherited interface methods into a class's method table, but only when the class's
 * supertypes include the repository type and the class itself is not marked with the marker
 * annotation. addInterfaceMethods works on already collected ClassInfo2 data obtained through the
 * SupertypeWalker and writes into the given class's methods map. inheritableMethodsOf makes the
 * same choice from class headers fetched by name and returns only the method signatures. Both
 * paths skip java.lang.Object and non-interface supertypes, and both keep a method only if
 * isInheritable accepts it.
 */
package com.zalviren.analysis.interfaces;

import com.zalviren.engine.SupertypeWalker;
import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.HierarchyIterator;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public final class InterfaceMethodFinder {

    static {
        Loggers.getLogger(InterfaceMethodFinder.class);
    }

    /**
     * Supplies the qualified names of the repository type and the marker annotation that every
     * check in this class compares against.
     */
    private static final KnownTypes settings = KnownTypes.INSTANCE;

    private SupertypeWalker hierarchy;

    public InterfaceMethodFinder(
            SupertypeWalker hierarchy
    ) {
        this.hierarchy = hierarchy;
    }

    /**
     * Yields false when visibleAnnotations is null; otherwise each annotation descriptor is turned
     * into a class name and compared with the marker annotation name, so invisible annotations are
     * never considered.
     */
    public static boolean hasMarkerAnnotation(ClassNode node) {
        return node.visibleAnnotations != null &&
                node.visibleAnnotations.stream().anyMatch(it ->
                        Type.getType(it.desc).getClassName()
                                .equals(settings.noRepositoryBean().getQualifiedClassName())
                );
    }

    public final void addInterfaceMethods(String className, ClassInfo2 clazz) {
        // The hierarchy is collected twice, once to test for the repository type and once to
        // stream it; if the class is annotated or has no repository supertype the stream is empty
        // and clazz is left unchanged.
        final Stream<Map.Entry<String, ClassInfo2>> stream =
        (!clazz.annotatedNoRepositoryBean &&
                hierarchy.collectHierarchy(className, clazz).containsKey(settings.repository().getQualifiedClassName()))
                ? hierarchy.collectHierarchy(className, clazz)
                .entrySet()
                .stream()
                .filter(it -> !Object.class.getCanonicalName().equals(it.getKey()))
                .filter(it -> Modifier.isInterface(it.getValue().access))
                : Stream.empty();


        // Each accepted interface method is put under its signature, replacing any entry already
        // in clazz.methods with that key, and all properties except testability, which is forced
        // to ShouldBeTested, are copied from the interface's MethodInfo2.
        stream.flatMap(it -> it.getValue().methods.entrySet().stream())
                .filter(it ->
                        isInheritable(it.getKey(), it.getValue().modifiers))
                    .forEach(
                        method -> clazz.methods.put(
                                method.getKey(),
                                new MethodInfo2.MethodInfoBuilder()
                                        .setTestability(TestabilityReason.ShouldBeTested)
                                        .setAdderFor(method.getValue().adderFor)
                                        .setCalledMethods(method.getValue().calledMethods)
                                        .setFactoryFor(method.getValue().factoryFor)
                                        .setGetterFor(method.getValue().getterFor)
                                        .setLocallyTrivialConstructor(method.getValue().locallyTrivialConstructor)
                                        .setObserver(method.getValue().observer)
                                        .setMutator(method.getValue().isMutator)
                                        .setRecordComponentAccessor(method.getValue().isRecordComponentAccessor)
                                        .setEmptyBody(method.getValue().emptyBody)
                                        .setModifiers(method.getValue().modifiers)
                                        .setSetterFor(method.getValue().setterFor)
                                        .build()
                        )
        );

    }

    /**
     * An abstract or default interface method passes, while constructors, the static initializer,
     * and static or private methods are rejected; for example, a private helper with the
     * ACC_PRIVATE bit set is dropped.
     */
    private static boolean isInheritable(MethodSignature signature, int modifiers) {
        return !signature.isConstructor() && !signature.isStaticInitializer() &&
                !Modifier.isStatic(modifiers) && !Modifier.isPrivate(modifiers);
    }

    public static Stream<MethodSignature> inheritableMethodsOf(
            String classname,
            Function<String, Optional<ClassHeaderNode>> supertypeSupplier
    ) {
        Optional<ClassHeaderNode> header = supertypeSupplier.apply(classname);
        // Requires a present header, no marker annotation, and the repository name among the class
        // names (the first element of each pair) produced by the hierarchy walk; otherwise an
        // empty stream is returned.
        if (!(header.isPresent() && !hasMarkerAnnotation(header.get())
                && HierarchyIterator.stream(classname, supertypeSupplier).map(Pair::getFirst)
                        .anyMatch(settings.repository().getQualifiedClassName()::equals))) {
            return Stream.empty();
        }
        // A second walk over the hierarchy; entries without a header are skipped, each method's
        // name and descriptor form its signature, and the access flags travel alongside only for
        // the isInheritable check. Signatures declared in several interfaces are not deduplicated.
        return HierarchyIterator.stream(classname, supertypeSupplier)
                .filter(it -> !Object.class.getCanonicalName().equals(it.first))
                .filter(it -> it.second.isPresent())
                .filter(it -> Modifier.isInterface(it.second.get().access))
                .flatMap(it -> it.second.get().methods.stream())
                .map(method -> Pair.of(MethodSignature.of(method.name, method.desc), method.access))
                .filter(method -> isInheritable(method.first, method.second))
                .map(Pair::getFirst);
    }

}
