/*
 * Handles indexOf and lastIndexOf on List types, recording the searched value as an expression on
 * the array constraint of the composite.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.ArrayConstraint;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ListIndexOfRule implements Rule {

  private final ClassLoader loader;

  public ListIndexOfRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    // The type check goes through Matcher2.isAssignable with the supplied class loader, so the
    // owner class must be assignable to List.
    if (!Matcher2.isAssignable(loader, List.class, handle.className)) {
      return false;
    }
    if (!handle.getQualifiedSignature().endsWith(".indexOf:(Ljava/lang/Object;)I")
        && !handle.getQualifiedSignature().endsWith(".lastIndexOf:(Ljava/lang/Object;)I")) {
      return false;
    }
    return true;
  }

  @Override
  public final Expression extract(final List<? extends Expression> args) {
    // Argument 0 is the list being searched; for these one-parameter methods, argument 1 is the
    // value looked up.
    return args.get(0);
  }

  @Override
  public final void apply(final CompositeConstraint parent,
                          final MethodReference handle,
                          final List<? extends Expression> arguments,
                          final Map<MethodReference, Set<String>> out) {
    final Expression value = arguments.get(1);
    // The searched value is attached to the parent's ArrayConstraint in the same way, whichever of
    // the two methods matched.
    parent.getOrCreate(ArrayConstraint.class).addExpression(value);
  }

}
