package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.reflect.MethodRef;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EqualsRule implements Rule {
  @Override
  public final boolean matches(final MethodRef handle) {
    return handle.getSignature().endsWith(".equals:(Ljava/lang/Object;)Z");
  }

  @Override
  public final Expression extract(final List<? extends Expression> arguments) {
    if (arguments.get(1) instanceof ValueExpression) {
      return arguments.get(0);
    } else if (arguments.get(0) instanceof ValueExpression) {
      return arguments.get(1);
    } else {
      return null;
    }
  }

  @Override
  public final void apply(final CompositeConstraint constraint,
                          final MethodRef handle,
                          final List<? extends Expression> arguments,
                          final Map<MethodRef, Set<String>> out) {
    if (arguments.get(1) instanceof ValueExpression) {
      constraint.forValue(((ValueExpression) arguments.get(1)).value);
    } else if (arguments.get(0) instanceof ValueExpression) {
      constraint.forValue(((ValueExpression) arguments.get(0)).value);
    }
  }

}
