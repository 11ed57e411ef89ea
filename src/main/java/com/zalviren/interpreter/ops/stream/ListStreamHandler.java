/*
 * Models List.stream by representing each receiver provenance as a one-element ExpressionList
 * holding list.get(0). Only values.get(0) is read, and no side effects are reported.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class ListStreamHandler implements StreamHandler {

  @Override
  public final boolean matches(MethodReference method) {
    // Exact class-name comparison, so a stream call recorded against ArrayList or another
    // implementing class does not match here and reaches CollectionStreamHandler instead.
    return method.className.equals(java.util.List.class.getName())
        && method.methodName.equals("stream")
        && method.getDescriptor().startsWith("()");
  }

  @Override
  public final ProvenanceValue evaluate(List<? extends ProvenanceValue> values) {
    return new ProvenanceValue(
        false,
        values
            .get(0)
            .provenances
            .stream()
            .map(this::listGet)
            .collect(StreamCollectors.toSet()));
  }

  @Override
  public final Set<Visitable> effects(List<? extends ProvenanceValue> values) {
    return Collections.emptySet();
  }

  /**
   * Create an expression containing all elements which can be retrieved by calling {@code
   * list.get(idx)}.
   */
  public final Expression listGet(Expression list) {
    List<Expression> elements = new ArrayList<>();
    // Runs exactly once with the index fixed at 0, so each result list has one element,
    // list.get(0).
    for (int i = 0; i <= 0; i++) {
      elements.add(
          new MethodCallExpression(
              MethodReference.of(
                  java.util.List.class.getName(), "get", "(I)Ljava/lang/Object;"),
              Arrays.asList(list, new ValueExpression(0))));
    }
    return new ExpressionList(elements);
  }
}
