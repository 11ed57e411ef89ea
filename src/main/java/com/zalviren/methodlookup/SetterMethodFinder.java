package com.zalviren.methodlookup;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.MethodInfo2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helper class that finds the methods which are setters, mapped to what they set.
 */
public final class SetterMethodFinder extends MethodFinder<String> {
  /**
   * Constructor for the class.
   *
   * @param classInfoFunction the callback to lookup class information
   */
  public SetterMethodFinder(final Function<String, ClassInfo2> classInfoFunction) {
    super(classInfoFunction);
  }
  
  /**
   * This keeps only methods whose setterFor is present, mapped to what they set; a class without
   * setters gives an empty map.
   */
  @Override
  protected final Map<MethodSignature, String> extractMethods(
      final ClassInfo2 classInfo) {
    final java.util.stream.Stream<Map.Entry<MethodSignature, MethodInfo2>> methods;
    final Predicate<Map.Entry<MethodSignature, MethodInfo2>> isSetter;
    final Map<MethodSignature, String> rv;
    
    // Keys come from a map's entries, so no signature can occur twice.
    methods = classInfo.methods.entrySet().stream();
    
    isSetter = (entry) -> {
      return entry.getValue().setterFor.isPresent();
    };
    
    rv =
      methods
        .filter(isSetter)
        .collect(StreamCollectors.toMap(
          Map.Entry::getKey,
          (entry) -> {
          // The filter has already checked isPresent, so this get never throws.
          return entry.getValue().setterFor.get();
    }));
    
    return rv;
  }
}
