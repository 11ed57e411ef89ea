/*
 * Models Stream.map by symbolically applying each mapping lambda to each stream element. Receiver
 * streams come from StreamArguments.streamProvenances and lambdas from
 * StreamArguments.predicateProvenances, both read from values. With no stream provenance the
 * result is the single PrunedExpression. Side effects are delegated to
 * StreamArguments.streamEffects.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.LambdaExpression;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.adt.ListUtils;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.logging.Loggers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class StreamMapHandler implements StreamHandler {

  static {
    Loggers.getLogger(StreamMapHandler.class);
  }

  @Override
  public final boolean matches(MethodReference method) {
    return method.className.equals(Stream.class.getName()) && method.methodName.equals("map");
  }

  @Override
  public final ProvenanceValue evaluate(List<? extends ProvenanceValue> values) {
    // values holds the receiver stream plus the mapping function, so exactly 2 entries are
    // required.
    if (values.size() != 2) {
      throw new IllegalArgumentException(
          "Methodmap takes 1 argument but " + values.size() + " provided");
    }
    List<LambdaExpression> functions = StreamArguments.predicateProvenances(values);
    List<ExpressionList> streams = StreamArguments.streamProvenances(values);
    if (streams.isEmpty()) {
      return new ProvenanceValue(false, new Expression[] {PrunedExpression.INSTANCE});
    } else {
      Set<Expression> result = new LinkedHashSet<>();
      // For each stream in values.get(0) with elements a, b, ..., and each lambda f, g, ... in
      // values.get(1) (the map clause), the mapped stream holds f(a), f(b), ..., g(a), g(b), ...
      for (ExpressionList stream : streams) {
        List<Expression> mapped = new ArrayList<>();
        for (LambdaExpression function : functions) {
          stream.elements.stream()
              .map(
                  argument -> ListUtils.concat(function.arguments, new Expression[] {argument}))
              .map(args -> new MethodCallExpression(function.handle, args))
              .forEach(mapped::add);
        }
        // One ExpressionList per stream; if no lambda provenance was found, that list is empty.
        result.add(new ExpressionList(mapped));
      }
      return new ProvenanceValue(false, result);
    }
  }

  @Override
  public final Set<Visitable> effects(List<? extends ProvenanceValue> values) {
    return StreamArguments.streamEffects(values);
  }
}
