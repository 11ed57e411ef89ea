package com.zalviren.methodlookup;

import com.zalviren.cover.commons.adt.VoidMaps;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.MethodInfo2;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Helper class that finds the names of methods which are callable.
 */
public final class CallableMethodFinder extends MethodFinder<Void> {
  /**
   * Constructor for the class.
   *
   * @param classInfoFunction the callback to lookup class information
   */
  public CallableMethodFinder(final Function<String, ClassInfo2> classInfoFunction) {
    super(classInfoFunction);
  }

  @Override
  protected final Map<MethodSignature, Void> extractMethods(
      final ClassInfo2 classInfo) {
    /*
     * Return all methods that should be callable
     *  - i.e. any whose testability category is not NOT_CALLABLE.
     */
    final java.util.stream.Stream<Map.Entry<MethodSignature, MethodInfo2>> methods;
    final Predicate<Map.Entry<MethodSignature, MethodInfo2>> isCallable;
    final List<MethodSignature> rv;

    methods = classInfo.methods.entrySet().stream();

    isCallable = (entry) -> !entry.getValue().testability.getCategory().equals(TestabilityMessage.Category.NOT_CALLABLE);

    rv =
        methods
            .filter(isCallable)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

    return VoidMaps.fromKeys(rv);
  }
}
