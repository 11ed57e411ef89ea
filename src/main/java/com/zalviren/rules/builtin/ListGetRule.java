/*
 * Matches List.get(int) on List subtypes, takes the list receiver as argument 0, and maps the
 * call's result onto the element constraint at a literal index.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;

public class ListGetRule implements Matcher2 {

  private final ClassLoader loader;

  public ListGetRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    if (!Matcher2.isAssignable(loader, List.class, handle.className)) {
      return false;
    }
    return handle.getQualifiedSignature().endsWith(".get:(I)Ljava/lang/Object;");
  }

  @Override
  public final Expression extract(final List<? extends Expression> arguments) {
    return arguments.get(0);
  }

  @Override
  public final CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                                           MethodReference handle,
                                           List<? extends Expression> arguments) {
    Expression indexExpression = arguments.get(1);
    // A computed index gives no rewrite, and null is returned instead.
    if (!(indexExpression instanceof ValueExpression)) {
      return null;
    }
    final Object index = ((ValueExpression) indexExpression).value;
    // The assert only runs with assertions enabled. Otherwise a non-Integer value fails at the
    // cast, and null fails on unboxing. For example, list.get(3) yields forElement(3).
    assert (index instanceof Integer) : String.format("Expected %s instanceof Integer", index);
    return newlyCreated.forElement((int) index);
  }

}
