package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodRef;

import java.util.List;

public final class EnumOrdinalRule implements Matcher2 {
  private final ClassLoader loader;

  public EnumOrdinalRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(MethodRef handle) {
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
                                           MethodRef handle,
                                           List<? extends Expression> arguments) {
    if (handle.getClass(loader).isEnum()) {
      newlyCreated.forField(handle.className);
    }
    return newlyCreated.forEntries();
  }
}
