/*
 * Constraint met by any non-null value. Generation ignores its limits, loader and instanceOf
 * argument and yields one any-non-null generator. The description is one fixed line.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.AnyGenerator;
import com.zalviren.fuzz.generator.Generator;
import com.zalviren.cover.commons.system.Limits;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Constraint for the value that is not null.
 */
public class NotNullConstraint implements Constraint {

  @Override
  public final List<Generator> generateValues(
      Limits random, ClassLoader loader,
      @Nullable ArbitraryInstanceConstraint instanceOf) {
    // Collections.singletonList is immutable, so callers cannot add generators to this result.
    return Collections.singletonList(AnyGenerator.anyNonNull());
  }

  @Override
  public final List<String> describe() {
    return Collections.singletonList("Not null");
  }

  @Override
  public final Object accept(FilteringVisitor visitor) {
    return visitor.visit(this);
  }
}
