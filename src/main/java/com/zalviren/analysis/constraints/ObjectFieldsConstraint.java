/*
 * Keeps a composite constraint per field reference and builds object generators from them. Fields
 * are grouped by the class name in their reference. For each class, the per-field generator lists
 * are combined with CompositeConstraint.product, and each combination becomes an ObjectGenerator
 * whose map is keyed by field name. The description lists each field with its constraint lines
 * indented beneath it.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.ObjectGenerator;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * Constraints over individual object fields.
 */
public class ObjectFieldsConstraint implements Constraint {
  private final Map<FieldReference, CompositeConstraint> fieldConstraints;

  public ObjectFieldsConstraint() {
    // LinkedHashMap keeps fields in first-request order for the description and within each class
    // group.
    this.fieldConstraints = new LinkedHashMap<>();
  }

  public final CompositeConstraint constraintFor(FieldReference field) {
    // The first request for a field creates an empty composite; later requests return that same
    // instance, so callers add constraints to it in place.
    return fieldConstraints.computeIfAbsent(field, f -> new CompositeConstraint());
  }

  public final Set<FieldReference> getFields() {
    // keySet is a live view: fields added later through constraintFor show up in it.
    return fieldConstraints.keySet();
  }

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader,
      @Nullable ArbitraryInstanceConstraint instanceOf) {
    // groupingBy collects into a HashMap, so the order of class groups need not follow insertion
    // order, though entries inside a group keep map order.
    return fieldConstraints
        .entrySet()
        .stream()
        .collect(Collectors.groupingBy(entry -> entry.getKey().getClassName()))
        .entrySet()
        .stream()
        .map(entry -> generateValuesFor(entry.getKey(), entry.getValue(), random, loader))
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  private static List<Generator> generateValuesFor(
      String className, List<Map.Entry<FieldReference, CompositeConstraint>> group,
      Limits random, ClassLoader loader) {
    List<String> fieldNames = new ArrayList<>();
    List<List<? extends Generator>> generators = new ArrayList<>();
    // fieldNames and generators are parallel lists: index i of each belongs to the same field.
    group.forEach((fieldConstraint) -> {
      fieldNames.add(fieldConstraint.getKey().getFieldName());
      generators.add(CompositeConstraint.generateFor(fieldConstraint.getValue(), random, loader));
    });
    // Each combination is read by position. With fieldNames [a, b], a combination [g0, g1] becomes
    // {a=g0, b=g1}. toMap throws IllegalStateException if two entries in one group share a field
    // name.
    return CompositeConstraint
        .product(generators, random)
        .map(generator -> IntStream
            .range(0, fieldNames.size())
            .boxed()
            .collect(Collectors.toMap(fieldNames::get, generator::get)))
        .map(map -> new ObjectGenerator(className, map))
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    List<String> description = new ArrayList<>();
    description.add("Object with fields satisfying:");
    fieldConstraints.forEach((field, fieldConstraint) -> {
      description.add("  " + field.getFieldName() + ":");
      fieldConstraint
          .describe()
          .stream()
          .map(line -> "    " + line)
          .forEach(description::add);
    });
    return description;
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }
}
