/*
 * Turns the bytecode of one parsed class into a map from method signature to MethodInfo2, and
 * answers questions about the class's parents and constructors. The constructor stores the class
 * node and builds two filters from the same class, method specification and class source.
 * methodInfos asks MethodTestabilityClassifier for a verdict on the whole class once. It then
 * walks the methods in declaration order, running each kept method through the invocation
 * collector, the constructor, factory, getter, setter and adder finders, both filters and the
 * annotation reader, and feeds every result into one builder per method. Instance fields are set
 * only in the constructor, and each call to methodInfos builds a fresh map.
 */
package com.zalviren.advice;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.engine.FactoryMethodIndex;
import com.zalviren.advice.adder.AdderFinder;
import com.zalviren.constructor.trivial.ConstructorAnalyzer;
import com.zalviren.analysis.stack.FactoryFinder;
import com.zalviren.analysis.filter.MethodCandidateFilter;
import com.zalviren.analysis.filter.ReturningMethodFilter;
import com.zalviren.analysis.getter.GetterFinder;
import com.zalviren.fuzz.bytecode.InvocationCollector;
import com.zalviren.analysis.purity.SetterAnalyzer;
import com.zalviren.testability.MethodTestabilityClassifier;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LineNumberNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ClassAnalyzer {
    /**
     * Signatures of toString, hashCode and equals. The invokedynamic search in methodInfos runs
     * only for methods whose signature is in this list.
     */
    private static List<MethodSignature> objectMethods =
            Arrays.asList(MethodSignature.TO_STRING, MethodSignature.HASH_CODE, MethodSignature.EQUALS);
    private final String className;
    private final ClassNode classNode;
    /**
     * When false, methodInfos keeps only public and protected methods, so package-private and
     * private methods get no entry.
     */
    private final boolean includeNonPublic;
    private final MockAnnotationReader annotationReader;
    private final MethodCandidateFilter observerFilter;
    private final ReturningMethodFilter mutatorFilter;

    public ClassAnalyzer(
            String className,
            ClassNode classNode,
            boolean includeNonPublic,
            MethodSpecification methodSpecification,
            ClassSource classSource,
            MockAnnotationReader annotationReader) {
        this.className = className;
        this.classNode = classNode;
        this.includeNonPublic = includeNonPublic;
        this.annotationReader = annotationReader;
        // Both filters are built from the same four inputs. observerFilter decides the observer
        // flag and mutatorFilter decides the mutator flag.
        observerFilter = new MethodCandidateFilter(
                className, classNode, methodSpecification, classSource);
        mutatorFilter = new ReturningMethodFilter(
                className, classNode, methodSpecification, classSource);
    }

    public final Map<MethodSignature, MethodInfo2> methodInfos() {
        // One classification covers every method of the class. A method missing from this map is
        // skipped below, so the classifier's key set bounds the result.
        Map<MethodSignature, TestabilityReason> testabilities =
                new MethodTestabilityClassifier(
                        ClassNames.toJavaName(className), classNode)
                        .classifyMethods();
        Map<MethodSignature, MethodInfo2> methodInfos = new LinkedHashMap<>();
        // Iterating classNode.methods in order and storing into a LinkedHashMap keeps the result
        // in declaration order.
        for (MethodNode method : classNode.methods) {
            MethodSignature signature = MethodSignature.of(method.name, method.desc);
            if (!testabilities.containsKey(signature)) {
                continue;
            }
            if (!includeNonPublic && !Modifier.isPublic(method.access) && !(Modifier.isProtected(method.access))) {
                continue;
            }
            // A synthetic method is skipped when its signature already has an entry, so the
            // earlier entry is kept. A non-synthetic method with a repeated signature is not
            // skipped, and its put below replaces the entry.
            if (MethodTestabilityClassifier.isSynthetic(method) && methodInfos.containsKey(signature)) {
                continue;
            }
            TestabilityReason testability = testabilities.get(signature);
            MethodInfo2.MethodInfoBuilder builder = new MethodInfo2.MethodInfoBuilder();
            builder.setModifiers(method.access);
            builder.setTestability(testability);
            // The set of invoked methods is stored later as calledMethods. The Boolean half must
            // be false for the method to count as a locally trivial constructor.
            Pair<Set<MethodReference>, Boolean> invocations = InvocationCollector.analyzeMethod(method, classNode);
            boolean locallyTrivialConstructor = !invocations.second &&
                    ConstructorAnalyzer.isTrivialConstructor(method, classNode);
            builder.setLocallyTrivialConstructor(locallyTrivialConstructor);
            builder.setFactoryFor(FactoryFinder.findFactoryType(method, className));
            Optional<FactoryMethodIndex.ArgumentReturnKey> factoryInfo =
                    FactoryMethodIndex.keyOf(method.desc);
            // There is no builder setter for factoryInfo, so the package-private field is assigned
            // directly.
            builder.factoryInfo = factoryInfo;
            Optional<String> getterFor =
                    GetterFinder.findGetterField(method, className);
            builder.setGetterFor(getterFor);
            // Both parts must hold: the method must match the specification, and it must either
            // read a field (per GetterFinder) or be a candidate of the filter.
            boolean observer = observerFilter.matchesSpecification(method) &&
                    (getterFor.isPresent() || observerFilter.isCandidateMethod(method));
            builder.setObserver(observer);
            boolean isMutator = mutatorFilter.isCandidate(method);
            builder.setMutator(isMutator);
            boolean isRecordComponentAccessor = false;
            // Record-component detection runs only for classes with record components. Three
            // routes set the flag: the fixed-position call to Record's constructor, the
            // ObjectMethods invokedynamic in toString/hashCode/equals, or a trivial getter reading
            // a same-named component field.
            if (classNode.recordComponents != null && !classNode.recordComponents.isEmpty()) {
                boolean isCallingABaseConstructor = false;
                // InsnList also holds label and line-number nodes, so the check looks only at the
                // node at index 3. A call to java/lang/Record.<init>()V at any other position does
                // not set the flag.
                if (method.instructions.size() >= 4) {
                    AbstractInsnNode insn = method.instructions.get(3);
                    if (insn instanceof MethodInsnNode) {
                        MethodInsnNode minsn = (MethodInsnNode)insn;
                        if (minsn.owner.equals("java/lang/Record") &&
                                minsn.name.equals("<init>") &&
                                minsn.desc.equals("()V")) {
                            isCallingABaseConstructor = true;
                        }
                    }
                }
                if (isCallingABaseConstructor) {
                    isRecordComponentAccessor = true;
                } else {
                    boolean foundObjectMethod = false;
                    // Only toString, hashCode and equals are scanned. Any invokedynamic in them
                    // whose bootstrap owner, name and descriptor all match sets the flag.
                    if (objectMethods.contains(MethodSignature.of(method.name, method.desc))) {
                        for (AbstractInsnNode insn : method.instructions) {
                            if (insn instanceof InvokeDynamicInsnNode) {
                                InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
                                if ("java/lang/runtime/ObjectMethods".equals(indy.bsm.getOwner()) &&
                                        "bootstrap".equals(indy.bsm.getName()) &&
                                        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/TypeDescriptor;Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/invoke/MethodHandle;)Ljava/lang/Object;".equals(indy.bsm.getDesc())) {
                                    foundObjectMethod = true;
                                }
                            }
                        }
                    }
                    if (foundObjectMethod) {
                        isRecordComponentAccessor = true;
                    } else {
                        // This last route applies only when the classifier labelled the method
                        // TrivialGetter.
                        if (testability == TestabilityReason.TrivialGetter) {
                            for (AbstractInsnNode insn : method.instructions) {
                                if (insn instanceof FieldInsnNode) {
                                    FieldInsnNode field = (FieldInsnNode)insn;
                                    // The slash form of className is compared with the owner. The
                                    // field name and some record component name must both equal
                                    // the method name, for example method x reading field x of
                                    // component x.
                                    if (field.owner.equals(className.replace(".", "/")) &&
                                            field.name.equals(method.name) &&
                                            classNode.recordComponents.stream().anyMatch(rc -> rc.name.equals(method.name))) {
                                        isRecordComponentAccessor = true;
                                    }
                                    // The loop stops at the first field instruction whether or not
                                    // it matched, so only that one field access is judged.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            builder.setRecordComponentAccessor(isRecordComponentAccessor);
            builder.setSetterFor(SetterAnalyzer.analyzeSetter(method, className));
            builder.setAdderFor(AdderFinder.findAdder(method, className));
            builder.setCalledMethods(invocations.first);
            // Line numbers are added in instruction order, and a line can appear more than once. A
            // method with no LineNumberNode ends up with an empty list.
            method.instructions.forEach(insn ->
            {
                if (insn instanceof LineNumberNode) {
                    builder.addLineNumber(((LineNumberNode) insn).line);
                }
            });
            builder.setTestingAdvice(annotationReader.readMethodAdvice(method));
            methodInfos.put(signature, builder.build());
        }
        return methodInfos;
    }

    /**
     * Returns the superclass first (left out when superName is null), then the interfaces in
     * declared order, all converted by ClassNames.toJavaName.
     */
    public final Collection<String> getParents() {
        return Stream.concat(
                Stream.of(classNode.superName).filter(Objects::nonNull),
                classNode.interfaces.stream())
                .map(ClassNames::toJavaName)
                .collect(Collectors.toList());
    }

    /**
     * Returns true if at least one public constructor exists.
     */
    public final boolean hasPublicConstructor() {
        return classNode.methods.stream()
                .anyMatch(m -> m.name.equals("<init>") && Modifier.isPublic(m.access));
    }

    /**
     * Returns true if at least one constructor that is neither public nor private exists.
     */
    public final boolean hasPackageConstructor() {
        // Protected constructors also count here, since only public and private ones are excluded.
        return classNode.methods.stream()
                .anyMatch(m -> m.name.equals("<init>")
                        && !Modifier.isPublic(m.access) && !Modifier.isPrivate(m.access));
    }
}
