/*
 * Models anyMatch, noneMatch and allMatch without evaluating the predicate, so the result is
 * always the pair of boolean constants true and false in a one-slot value. Side effects are
 * delegated to StreamArguments.streamEffects.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class StreamMatchHandler implements StreamHandler {

  @Override
  public final boolean matches(MethodReference method) {
    return method.className.equals(Stream.class.getName())
        && (method.methodName.equals("anyMatch")
            || method.methodName.equals("noneMatch")
            || method.methodName.equals("allMatch"));
  }

  @Override
  public final ProvenanceValue evaluate(List<? extends ProvenanceValue> values) {
    // The arguments are never read, so unlike filter and map no argument count is checked here.
    return new ProvenanceValue(
        false,
        Stream.of(
                new ValueExpression(Boolean.TRUE),
                new ValueExpression(Boolean.FALSE))
            .collect(StreamCollectors.toSet()));
  }

  @Override
  public final Set<Visitable> effects(List<? extends ProvenanceValue> values) {
    return StreamArguments.streamEffects(values);
  }
}
