/*
 * Matches key-based lookups on Map types (get, getOrDefault, single-argument remove and
 * two-argument replace) and narrows a new composite to the constraint for the looked-up key.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.analysis.constraints.MapConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;
import java.util.Map;

public final class MapGetRule implements Matcher2 {

  private final ClassLoader loader;

  public MapGetRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    if (!Matcher2.isAssignable(loader, Map.class, handle.className)) {
      return false;
    }
    // Each descriptor is matched as a signature suffix, so overloads with other parameter lists,
    // such as three-argument replace, are not accepted here.
    if (!handle.getQualifiedSignature().endsWith(".get:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !handle.getQualifiedSignature().endsWith(".getOrDefault:(Ljava/lang/Object;Ljava/lang/Object;)"
        + "Ljava/lang/Object;")
        && !handle.getQualifiedSignature().endsWith(".remove:(Ljava/lang/Object;)Ljava/lang/Object;")
        && !handle.getQualifiedSignature().endsWith(".replace:(Ljava/lang/Object;Ljava/lang/Object;)"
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
                                           MethodReference handle,
                                           List<? extends Expression> arguments) {
    // Argument 1 is the key for every accepted method, because the key is the first parameter in
    // each. The composite for that key within the map constraint is returned.
    final Expression key = arguments.get(1);
    final MapConstraint constraint = newlyCreated.getOrCreate(MapConstraint.class);
    return constraint.forKey(key);
  }
}
