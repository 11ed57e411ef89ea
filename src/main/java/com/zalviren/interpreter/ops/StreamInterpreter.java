/*
 * Dispatches a call on a stream-related method to the first handler in a fixed list whose matches
 * accepts the method reference. It returns that handler's abstract result or side-effect set
 * wrapped in an Optional. Both entry points scan the same list in the same order and call the
 * tracker's checkAborted only once a handler has matched, just before delegating.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.interpreter.ops.stream.CollectionStreamHandler;
import com.zalviren.interpreter.ops.stream.ListStreamHandler;
import com.zalviren.interpreter.ops.stream.StreamFilterHandler;
import com.zalviren.interpreter.ops.stream.StreamFindHandler;
import com.zalviren.interpreter.ops.stream.StreamHandler;
import com.zalviren.interpreter.ops.stream.StreamMapHandler;
import com.zalviren.interpreter.ops.stream.StreamMatchHandler;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.ComplexityTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Interpretation semantics for the {@code java.util.stream.*} package. */
public final class StreamInterpreter {

  /**
   * Order matters: CollectionStreamHandler accepts any zero-argument "stream" call whatever its
   * owner class, so ListStreamHandler must come first for List.stream to be modelled as
   * list.get(0) rather than iterator().next().
   */
  private static List<StreamHandler> HANDLERS =
      Arrays.asList(
          new ListStreamHandler(),
          new CollectionStreamHandler(),
          new StreamFilterHandler(),
          new StreamMapHandler(),
          new StreamFindHandler(),
          new StreamMatchHandler());

  public static Optional<ProvenanceValue> interpret(
      MethodReference method,
      List<? extends ProvenanceValue> args,
      ComplexityTracker context) {
    for (StreamHandler streamHandler : HANDLERS) {
      if (streamHandler.matches(method)) {
        context.checkAborted();
        // Only the first matching handler is used, and args is passed on unchanged, with the
        // receiver at index 0.
        return Optional.of(streamHandler.evaluate(args));
      }
    }
    // Empty tells the caller that no handler claims this method.
    return Optional.empty();
  }

  public static Optional<Set<Visitable>> interpretEffects(
      MethodReference method,
      List<? extends ProvenanceValue> args,
      ComplexityTracker context) {
    for (StreamHandler streamHandler : HANDLERS) {
      if (streamHandler.matches(method)) {
        context.checkAborted();
        // Same lookup as interpret, so the handler chosen for effects is the one that produced the
        // value.
        return Optional.of(streamHandler.effects(args));
      }
    }
    return Optional.empty();
  }
}
