package com.zalviren.methodlookup;

import com.zalviren.cover.commons.adt.VoidMaps;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.MethodInfo2;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Helper class that finds the names of methods which are flagged as observers.
 */
public final class ObserverMethodFinder extends MethodFinder<Void> {
  /**
   * Constructor for the class.
   *
   * @param classInfoFunction the callback to lookup class information
   */
  public ObserverMethodFinder(final Function<String, ClassInfo2> classInfoFunction) {
    super(classInfoFunction);
  }

  /**
   * Only the keys matter; a class without observers gives an empty map.
   */
  @Override
  protected final Map<MethodSignature, Void> extractMethods(
      final ClassInfo2 classInfo) {
    /*
     * Return all methods with the observer flag set.
     */
    final java.util.stream.Stream<Map.Entry<MethodSignature, MethodInfo2>> methods;
    final Predicate<Map.Entry<MethodSignature, MethodInfo2>> isObserver;
    final List<MethodSignature> rv;

    methods = classInfo.methods.entrySet().stream();

    // This reads the observer flag that the class info already holds and derives nothing here.
    isObserver = (entry) -> entry.getValue().observer;

    rv =
        methods
            .filter(isObserver)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

    // The Void values carry nothing, so the map serves as a set of observer signatures.
    return VoidMaps.fromKeys(rv);
  }

}
