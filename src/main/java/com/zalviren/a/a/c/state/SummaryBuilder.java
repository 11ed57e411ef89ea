/*
 * Computes return-value summaries for the invocations in a dependency graph and packages them as
 * an AbstractEvaluator that replaces each summarized invocation with its possible return values.
 * summarize walks the graph depth-first and handles children before their parent. As a result,
 * when a parent's return value is resolved, its callees' summaries are already in the map and can
 * stand in for the calls. An invocation gets a summary only if it has a cached analysis result and
 * a non-null return value that resolves to at least one non-null value.
 */
package com.zalviren.a.a.c.state;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.dataflow.AnalysisCache;
import com.zalviren.dataflow.AnalysisResult;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.cover.logging.Loggers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SummaryBuilder {
  /**
   * Insertion-ordered summaries filled by collectSummaries; a later put for an equal invocation
   * replaces the earlier entry.
   */
  private final Map<Invocation, ProvenanceValue> summaries = new LinkedHashMap<>();

  static { Loggers.getLogger(SummaryBuilder.class); }

  private AbstractEvaluator buildEvaluator(ComplexityTracker tracker) {
    // Re-keys each summary by the expression form of its invocation, so the evaluator substitutes
    // matching invocation expressions; it is rebuilt on each call and reflects every summary so
    // far.
    return new AbstractEvaluator(
            this.summaries
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(kv -> kv.getKey().toInvocation(), Map.Entry::getValue)),
            tracker
    );
  }

  public static AbstractEvaluator summarize(DependencyGraph graph, AnalysisCache summaries, ComplexityTracker tracker) {
    SummaryBuilder builder = new SummaryBuilder();
    builder.collectSummaries(graph.getRoot(), graph, summaries, tracker);
    return builder.buildEvaluator(tracker);
  }

  private void collectSummaries(Invocation root, DependencyGraph graph, AnalysisCache summary, ComplexityTracker tracker) {
    List<Invocation> nodes = graph.getChildren(root);
    // Recursing into the children first makes the walk post-order.
    nodes.forEach(x -> collectSummaries(x, graph, summary, tracker));

    Optional<AnalysisResult> maybeResult = summary.getCached(root.method);

    if (maybeResult == null || !maybeResult.isPresent()) {
      return;
    }

    AnalysisResult result = maybeResult.get();
    ProvenanceValue returnValue = result.returnValue;
    if (returnValue == null) return;

    AbstractEvaluator eval = new AbstractEvaluator(root.arguments, tracker);
    // First pass: substitutes this invocation's actual arguments into the cached return value.
    Set<Expression> raw = eval.evaluateSet(returnValue, -1).provenances;
    // by now the value was resolved wrt to argument values; next, wrt already known summaries
    AbstractEvaluator prelim = buildEvaluator(tracker);

    // null constants are dropped
    final Set<Expression> materialized = raw
            .stream()
            .flatMap(x -> prelim.valuesOf(x, -1).stream())
            .filter(x -> !(x instanceof ValueExpression && ((ValueExpression) x).value == null))
            .collect(StreamCollectors.toSet());

    // An invocation whose return value resolves only to null constants gets no summary.
    if (materialized.isEmpty()) {
      return;
    }

    // Keeps the wide flag of the cached return value.
    ProvenanceValue resolved = new ProvenanceValue(returnValue.wide, materialized);

    this.summaries.put(root, resolved);
  }

  @Override
  public String toString() {
    return this.summaries
            .entrySet()
            .stream()
            .map(x -> String.format("%s returns %s", x.getKey(), x.getValue()))
            .collect(Collectors.joining("\n"));
  }
}
