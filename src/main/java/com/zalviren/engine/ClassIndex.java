/*
 * Declares the queries the engine makes against its index of analysed classes. These cover class
 * summaries and buckets, subclass and subtype lookups, method constraints and line numbers,
 * property accessors, factory, builder and converter methods, visibility from a package, and call
 * relations between methods. Nearly all members are abstract. The single default method turns a
 * reflective Executable into a MethodReference and defers to the reference-based overload, so
 * implementations answer only for references.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.system.Limits;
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

  int getBucket(String className);

  Collection<String> getSubclassNames(String className);

  /**
   * Takes the method, a set of limits, and a lookup from method references to optional field
   * references that an implementation can consult while resolving this method.
   */
  Optional<Constraints> resolveMethod(
      MethodReference key,
      Limits system,
      Function<MethodReference, Optional<FieldReference>> methodInfoProvider);

  boolean hasCachedAnalysis(MethodReference key);

  /**
   * Marked Nullable, so callers must handle a null path for a class.
   */
  @Nullable
  Path getSourcePath(String className);

  boolean isClassIncluded(String className);

  List<Integer> getLineNumbers(MethodReference key);

  Optional<TestabilityMessage> getTestabilityMessage(MethodReference key);

  Collection<String> filterClassNames(Predicate<String> predicate);

  Collection<MethodReference> filterMethods(Predicate<String> predicate);

  Set<MethodSignature> getObservers(String className);

  Set<MethodSignature> getMethodMembers(String className);

  Collection<String> findClassNames(String rootClassName, int maxDepth,
      Predicate<String> classTypeFilter);

  Map<MethodSignature, String> getSetters(String className);

  Map<MethodSignature, String> getAdders(String className);

  Map<MethodSignature, String> getGetters(String className);

  Set<MethodReference> getFactoryMethods(String className);

  Set<MethodReference> getBuilderMethods(String className);

  Set<MethodReference> getConverters(String argumentType, String returnType);

  Set<ClassKey> getInstantiableSubtypes(String className, String packageName);

  Set<ClassKey> getVisibleSubtypes(String className, String packageName);

  Set<String> getVisibleSubtypeNames(String className, String packageName);

  /**
   * Overloaded for a loaded Class and for a ClassName, so callers holding only a ClassName need no
   * Class object.
   */
  boolean isAccessibleFrom(final Class<?> type, final String packageName);

  boolean isAccessibleFrom(final ClassName type, final String packageName);

  default boolean isMethodVisibleFrom(Executable executable, String packageName) {
    // Converting here means both overloads give the same answer for the same method, and
    // implementations handle only MethodReference keys.
    final MethodReference key = MethodReference.forExecutable(executable);
    return isMethodVisibleFrom(key, packageName);
  }

  boolean isMethodVisibleFrom(MethodReference key, String packageName);

  boolean isFieldVisibleFrom(final Class<?> targetClass,
      final Field f, String packageName);

  boolean hasReactiveControllers();

  Collection<String> getComponentClassNames();

  List<String> getActiveProfiles();

  int getClassAccess(String className);

  int getMethodAccess(MethodReference method);

  long countTestMethods(ClassName testAnnotation);

  boolean isRecordComponentAccessor(MethodReference key);

  Map<MethodSignature, String> getPropertySetters(String className);

  TestingAdviceInformation getTestingAdvice(MethodReference key);

  /**
   * Tests a single callee, while callsAny below takes a predicate so one query can match any of
   * several callees.
   */
  boolean calls(MethodReference caller, MethodReference callee);

  Set<String> getInitializedPrivateFields(String className);

  boolean callsAny(MethodReference caller, Predicate<MethodReference> callees);

  Set<String> getClassNamesWithAnnotation(String annotationName);
}
