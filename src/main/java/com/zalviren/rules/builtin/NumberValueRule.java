/*
 * Matches the xxxValue conversion calls on Number types and passes the new composite through
 * without narrowing it.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.Arrays;
import java.util.List;

public final class NumberValueRule implements Matcher2 {
  private final ClassLoader loader;
  private static final List<String> numericMethods = Arrays.asList(
      "byteValue", "doubleValue", "floatValue", "intValue", "longValue", "shortValue");

  public NumberValueRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    // Only the method name is compared, not the descriptor, so any overload with one of these
    // names on a Number subtype also matches.
    if (Matcher2.isAssignable(loader, Number.class, handle.getClassName())
        && numericMethods.contains(handle.methodName)) {
      return true;
    }
    return false;
  }

  @Override
  public final Expression extract(final List<? extends Expression> args) {
    return args.get(0);
  }

  @Override public final CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                                                    MethodReference handle,
                                                    List<? extends Expression> arguments) {
    // Returned as is, so no map, field or other sub-constraint is added for the conversion.
    return newlyCreated;
  }

}
