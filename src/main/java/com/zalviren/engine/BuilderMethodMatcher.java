/*
 * Recognises builder classes and picks out their build methods, working either from indexed method
 * signatures or from parsed method nodes. Both lookup methods take the same path. They find the
 * enclosing type and require the builder's simple name to be that type's simple name plus
 * "Builder". They then reject the class unless every method is a one-argument method returning the
 * builder, a no-argument build returning the enclosing type, any no-argument void method, or
 * toString. Only when all methods pass are the build methods returned, and every failed step gives
 * an empty list.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.Descriptors;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public interface BuilderMethodMatcher {

  /**
   * The implementation holds no fields, so this one shared instance serves all callers.
   */
  BuilderMethodMatcher INSTANCE = new BuilderMethodMatcherImpl();

  static BuilderMethodMatcher getInstance() {
    return INSTANCE;
  }

  boolean isBuilderClass(String className);

  List<MethodSignature> findBuilderCandidates(String className, ClassInfo2 classInfo);

  List<MethodNode> findBuilderMethodNodes(String className, ClassHeaderNode classNode);

  final class BuilderMethodMatcherImpl implements BuilderMethodMatcher {

    @Override
    public final boolean isBuilderClass(String className) {
      // Matches only names ending in "Builder.class", so a bare name such as "OrderBuilder"
      // returns false; the class must also pass the indexing filter.
      if (className.endsWith("Builder.class") && ClassIndexFilter.isClassToBeIndexed(className)) {
        return true;
      }
      return false;
    }

    @Override
    public final List<MethodSignature> findBuilderCandidates(String className, ClassInfo2 classInfo) {
      // Without an outer class there is no type for build() to return, so nothing can be matched.
      if (classInfo.outerClass == null) {
        return Collections.emptyList();
      }
      final ClassName outerType = ClassName.of(classInfo.outerClass);
      final ClassName builderType = ClassName.of(className);
      if (!isBuilderFor(outerType, builderType)) {
        return Collections.emptyList();
      }
      // Every method must be a setter, build(), a no-arg void method or toString()
      for (MethodSignature key : classInfo.methods.keySet()) {
        if (!isBuilderOfType(builderType, key.descriptor)
            && !isBuildMethod(key.name, key.descriptor, outerType)
            && !key.descriptor.equals("()V")
            && !isToStringMethod(key.name, key.descriptor)) {
          return Collections.emptyList();
        }
      }
      // Reached only when every method passed the check above; the list can still be empty if the
      // builder has setters but no build method.
      return classInfo.methods.keySet().stream()
          .filter(k -> isBuildMethod(k.name, k.descriptor, outerType))
          .collect(Collectors.toList());
    }


    @Override
    public final List<MethodNode> findBuilderMethodNodes(String className,
        ClassHeaderNode classNode) {
      // Falls back to the nest host when no outer class name is recorded, so either attribute can
      // supply the enclosing type.
      final String outerClass = classNode.outerClassName == null
          ? classNode.nestHostClass
          : classNode.outerClassName;
      if (classNode.methods == null || outerClass == null) {
        return Collections.emptyList();
      }
      final ClassName outerType = ClassName.of(outerClass);
      final ClassName builderType = ClassName.of(className);
      if (!isBuilderFor(outerType, builderType)) {
        return Collections.emptyList();
      }
      for (MethodNode methodNode : classNode.methods) {
        if (!isBuilderOfType(builderType, methodNode.desc)
            && !isBuildMethod(methodNode.name, methodNode.desc, outerType)
            && !methodNode.desc.equals("()V")
            && !isToStringMethod(methodNode.name, methodNode.desc)) {
          return Collections.emptyList();
        }
      }
      return classNode.methods.stream()
          .filter(k -> isBuildMethod(k.name, k.desc, outerType))
          .collect(Collectors.toList());
    }

    private static boolean isToStringMethod(String name, String desc) {
      if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
        return true;
      }
      return false;
    }

    /**
     * Only the return type and the argument count are checked, not the name: a method taking one
     * String and returning the builder qualifies whatever it is called, while one taking two
     * arguments does not.
     */
    private static boolean isBuilderOfType(ClassName builderType, String desc) {
      final ClassName returnType = ClassName.fromDescriptor(Descriptors.returnTypeOf(desc));
      final List<?> parameterTypes = Descriptors.parameterTypesOf(desc);
      if (returnType.equals(builderType) && parameterTypes.size() == 1) {
        return true;
      }
      return false;
    }

    private static boolean isBuildMethod(String name, String desc, ClassName outerType) {
      final ClassName returnType = ClassName.fromDescriptor(Descriptors.returnTypeOf(desc));
      final List<?> parameterTypes = Descriptors.parameterTypesOf(desc);
      if (name.equals("build") && parameterTypes.isEmpty() && returnType.equals(outerType)) {
        return true;
      }
      return false;
    }

    /**
     * For an outer type with simple name Order, only a builder whose simple name is exactly
     * OrderBuilder passes.
     */
    private static boolean isBuilderFor(ClassName outerType, ClassName builderType) {
      return builderType.getSimpleClassName().equals(outerType.getSimpleClassName() + "Builder");
    }
  }
}
