package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.ValueGenerator;
import com.zalviren.cover.commons.reflect.FieldAccess;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.Limits;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Matches an integer that is the index of a value within an array held by a field.
 */
public class MapProvenance implements Constraint {

  /**
   * Keyed by the field holding the array. Each field's constraint describes the element values to
   * look up.
   */
  private Map<FieldReference, CompositeConstraint> entries =
      new LinkedHashMap<>();

  /**
   * Returns the constraint container for the given field, allocating a new one if none exists.
   */
  public final CompositeConstraint getOrCreate(
      final FieldReference key) {
    return entries.computeIfAbsent(key, k -> new CompositeConstraint());
  }

  public final Set<FieldReference> fields() {
    // This is the live key view, so later getOrCreate calls show up in it.
    return entries.keySet();
  }

  @Override
  public final List<Generator> generateValues(
      final Limits system,
      final ClassLoader classLoader,
      @Nullable final ArbitraryInstanceConstraint instanceOf
  ) {
    final List<Generator> result = new ArrayList<>();
    entries.forEach((field, value) -> {
      // Run query on each field & generate the values for that field
      final List<Object> values =
          CompositeConstraint.generateFor(
              value, system, classLoader)
              .stream()
              .filter(ValueGenerator.class::isInstance)
              .map(generator -> ((ValueGenerator) generator).getValue())
              .collect(Collectors.toList());
      // Resolve each generated value to its index in the array referenced by the field
      final Map<Object, Integer> indexMap = indexMap(classLoader, field);
      values.stream()
          .map(indexMap::get)
          .filter(Objects::nonNull)
          .forEach(index -> result.add(new ValueGenerator(index)));
    });
    return result;
  }

  /**
   * Helper method, to construct an index map for an array
   * (the mapping from elements to indices).
   */
  @VisibleForTesting
  private static Map<Object, Integer> indexMap(final ClassLoader classLoader, final FieldReference field) {
    try {
      final Map<Object, Integer> indexMap = new LinkedHashMap<>();
      // The field is read as a static field, with no instance. Array.getLength then throws if the
      // value is null or not an array.
      final Object array = FieldAccess.getStaticValue(field.resolve(classLoader));
      for (int index = 0; index < Array.getLength(array); index++) {
        // With duplicate elements the last index wins. For {"a", "b", "a"}, "a" maps to 2.
        indexMap.put(Array.get(array, index), index);
      }
      return indexMap;
    } catch (IllegalAccessException e) {
      // An inaccessible field gives an empty map, so that field contributes no values.
      return Collections.emptyMap();
    }
  }

  @Override
  public final List<String> describe() {
    final List<String> result = new ArrayList<>();
    result.add("Integer mapped:");
    entries.forEach((field, value) -> {
      result.add("  by field " + field);
      value.describe().stream().map(l -> "    to " + l).forEach(result::add);
    });
    return result;
  }

  @Override
  public final Object accept(final FilteringVisitor visitor) {
    return visitor.visit(this);
  }

}
