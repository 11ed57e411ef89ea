/*
 * Stores type names and turns each into a generator of any value of that type, in the order the
 * names were first added. It also loads the names as classes through a given loader, so other
 * constraints can look at the real types. The enum constraint uses those classes, keeping only
 * enums. The description gives one line per stored name.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.AnyOfTypeGenerator;
import com.zalviren.fuzz.generator.Generator;
import com.zalviren.cover.commons.reflect.ClassResolver;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.Limits;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Fully unconstrained property of value being instance of a class.
 */
public class ArbitraryInstanceConstraint implements Constraint {
  private final Set<String> typeNames;

  public ArbitraryInstanceConstraint() {
    // LinkedHashSet keeps first-insertion order and stores a repeated name only once.
    this.typeNames = new LinkedHashSet<>();
  }

  public final void addTypeName(String typeName) {
    // Names are stored after ClassNames.toJavaName, so two inputs that convert to the same string
    // share one entry.
    this.typeNames.add(ClassNames.toJavaName(typeName));
  }

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader,
      @Nullable ArbitraryInstanceConstraint instanceOf) {
    // random, loader and instanceOf are unused; an empty name set yields an empty list.
    return typeNames
        .stream()
        .map(AnyOfTypeGenerator::new)
        .collect(Collectors.toList());
  }

  final List<Class<?>> loadClasses(ClassLoader loader) {
    return typeNames
        .stream()
        .map(
          typeName -> {
            try {
              return ClassResolver.loadClass(typeName, loader);
            } catch (ClassNotFoundException exn) {
              // An unresolvable name becomes null and the filter below drops it, so the result
              // never holds null and can be shorter than the name set.
              return null;
            }
          })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public final List<String> describe() {
    return typeNames
        .stream()
        .map(typeName -> "Arbitrary instance of " + typeName)
        .collect(Collectors.toList());
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }
}
