/*
 * Models Stream.filter without evaluating the predicate: each candidate result is one of the lists
 * ListUtils.subLists derives from a receiver stream's elements. The receiver's stream provenances
 * come from StreamArguments.streamProvenances, and when there are none the result is the single
 * PrunedExpression. Side effects are delegated to StreamArguments.streamEffects.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.adt.ListUtils;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StreamFilterHandler implements StreamHandler {

  @Override
  public final boolean matches(MethodReference method) {
    return method.className.equals(Stream.class.getName()) && method.methodName.equals("filter");
  }

  @Override
  public final ProvenanceValue evaluate(List<? extends ProvenanceValue> values) {
    // values holds the receiver stream plus the predicate, so a well-formed call has exactly 2
    // entries.
    if (values.size() != 2) {
      throw new IllegalArgumentException(
          "Method filter takes 1 argument but " + values.size() + " provided");
    }
    List<ExpressionList> streams = StreamArguments.streamProvenances(values);
    if (streams.isEmpty()) {
      return new ProvenanceValue(false, new Expression[] {PrunedExpression.INSTANCE});
    } else {
      // The candidate filtered streams are built from the elements of each stream in
      // values.get(0), limiting to 19 returned values.
      List<List<Expression>> filtered =
          streams
              .stream()
              .flatMap(stream -> ListUtils.<Expression>subLists(stream.elements))
              .limit(19)
              .collect(Collectors.toList());
      // Each candidate list is wrapped back into an ExpressionList so later stream handlers see
      // the same shape as a stream.
      return new ProvenanceValue(
          false, filtered.stream().map(ExpressionList::new).collect(StreamCollectors.toSet()));
    }
  }

  @Override
  public final Set<Visitable> effects(List<? extends ProvenanceValue> values) {
    return StreamArguments.streamEffects(values);
  }
}
