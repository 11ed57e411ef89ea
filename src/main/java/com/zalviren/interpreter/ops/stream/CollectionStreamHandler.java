/*
 * Models a no-argument "stream" call on a collection by turning each receiver provenance into the
 * expression receiver.iterator().next(), which stands for one element. matches checks only the
 * method name and an empty parameter list, so any owner class qualifies. evaluate reads only
 * values.get(0) and yields one ExpressionList per receiver provenance. The call has no recorded
 * side effects.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class CollectionStreamHandler implements StreamHandler {

  @Override
  public final boolean matches(MethodReference method) {
    return method.methodName.equals("stream") && method.getDescriptor().startsWith("()");
  }

  @Override
  public final ProvenanceValue evaluate(List<? extends ProvenanceValue> values) {
    List<Expression> iterators =
        values
            .get(0)
            .provenances
            .stream()
            .map(
                collectionProvenance -> {
                  // The owner is fixed to java.util.Collection whatever the receiver's declared
                  // class.
                  MethodReference method =
                      MethodReference.of(
                          "java.util.Collection", "iterator", "()Ljava/util/Iterator;");
                  return new MethodCallExpression(method, Arrays.asList(collectionProvenance));
                })
            .collect(Collectors.toList());
    return new ProvenanceValue(
        false, iterators.stream().map(this::nextElement).collect(StreamCollectors.toSet()));
  }

  @Override
  public final Set<Visitable> effects(List<? extends ProvenanceValue> values) {
    return Collections.emptySet();
  }

  /**
   * Create an expression containing all values which can be retrieved by calling next on this
   * iterator expression.
   */
  public final Expression nextElement(Expression iterator) {
    List<Expression> elements = new ArrayList<>();
    MethodReference method =
        MethodReference.of("java.util.Iterator", "next", "()Ljava/lang/Object;");
    // The loop body runs exactly once (only i = 0), so each list holds a single next() call.
    for (int i = 0; i <= 0; i++) {
      elements.add(new MethodCallExpression(method, Arrays.asList(iterator)));
    }
    return new ExpressionList(elements);
  }
}
