/*
 * Records which keys, values or entries code checks or updates on a Map, storing them on a
 * MapConstraint under the given composite. A static list of handlers maps a method signature
 * suffix to a kind of operation. matches asks whether any handler accepts the handle, and apply
 * reruns the handlers to pick the kind and read the matching arguments. Argument 0 is the map
 * receiver, so keys and values start at argument 1.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.analysis.constraints.MapConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public final class MapKeyValueRule implements Rule {

  /**
   * Each entry returns its operation when the handle's qualified signature ends with its suffix,
   * and empty otherwise. No suffix ends with another, so at most one entry matches any handle and
   * list order does not change the outcome.
   */
  private static final List<Function<MethodReference, Optional<MapOperation>>> handlers;

  static {
    handlers = new ArrayList<>();
    {
      final MapOperation operation = MapOperation.KEY;
      final String signature = ".containsKey:(Ljava/lang/Object;)Z";
      handlers.add(handle -> {
        if (handle.getQualifiedSignature().endsWith(signature)) {
          return Optional.of(operation);
        }
        return Optional.empty();
      });
    }
    {
      final MapOperation operation = MapOperation.VALUE;
      final String signature = ".containsValue:(Ljava/lang/Object;)Z";
      handlers.add(handle -> {
        if (handle.getQualifiedSignature().endsWith(signature)) {
          return Optional.of(operation);
        }
        return Optional.empty();
      });
    }
    {
      final MapOperation operation = MapOperation.KEY;
      final String signature = ".remove:(Ljava/lang/Object;)Ljava/lang/Object;";
      handlers.add(handle -> {
        if (handle.getQualifiedSignature().endsWith(signature)) {
          return Optional.of(operation);
        }
        return Optional.empty();
      });
    }
    {
      // Two-argument remove(key, value) compares both arguments, so it records a full entry rather
      // than a key alone.
      final MapOperation operation = MapOperation.KEY_AND_VALUE;
      final String signature = ".remove:(Ljava/lang/Object;Ljava/lang/Object;)Z";
      handlers.add(handle -> {
        if (handle.getQualifiedSignature().endsWith(signature)) {
          return Optional.of(operation);
        }
        return Optional.empty();
      });
    }
    {
      // Two-argument replace(key, value) records only the key; single-argument remove and this
      // replace are also accepted by MapGetRule.
      final MapOperation operation = MapOperation.KEY;
      final String signature = ".replace:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
      handlers.add(handle -> {
        if (handle.getQualifiedSignature().endsWith(signature)) {
          return Optional.of(operation);
        }
        return Optional.empty();
      });
    }
    {
      final MapOperation operation = MapOperation.KEY_AND_VALUE;
      final String signature = ".replace:(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z";
      handlers.add(handle -> {
        if (handle.getQualifiedSignature().endsWith(signature)) {
          return Optional.of(operation);
        }
        return Optional.empty();
      });
    }
  }

  /**
   * KEY and VALUE each read one argument; KEY_AND_VALUE reads two.
   */
  private enum MapOperation {
    KEY,
    VALUE,
    KEY_AND_VALUE;
  }

  private final ClassLoader loader;

  public MapKeyValueRule(ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(MethodReference handle) {
    if (!Matcher2.isAssignable(loader, Map.class, handle.className)) {
      return false;
    }
    return handlers.stream().anyMatch(handler -> handler.apply(handle).isPresent());
  }

  @Override
  public final Expression extract(final List<? extends Expression> args) {
    return args.get(0);
  }

  @Override
  public final void apply(final CompositeConstraint parent,
                          final MethodReference handle,
                          final List<? extends Expression> arguments,
                          final Map<MethodReference, Set<String>> outParameters) {
    // findFirst().get() throws NoSuchElementException when no handler accepts the handle, so apply
    // must only follow a successful matches call.
    final MapOperation kind = handlers.stream()
        .map(processor -> processor.apply(handle))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst().get();
    if (MapOperation.KEY.equals(kind)) {
      Expression key = arguments.get(1);
      MapConstraint constraint = parent.getOrCreate(MapConstraint.class);
      constraint.addKey(key);
    }
    if (MapOperation.VALUE.equals(kind)) {
      Expression value = arguments.get(1);
      MapConstraint constraint = parent.getOrCreate(MapConstraint.class);
      constraint.addValue(value);
    }
    // For example, map.replace(k, old, updated) gives arguments [map, k, old, updated], so k and
    // old are stored as an entry while updated is ignored.
    if (MapOperation.KEY_AND_VALUE.equals(kind)) {
      final Expression key = arguments.get(1);
      final Expression value = arguments.get(2);
      final MapConstraint constraint = parent.getOrCreate(MapConstraint.class);
      constraint.addEntry(key, value);
    }
  }

}
