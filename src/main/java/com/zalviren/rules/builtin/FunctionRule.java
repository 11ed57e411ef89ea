/*
 * Matches methods that the supplied resolver maps to a field, and narrows a freshly created
 * composite to that field's constraint.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class FunctionRule implements Matcher2 {

  /**
   * Queried by both matches and rewrite, so the same handle is resolved twice per matched call.
   */
  private final Function<MethodReference, Optional<FieldReference>> resolver;

  public FunctionRule(final Function<MethodReference, Optional<FieldReference>> resolver) {
    this.resolver = resolver;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    return resolver.apply(handle).isPresent();
  }

  @Override
  public final Expression extract(final List<? extends Expression> arguments) {
    if (!arguments.isEmpty()) {
      return arguments.get(0);
    } else {
      return null;
    }
  }

  @Override
  public final CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                                           MethodReference handle,
                                           List<? extends Expression> arguments) {
    // Calls the resolver again and unwraps with get, so this must only run for a handle that
    // matches accepted. Otherwise the empty Optional throws NoSuchElementException.
    return newlyCreated.forField(resolver.apply(handle).get());
  }
}
