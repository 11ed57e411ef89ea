package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.Generator;
import com.zalviren.cover.commons.system.Limits;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Constraint encoding conditions on some SUT value.
 */
public interface Constraint {
  /**
   * Generate values conforming to the constraint.
   */
  List<Generator> generateValues(
      Limits random, ClassLoader loader, @Nullable ArbitraryInstanceConstraint instanceOf);

  List<String> describe();

  Object accept(FilteringVisitor visitor);
}
