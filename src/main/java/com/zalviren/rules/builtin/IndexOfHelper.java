/*
 * Supports indexOf(Object) and lastIndexOf(Object) calls on List subtypes. matches picks these
 * calls out, firstArgument pulls the list receiver from such a call expression, and applyIndex
 * turns a known index result into a rule that the element at that position equals the searched
 * literal.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;

import javax.annotation.Nullable;

public final class IndexOfHelper {

  private final ClassLoader loader;

  public IndexOfHelper(final ClassLoader loader) {
    this.loader = loader;
  }

  public final boolean matches(final MethodReference handle) {
    if (!Matcher2.isAssignable(loader, List.class, handle.className)) {
      return false;
    }
    if (!handle.getQualifiedSignature().endsWith(".indexOf:(Ljava/lang/Object;)I")
        && !handle.getQualifiedSignature().endsWith(".lastIndexOf:(Ljava/lang/Object;)I")) {
      return false;
    }
    return true;
  }

  /**
   * Throws ClassCastException when expr is not a MethodCallExpression.
   */
  public static Expression firstArgument(Expression expr) {
    MethodCallExpression call = (MethodCallExpression) expr;
    return call.arguments.get(0);
  }

  public static void applyIndex(CompositeConstraint parent,
                                List<? extends Expression> arguments,
                                @Nullable Object index) {
    // A null or non-Integer index adds nothing, and neither does a negative one such as -1 for not
    // found. For example, index 2 with the literal "a" constrains element 2 to "a", and a null
    // literal becomes a null constraint.
    if (index instanceof Integer) {
      if ((Integer) index >= 0
          && arguments.get(1) instanceof ValueExpression) {
        CompositeConstraint constraint = parent.forElement((Integer) index);
        Object value = ((ValueExpression) arguments.get(1)).value;
        if (value == null) {
          constraint.addNull();
        } else {
          constraint.addConstant(value);
        }
      }
    }
  }
}
