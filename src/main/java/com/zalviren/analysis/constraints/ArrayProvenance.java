/*
 * Holds per-index constraints for an array and turns them into tuple generators. Constraint
 * containers are created on demand by index and kept in the order indices were first used.
 * Generation covers every position from zero up to the highest constrained index, and
 * unconstrained positions get an any-non-null generator. It then takes the product of the
 * per-position generator lists and wraps each combination in a tuple generator.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.AnyGenerator;
import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.TupleGenerator;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Constrains the elements of an array by index.
 */
public class ArrayProvenance implements IndexedConstraint {

  /**
   * Keys are zero-based element indices, in the order they were first constrained, which describe
   * follows; equality and hashing use this map alone.
   */
  private final Map<Integer, CompositeConstraint>
      entries = new LinkedHashMap<>();

  /**
   * Attempt to access constraint container for a specific index.
   *
   * <p>The index is zero based, if the specific index isn't constraint a new constraint container will be allocated.
   *
   * @param index of the constraint to lookup or allocate.
   *
   * @return A valid constraint container for the provided index.
   */
  @Override
  public final CompositeConstraint constraintAt(final int index) {
    // Repeated calls with the same index return the same container, so callers can keep adding
    // constraints to it.
    return entries.computeIfAbsent(index, k -> new CompositeConstraint());
  }

  @Override
  public final Set<Integer> getIndices() {
    return entries.keySet();
  }

  @Override
  public final List<Generator> generateValues(
      final Limits system,
      final ClassLoader classLoader,
      @Nullable final ArbitraryInstanceConstraint instanceOf
  ) {
    // One past the highest constrained index, i.e. the tuple length: indices {0, 2} give 3, and no
    // entries give 0, so no positions are generated.
    final int maxId = entries.keySet().stream()
        .mapToInt(Integer::intValue)
        .map(i -> i + 1)
        .max()
        .orElse(0);
    system.reserve(maxId);
    final Map<Integer, List<Generator>> queries = new LinkedHashMap<>();
    for (final Map.Entry<Integer, CompositeConstraint> entry
        : entries.entrySet()) {
      queries.put(
          entry.getKey(),
          CompositeConstraint.generateFor(
              entry.getValue(), system, classLoader)
      );
    }
    final Queue<List<Generator>> remaining = new ArrayDeque<>();
    final List<List<Generator>> packed = new ArrayList<>();
    // Positions are visited in ascending order; for indices {0, 2}, positions 0 and 2 take their
    // generated lists and position 1 takes the else branch.
    for (int id = 0; id < maxId || !remaining.isEmpty(); id++) {
      final List<Generator> generators = queries.get(id);
      if (generators != null) {
        packed.add(generators);
      } else {
        final List<Generator> item = remaining.poll();
        // A position without constraints accepts any non-null value.
        packed.add(item != null ? item : Collections.singletonList(AnyGenerator.anyNonNull()));
      }
    }
    // Each product element picks one generator per position, in index order, and becomes one tuple
    // generator.
    return CompositeConstraint.product(packed, system)
        .map(TupleGenerator::new)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    final List<String> result = new ArrayList<>();
    result.add("Array containing:");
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
    final ArrayProvenance that =
        (ArrayProvenance) o;
    return Objects.equals(entries, that.entries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(entries);
  }

  @Override
  public final IndexedConstraint copy() {
    return new ArrayProvenance();
  }
}
