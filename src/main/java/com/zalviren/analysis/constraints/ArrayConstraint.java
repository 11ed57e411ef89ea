/*
 * Models constraints on the elements of an array: some apply at an explicit index, and others
 * apply to values whose position is unknown. constraintAt, addElement and addExpression record
 * constraints, and generateValues then turns them into tuple generators. It builds a list of
 * per-slot generator lists, placing unplaced values in gaps between explicit indices or after the
 * last one. CompositeConstraint.product then combines those lists into tuples.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.fuzz.generator.AnyGenerator;
import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.TupleGenerator;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Constraints over array elements.
 */
public class ArrayConstraint implements IndexedConstraint {
  /**
   * Insertion-ordered, so describe lists indices in the order they were first requested rather
   * than in numeric order.
   */
  private final Map<Integer, CompositeConstraint> constraintsByIndex;
  /**
   * Constraints for values that must appear somewhere in the array but have no known index.
   */
  private final List<CompositeConstraint> elements;

  public ArrayConstraint() {
    constraintsByIndex = new LinkedHashMap<>();
    elements = new ArrayList<>();
  }

  @Override
  public final CompositeConstraint constraintAt(int index) {
    // Creates the constraint on first request and returns that same instance afterwards, so
    // callers can keep adding to it.
    return constraintsByIndex.computeIfAbsent(index, i -> new CompositeConstraint());
  }

  public final CompositeConstraint addElement() {
    CompositeConstraint element = new CompositeConstraint();
    elements.add(element);
    return element;
  }

  @Override
  public final Set<Integer> getIndices() {
    // A live key view backed by the map, not a copy, so removing from it also drops that index's
    // constraint.
    return constraintsByIndex.keySet();
  }

  public final Set<CompositeConstraint> getElements() {
    // Copied into a set, so elements that are equal under CompositeConstraint.equals appear only
    // once.
    return new LinkedHashSet<>(elements);
  }

  /**
   * Expression kinds other than a constant or a field load still get an element, with an empty
   * constraint.
   */
  public final CompositeConstraint addExpression(Expression reference) {
    CompositeConstraint valueConstraints = addElement();
    if (reference instanceof ValueExpression) {
      valueConstraints.addConstant(((ValueExpression) reference).value);
    } else if (reference instanceof FieldAccess) {
      valueConstraints.addField(((FieldAccess) reference).field);
    }
    return valueConstraints;
  }

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader,
      @Nullable ArbitraryInstanceConstraint instanceOf) {
    // The length covers the highest explicit index: indices {0, 3} give 4, and no indices give 0.
    int size =
        constraintsByIndex
            .keySet()
            .stream()
            .mapToInt(Integer::intValue)
            .map(i -> i + 1)
            .max()
            .orElse(0);
    random.reserve(size);
    Map<Integer, List<? extends Generator>> valueGeneratorsByIndex = new LinkedHashMap<>();
    constraintsByIndex.forEach((index, constraint) ->
        valueGeneratorsByIndex.put(index,
            CompositeConstraint.generateFor(constraint, random, loader)));
    Queue<List<? extends Generator>> pushElements = new ArrayDeque<>();
    // Skip element generators that are already present at an explicit index
    elements
        .stream()
        .map(valueConstraints -> CompositeConstraint.generateFor(valueConstraints, random, loader))
        .filter(value -> !valueGeneratorsByIndex.containsValue(value))
        .forEach(pushElements::add);
    List<List<? extends Generator>> generators = new ArrayList<>();
    int idx = 0;
    // Slot unindexed values at as-yet-uninitialized indices
    while (idx < size || !pushElements.isEmpty()) {
      List<? extends Generator> valueGenerators = valueGeneratorsByIndex.get(idx);
      if (valueGenerators != null) {
        generators.add(valueGenerators);
      } else {
        List<? extends Generator> valueGenerator = pushElements.poll();
        if (valueGenerator != null) {
          generators.add(valueGenerator);
        } else {
          // A slot with neither an explicit constraint nor a queued element accepts any non-null
          // value.
          generators.add(Collections.singletonList(AnyGenerator.anyNonNull()));
        }
      }
      idx++;
    }
    // Each list that product yields becomes one TupleGenerator.
    return CompositeConstraint
        .product(generators, random)
        .map(TupleGenerator::new)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> description = new ArrayList<>();
    constraintsByIndex.forEach((index, constraint) -> {
      description.add("  at index " + index + ":");
      constraint
          .describe()
          .stream()
          .map(line -> "    " + line)
          .forEach(description::add);
    });
    // Elements are written using CompositeConstraint's own string form, not its describe lines.
    elements.forEach(constraint -> description.add(" with value " + constraint));
    return description;
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ArrayConstraint that = (ArrayConstraint) o;
    // Element order counts, because elements is a list.
    return Objects.equals(constraintsByIndex, that.constraintsByIndex)
        && Objects.equals(elements, that.elements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(constraintsByIndex, elements);
  }

  /**
   * Returns a new, empty array constraint.
   */
  @Override
  public final IndexedConstraint copy() {
    return new ArrayConstraint();
  }
}
