/*
 * Generates enum constants by ordinal, pairing the enum classes named in the instanceOf constraint
 * with the integer values its delegate composite constraint yields. Callers fill the delegate
 * through getDelegate before generating. Each class is combined with each ordinal, and the
 * description nests the delegate's lines under a header.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.SizedGenerator;
import com.zalviren.fuzz.generator.ValueGenerator;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The constraint applicable to ordinals (Enum.ordinal:()I values).
 */
public class EnumConstraint implements Constraint {
  private CompositeConstraint delegate = new CompositeConstraint();

  public final CompositeConstraint getDelegate() {
    return delegate;
  }

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader, @Nullable ArbitraryInstanceConstraint instanceOf) {
    // Without an instanceOf constraint there are no classes, so the result is empty whatever the
    // delegate holds; names that fail to load or aren't enums are also skipped.
    List<Class<?>> classes =
        (instanceOf == null) ? Collections.emptyList()
            : instanceOf.loadClasses(loader).stream().filter(Class::isEnum).collect(Collectors.toList());
    // Only ValueGenerator results carrying an Integer count as ordinals; any other generator the
    // delegate yields is dropped.
    List<Integer> constants =
        CompositeConstraint.generateFor(delegate, random, loader)
            .stream()
            .filter(ValueGenerator.class::isInstance)
            .map(generator -> ((ValueGenerator) generator).getValue())
            .filter(Integer.class::isInstance)
            .map(Integer.class::cast)
            .collect(Collectors.toList());
    List<Generator> ordinalGenerators = new ArrayList<>();
    // Class-major cross product: for example two enum classes and ordinals [0, 3] give four
    // SizedGenerators, both ordinals for the first class and then both for the second.
    for (Class<?> aClass : classes) {
      for (int constant : constants) {
        ordinalGenerators.add(new SizedGenerator(aClass.getName(), constant));
      }
    }
    return ordinalGenerators;
  }

  @Override
  public final List<String> describe() {
    List<String> description = new ArrayList<>();
    description.add("Enum with ordinal:");
    delegate
        .describe()
        .stream()
        .map(line -> "  " + line)
        .forEach(description::add);
    return description;
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }
}
