package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.analysis.constraints.MapConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodRef;

import java.util.List;
import java.util.Map;

public final class MapGetRule implements Matcher2 {

  private final ClassLoader loader;

  public MapGetRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodRef handle) {
    if (!Matcher2.isAssignable(loader, Map.class, handle.className)) {
      return false;
    }
    if (!handle.getSignature().endsWith(".get:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !handle.getSignature().endsWith(".getOrDefault:(Ljava/lang/Object;Ljava/lang/Object;)"
        + "Ljava/lang/Object;")
        && !handle.getSignature().endsWith(".remove:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !handle.getSignature().endsWith(".replace:(Ljava/lang/Object;Ljava/lang/Object;)"
        + "Ljava/lang/Object;")) {
      return false;
    }
    return true;
  }

  @Override
  public final Expression extract(final List<? extends Expression> args) {
    return args.get(0);
  }

  @Override
  public final CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                                           MethodRef handle,
                                           List<? extends Expression> arguments) {
    final Expression key = arguments.get(1);
    final MapConstraint constraint = newlyCreated.getOrCreate(MapConstraint.class);
    return constraint.lookup(key);
  }
}
