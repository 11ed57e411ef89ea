package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.FieldRef;
import com.zalviren.cover.commons.reflect.MethodRef;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class FunctionRule implements Matcher2 {

  private final Function<MethodRef, Optional<FieldRef>> resolver;

  public FunctionRule(final Function<MethodRef, Optional<FieldRef>> resolver) {
    this.resolver = resolver;
  }

  @Override
  public final boolean matches(final MethodRef handle) {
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
                                           MethodRef handle,
                                           List<? extends Expression> arguments) {
    return newlyCreated.forField(resolver.apply(handle).get());
  }
}
