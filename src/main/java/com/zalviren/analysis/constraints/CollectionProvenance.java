/*
 * Holds per-index constraints for a collection and turns them into collection generators.
 * Constraint containers are created on demand at a given index, or appended after the highest one,
 * and kept in insertion order. Generation covers positions zero through the highest constrained
 * index, and unconstrained positions get an any-non-null generator. Each combination in the
 * product of the per-position generator lists is wrapped in a collection generator.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.AnyGenerator;
import com.zalviren.fuzz.generator.CollectionGenerator;
import com.zalviren.fuzz.generator.Generator;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Matches a collection created from the constraints associated with its index.
 */
public class CollectionProvenance implements IndexedConstraint {

  /**
   * Keys are zero-based element positions in first-constrained order; equality and hashing rely on
   * this map only.
   */
  private final Map<Integer, CompositeConstraint>
      entries = new LinkedHashMap<>();

  @Override
  public final Set<Integer> getIndices() {
    return entries.keySet();
  }

  @Override
  public final CompositeConstraint constraintAt(final int index) {
    return entries.computeIfAbsent(index, k -> new CompositeConstraint());
  }

  public final CompositeConstraint appendNew() {
    // Next index is one above the highest existing key, or 0 when empty; keys {0, 4} give 5, so
    // gaps below the maximum stay unfilled.
    final Integer newIndex =
        entries.keySet().stream()
            .max(Integer::compareTo)
            .orElse(-1) + 1;
    return constraintAt(newIndex);
  }

  @Override
  public final List<Generator> generateValues(
      final Limits system,
      final ClassLoader classLoader,
      @Nullable final ArbitraryInstanceConstraint instanceOf
  ) {
    // 1. generate queries at index
    // 2. find queries for each id in range 0 to max(id)
    // 3. if cannot find, use any non-null value
    // 4. product
    final int size = entries.size();
    // Reserves the count of constrained entries, which is smaller than the number of generated
    // positions when indices have gaps.
    system.reserve(size);
    // Starts at -1 so that with no entries the position loop below runs zero times.
    int maxId = -1;
    final Map<Integer, List<Generator>> queries = new LinkedHashMap<>();
    for (final Map.Entry<Integer, CompositeConstraint> entry
        : entries.entrySet()) {
      maxId = Integer.max(maxId, entry.getKey());
      queries.put(
          entry.getKey(),
          CompositeConstraint.generateFor(
              entry.getValue(), system, classLoader)
      );
    }
    final List<List<Generator>> packed = new ArrayList<>();
    // Inclusive bound: for indices {1, 3}, positions 0 to 3 are produced, and positions 0 and 2
    // take the fallback.
    for (int id = 0; id <= maxId; id++) {
      final List<Generator> generators = queries.get(id);
      if (generators != null) {
        packed.add(generators);
      } else {
        packed.add(Collections.singletonList(AnyGenerator.anyNonNull()));
      }
    }
    // Each product element picks one generator per position in order and becomes one collection
    // generator.
    return CompositeConstraint.product(packed, system)
            .map(CollectionGenerator::new)
            .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    final List<String> result = new ArrayList<>();
    result.add("Collection containing:");
    entries.forEach((index, value) -> {
      result.add("  at index " + index);
      value.describe().stream().map(l -> "    " + l).forEach(result::add);
    });
    return result;
  }

  @Override
  public final Object accept(final FilteringVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final CollectionProvenance that =
        (CollectionProvenance) o;
    return Objects.equals(entries, that.entries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(entries);
  }

  @Override
  public final IndexedConstraint copy() {
    return new CollectionProvenance();
  }
}
