/*
 * Recognises any equals(Object) call, whatever its owner class, and records the constant side of
 * the comparison on a composite constraint.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EqualsRule implements Rule {
  @Override
  public final boolean matches(final MethodReference handle) {
    return handle.getQualifiedSignature().endsWith(".equals:(Ljava/lang/Object;)Z");
  }

  @Override
  public final Expression extract(final List<? extends Expression> arguments) {
    // Returns the non-constant side: for x.equals(c) with c a ValueExpression, x is returned. When
    // both sides are constants argument 0 wins, and when neither is the result is null.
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
                          final MethodReference handle,
                          final List<? extends Expression> arguments,
                          final Map<MethodReference, Set<String>> out) {
    // Mirrors extract: argument 1 is checked first, so when both sides are constants, its value is
    // the one added.
    if (arguments.get(1) instanceof ValueExpression) {
      constraint.addConstant(((ValueExpression) arguments.get(1)).value);
    } else if (arguments.get(0) instanceof ValueExpression) {
      constraint.addConstant(((ValueExpression) arguments.get(0)).value);
    }
  }

}
