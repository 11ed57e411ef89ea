/*
 * Records the class names of objects subject to serialization. Generation yields one literal
 * generator per non-null name, in insertion order. Null names can still be stored and still appear
 * in the description.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.LiteralGenerator;
import com.zalviren.cover.commons.system.Limits;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * The constraint applicable to all objects directly subject to serialization.
 */
public class SerializedClassConstraint implements Constraint {
  private Set<String> classNames;

  public SerializedClassConstraint() {
    // LinkedHashSet keeps insertion order, and a repeated name, null included, is stored once.
    this.classNames = new LinkedHashSet<>();
  }

  public final void addClassName(@Nullable String className) {
    this.classNames.add(className);
  }

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader,
      @Nullable ArbitraryInstanceConstraint instanceOf) {
    List<Generator> classNamesGenerators = new ArrayList<>();
    for (String className : classNames) {
      // A stored null produces no generator, so the list can be shorter than the name set.
      if (className != null) {
        classNamesGenerators.add(new LiteralGenerator(className));
      }
    }

    return classNamesGenerators;
  }

  @Override
  public final List<String> describe() {
    // Each name, null included, is appended straight after the prefix; a null entry renders as the
    // text null.
    return classNames
        .stream()
        .map(className -> "Serialized object of Class" + className)
        .collect(Collectors.toList());
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }
}
