package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.ArrayConstraint;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodRef;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ListIndexOfRule implements Rule {

  private final ClassLoader loader;

  public ListIndexOfRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodRef handle) {
    if (!Matcher2.isAssignable(loader, List.class, handle.className)) {
      return false;
    }
    if (!handle.getSignature().endsWith(".indexOf:(Ljava/lang/Object;)I")
        && !handle.getSignature().endsWith(".lastIndexOf:(Ljava/lang/Object;)I")) {
      return false;
    }
    return true;
  }

  @Override
  public final Expression extract(final List<? extends Expression> args) {
    return args.get(0);
  }

  @Override
  public final void apply(final CompositeConstraint parent,
                          final MethodRef handle,
                          final List<? extends Expression> arguments,
                          final Map<MethodRef, Set<String>> out) {
    final Expression value = arguments.get(1);
    parent.getOrCreate(ArrayConstraint.class).addValue(value);
  }

}
