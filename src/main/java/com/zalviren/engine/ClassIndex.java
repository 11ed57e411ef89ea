package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.MemberRef;
import com.zalviren.cover.commons.reflect.MethodRef;
import com.zalviren.cover.commons.reflect.ReflectedMethod;
import com.zalviren.cover.commons.reflect.TypeRef;
import com.zalviren.cover.commons.system.SystemModel;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.advice.TestingAdviceInformation;
import com.zalviren.analysis.constraints.Constraints;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public interface ClassIndex {

  ConstantDictionary getClassSummary(String className);

  int countMethods(String className);

  Collection<String> getSubclassNames(String className);

  Optional<Constraints> resolveMethod(
      MethodRef key,
      SystemModel system,
      Function<MethodRef, Optional<ReflectedMethod>> methodInfoProvider);

  boolean isIgnored(MethodRef key);

  @Nullable
  Path getSourcePath(String className);

  boolean isClassIncluded(String className);

  List<Integer> getArgumentIndices(MethodRef key);

  Optional<TestabilityMessage> getTestabilityMessage(MethodRef key);

  Collection<String> filterClassNames(Predicate<String> predicate);

  Collection<MethodRef> filterMethods(Predicate<String> predicate);

  Set<MemberRef> getMembers(String className);

  Set<MemberRef> getMethodMembers(String className);

  Collection<String> findClassNames(String packageName, int minimumMethodCount,
      Predicate<String> additionalFilter);

  Map<MemberRef, String> getInitialValues(String className);

  Map<MemberRef, String> getStaticValues(String className);

  Map<MemberRef, String> getConstantValues(String className);

  Set<MethodRef> getMethodsOf(String className);

  Set<MethodRef> getStaticMethodsOf(String className);

  Set<MethodRef> getMethodsNamed(String className, String methodName);

  Set<ClassKey> getFieldsOf(String className, String fieldName);

  Set<ClassKey> getStaticFieldsOf(String className, String fieldName);

  Set<String> getAnnotationsOf(String className, String annotationName);

  boolean declaresMethod(final Class<?> type, final String mech);

  boolean declaresMethodOf(final TypeRef type, final String mech);

  default boolean declaresExecutable(Executable executable, String s) {
    final MethodRef key = MethodRef.forExecutable(executable);
    return hasAnnotation(key, s);
  }

  boolean hasAnnotation(MethodRef key, String s);

  boolean hasFieldAnnotation(final Class<?> targetClass,
      final Field f, String fieldAnnotation);

  boolean isCoverageEnabled();

  Collection<String> getAllClassNames();

  List<String> getPackageNames();

  int countFields(String className);

  int countArguments(MethodRef m);

  long getLastModified(TypeRef type);

  boolean isVisible(MethodRef key);

  Map<MemberRef, String> getFieldDefaults(String className);

  TestingAdviceInformation getMethodInfo(MethodRef key);

  boolean isOverrideOf(MethodRef lower, MethodRef upper);

  Set<String> getSuperclassNames(String className);

  boolean matchesAny(MethodRef m, Predicate<MethodRef> predicate);

  Set<String> getInterfaceNames(String className);
}
