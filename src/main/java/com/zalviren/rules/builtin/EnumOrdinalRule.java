/*
 * Matches ordinal() calls made through java.lang.Enum or a concrete enum type, takes the receiver
 * as argument 0, and redirects the new constraint to that receiver's ordinal.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;

public final class EnumOrdinalRule implements Matcher2 {
  private final ClassLoader loader;

  public EnumOrdinalRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(MethodReference handle) {
    // The name test handles java.lang.Enum itself, whose class object reports isEnum() as false.
    return (handle.className.equals(Enum.class.getName()) ||
                handle.getClass(loader).isEnum())
        && handle.methodName.equals("ordinal")
        && handle.descriptor.equals("()I");
  }

  @Override
  public final Expression extract(List<? extends Expression> args) {
    return args.get(0);
  }

  @Override
  public final CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                                           MethodReference handle,
                                           List<? extends Expression> arguments) {
    // Only a concrete enum records a type name, while calls through java.lang.Enum leave the type
    // open.
    if (handle.getClass(loader).isEnum()) {
      newlyCreated.addTypeName(handle.className);
    }
    return newlyCreated.forOrdinal();
  }
}
