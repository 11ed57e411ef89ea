/*
 * Turns a stream operation's two provenance-tracked arguments, a stream at index 0 and a lambda at
 * index 1, into the method calls the lambda would make on each stream element. Only
 * list-expression stream provenances and lambda-expression provenances are used; other kinds are
 * logged at debug level and dropped. The class keeps no state.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.LambdaExpression;
import com.zalviren.expression.visitor.MethodCall;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.adt.ListUtils;
import com.zalviren.cover.logging.Loggers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/** Stateless helpers for Stream method handlers. */
public class StreamArguments {

  private static final Logger LOG = Loggers.getLogger(StreamArguments.class);

  /** Extract the streams provided from a provenance. */
  static List<ExpressionList> streamProvenances(List<? extends ProvenanceValue> values) {
    List<ExpressionList> streams = new ArrayList<>();
    // Index 0 is the stream argument; an empty list makes this get throw.
    ProvenanceValue stream = values.get(0);
    for (Expression provenance : stream.provenances) {
      if (provenance instanceof ExpressionList) {
        streams.add((ExpressionList) provenance);
      } else {
        // ignore otherwise
        LOG.debug("Stream provenance not unhandled by stream interpreter {}", provenance);
      }
    }
    return streams;
  }

  /** Extract the lambda expressions provided from a provenance. */
  static List<LambdaExpression> predicateProvenances(List<? extends ProvenanceValue> values) {
    List<LambdaExpression> functions = new ArrayList<>();
    // Index 1 is the lambda argument; streamEffects checks for exactly two values before calling
    // this.
    ProvenanceValue predicate = values.get(1);
    for (Expression provenance : predicate.provenances) {
      if (provenance instanceof LambdaExpression) {
        functions.add((LambdaExpression) provenance);
      } else {
        // ignore otherwise
        LOG.debug("Predicate provenance not unhandled by stream interpreter {}", provenance);
      }
    }
    return functions;
  }

  /**
   * Example: two lambda provenances and one stream list of three elements give six candidate
   * calls. The LinkedHashSet keeps them in first-seen order and drops any that MethodCall's equals
   * treats as duplicates.
   */
  public static Set<Visitable> streamEffects(List<? extends ProvenanceValue> values) {
    // Rejects any count other than two before either index is read.
    if (values.size() != 2) {
      throw new IllegalArgumentException(
          "Expecting one stream argument and one lambda, but got: " + values);
    }
    List<LambdaExpression> functions = predicateProvenances(values);
    Set<Visitable> calls = new LinkedHashSet<>();
    for (LambdaExpression function : functions) {
      // For each element, the element is appended after the lambda's own arguments, and a call to
      // the lambda's handle is built from the result.
      for (ExpressionList stream : streamProvenances(values)) {
        stream.elements.stream()
            .map(argument -> ListUtils.concat(function.arguments, new Expression[] {argument}))
            .map(args -> new MethodCall(function.handle, false, args))
            .forEach(calls::add);
      }
    }
    return calls;
  }
}
