/*
 * Collects constraints on a map in three groups: value constraints under a known key, keys known
 * to be present with no value constraint, and value constraints whose key is unknown.
 * generateValues walks the three groups in that order. It builds a key list and a matching list of
 * generator lists, so position i of one lines up with position i of the other. Each combination
 * from CompositeConstraint.product becomes a RecordGenerator over those keys, and values with an
 * unknown key are given PrunedExpression.INSTANCE as their key.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.RecordGenerator;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

public class MapConstraint implements Constraint {
  /**
   * Keys are expressions, so lookups rely on Expression equality; insertion order fixes the record
   * layout.
   */
  private final Map<Expression, CompositeConstraint> valuesByKey;
  /**
   * Keys that must be present but carry no constraint on their value.
   */
  private final Set<Expression> keys;
  /**
   * Value constraints with no known key; a list, so equal constraints are kept separately.
   */
  private final List<CompositeConstraint> values;

  public MapConstraint() {
    valuesByKey = new LinkedHashMap<>();
    keys = new LinkedHashSet<>();
    values = new ArrayList<>();
  }

  /**
   * getValuesByKey and getKeys return the live collections, so changes a caller makes through them
   * alter this constraint.
   */
  public final Map<Expression, CompositeConstraint> getValuesByKey() {
    return valuesByKey;
  }

  public final Set<Expression> getKeys() {
    return keys;
  }

  public final Set<CompositeConstraint> getValues() {
    return new LinkedHashSet<>(values);
  }

  @VisibleForTesting
  private CompositeConstraint valueFor(Expression key) {
    return valuesByKey.computeIfAbsent(key, k -> new CompositeConstraint());
  }

  @Nullable
  public final CompositeConstraint forKey(Expression key) {
    // Only constants and field loads can serve as keys; for any other expression kind the caller
    // gets null and cannot attach a constraint.
    if (key instanceof ValueExpression || key instanceof FieldAccess) {
      return valueFor(key);
    }
    return null;
  }

  public void addKey(Expression key) {
    if (key instanceof ValueExpression || key instanceof FieldAccess) {
      keys.add(key);
    }
  }

  public final void addValue(Expression value) {
    // A value that is neither a constant nor a field load is still recorded, with an empty
    // constraint that accepts any value.
    CompositeConstraint valueConstraints = newValue();
    if (value instanceof ValueExpression) {
      valueConstraints.addConstant(((ValueExpression) value).value);
    }
    if (value instanceof FieldAccess) {
      valueConstraints.addField(((FieldAccess) value).field);
    }
  }

  public final CompositeConstraint newValue() {
    CompositeConstraint valueConstraints = new CompositeConstraint();
    values.add(valueConstraints);
    return valueConstraints;
  }

  public final void addEntry(Expression key, Expression value) {
    // Unlike forKey, this does not check the key kind, so callers must pass a constant or field
    // load to satisfy the assertion in generateValues.
    CompositeConstraint valueConstraints = valueFor(key);
    if (value instanceof ValueExpression) {
      valueConstraints.addConstant(((ValueExpression) value).value);
    }
    if (value instanceof FieldAccess) {
      valueConstraints.addField(((FieldAccess) value).field);
    }
  }

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader,
      @Nullable ArbitraryInstanceConstraint instanceOf) {
    // Checks the key-kind rule on both keyed collections, but only when assertions are enabled.
    assert valuesByKey
        .keySet()
        .stream()
        .allMatch(
            key -> key instanceof ValueExpression || key instanceof FieldAccess
        ) && keys
            .stream()
            .allMatch(
                key -> key instanceof ValueExpression || key instanceof FieldAccess
            ) : "Only constants and static field loads are considered for map key constraints";
    List<Expression> actualKeys = new ArrayList<>();
    List<List<? extends Generator>> generators = new ArrayList<>();
    // random.increment runs once per generated entry, in the same order as the entries are added
    // to the record.
    valuesByKey.forEach((key, constraint) -> {
      actualKeys.add(key);
      List<Generator> valueGenerators = CompositeConstraint.generateFor(constraint, random, loader);
      random.increment();
      generators.add(valueGenerators);
    });
    // Bare keys get generators from an empty constraint, so any value is allowed under them. A key
    // that is also in valuesByKey is added a second time.
    keys.forEach(key -> {
      actualKeys.add(key);
      List<Generator> valueGenerators =
          CompositeConstraint.generateFor(new CompositeConstraint(), random, loader);
      random.increment();
      generators.add(valueGenerators);
    });
    values.forEach(constraint -> {
      // Stands in for the unknown key. With valuesByKey {k1}, keys {k2} and one value v,
      // actualKeys becomes [k1, k2, PRUNED], alongside three generator lists.
      actualKeys.add(PrunedExpression.INSTANCE);
      List<Generator> valueGenerators = CompositeConstraint.generateFor(constraint, random, loader);
      random.increment();
      generators.add(valueGenerators);
    });
    // Every RecordGenerator shares the same actualKeys list, paired with one combination from
    // product.
    return CompositeConstraint
        .product(generators, random)
        .map(
            generator ->
                new RecordGenerator(
                    actualKeys,
                    generator
                )
        )
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> description = new ArrayList<>();
    description.add("Maps satisfying:");
    valuesByKey.forEach((index, constraint) -> {
      description.add("  at key " + index + ":");
      constraint
          .describe()
          .stream()
          .map(line -> "    " + line)
          .forEach(description::add);
    });
    keys.forEach(key -> description.add("  with key " + key));
    values.forEach(constraint -> description.add(" with value " + constraint));
    return description;
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    MapConstraint that = (MapConstraint) other;
    // List order counts for values, while keys are compared as sets.
    return Objects.equals(valuesByKey, that.valuesByKey)
        && Objects.equals(keys, that.keys)
        && Objects.equals(values, that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(valuesByKey, keys, values);
  }
}
