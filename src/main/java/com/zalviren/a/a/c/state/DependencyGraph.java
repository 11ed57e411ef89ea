/*
 * Builds the graph of calls that a root invocation can reach, by walking breadth-first from the
 * root and examining the recorded effects of each invocation's method. Each method-call effect is
 * rewritten by an AbstractEvaluator bound to that invocation's actual arguments, turning it into
 * concrete callee invocations. The callees of an invocation are computed once and memoized. The
 * collected parent-child edges are stored in discovery order and are read by getNodes, getChildren
 * and the indented tree that toString prints.
 */
package com.zalviren.a.a.c.state;

import com.zalviren.expression.visitor.MethodCall;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.LambdaExpression;
import com.zalviren.dataflow.AnalysisResult;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.graph.BreadthFirstTraversal;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Graph of the invocations reachable from a root invocation, built breadth-first
 * from the method calls recorded in the analysis results.
 */
public class DependencyGraph {
  /**
   * Maps each parent to its children in discovery order; the same child may appear under more than
   * one parent.
   */
  private final ArrayListMultimap<Invocation, Invocation> edges = ArrayListMultimap.create();

  private final Invocation root;

  private DependencyGraph(Invocation root) {
    this.root = root;
  }

  public final Invocation getRoot() {
    return this.root;
  }

  /**
   * Lists the root first, then the parents, then the children, each only once and in insertion
   * order.
   */
  public final Set<Invocation> getNodes() {
    Set<Invocation> result = new LinkedHashSet<>();

    result.add(this.root);
    result.addAll(this.edges.asMap().keySet());
    result.addAll(this.edges.asMap().entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toList()));
    return result;
  }

  public final List<Invocation> getChildren(Invocation invocation) {
    // Returns the multimap's live list; an invocation with no recorded children gets an empty
    // list.
    return edges.get(invocation);
  }

  @Override
  public String toString() {
    return String.join("\n", describeTree(this.root));
  }

  /**
   * Prints each node on its own line and indents its subtree by one "  | " prefix per level, so a
   * grandchild's line starts with two prefixes.
   */
  private List<String> describeTree(Invocation root) {
    return Stream
            .concat(
                    Stream.of(root.toString()),
                    edges
                            .get(root)
                            .stream()
                            .flatMap(x -> describeTree(x).stream())
                            .map(x -> new StringBuilder("  | ").append(x).toString())
            ).collect(Collectors.toList())
            ;

  }

  public static DependencyGraph build(Invocation root, Function<MethodReference, Optional<AnalysisResult>> lookup, ComplexityTracker tracker) {
    DependencyGraph result = new DependencyGraph(root);

    Map<Invocation, List<Invocation>> calleesByInvocation = new LinkedHashMap<>();
    // The successor function is memoized in calleesByInvocation, so each invocation's effects are
    // looked up and evaluated once, however often the traversal reaches it.
    BreadthFirstTraversal<Invocation> traversal = new BreadthFirstTraversal<>(root,
            invocation -> calleesByInvocation.computeIfAbsent(invocation, (Invocation inv) -> {
              Optional<AnalysisResult> maybeAnalysisResult = lookup.apply(inv.method);
              // A null or empty lookup result means the invocation has no callees.
              if (maybeAnalysisResult == null || !maybeAnalysisResult.isPresent()) {
                // no summary for this method
                return Collections.emptyList();
              } else {
                // Binds Argument(i) in the method's recorded effects to the i-th actual argument
                // of this invocation.
                AbstractEvaluator eval = new AbstractEvaluator(inv.arguments, tracker);
                return maybeAnalysisResult.get().effects
                        .stream()
                        .filter(MethodCall.class::isInstance)

                        .flatMap(effect -> eval.evaluate(effect).stream())
                        .map(target -> {
                          // Evaluating a MethodCall effect yields rebuilt MethodCall objects; the
                          // assertion checks this when assertions are enabled.
                          assert target instanceof MethodCall : "expected MethodCall, but got " + target;
                          MethodCall call = (MethodCall) target;
                          // For an instance call whose receiver is a lambda with captured [a, b]
                          // and further arguments [x], the invocation targets the lambda's handle
                          // with the arguments [a, b, x].
                          if (!call.isStatic && call.arguments.get(0) instanceof LambdaExpression) {
                            // a call on a lambda receiver goes to the lambda's target, with its captured arguments first
                            LambdaExpression lambda = (LambdaExpression) call.arguments.get(0);
                            List<Expression> nonReceiverArguments = new ArrayList<>(lambda.arguments);
                            nonReceiverArguments.addAll(call.arguments.subList(1, call.arguments.size()));
                            return new Invocation(lambda.handle, nonReceiverArguments);
                          } else {
                            return new Invocation(call.method, call.arguments);
                          }
                        })
                        .collect(Collectors.toList());
              }
            }));

    Optional<Pair<Invocation, Invocation>> maybeEdge;

    for (maybeEdge = traversal.next();
         maybeEdge.isPresent();
         maybeEdge = traversal.next()) {
      // Stops once 99 edges are recorded, so the graph stays below 100 edges however far the
      // traversal could go.
      if (result.edges.size() + 1 >= 100) break;
      Invocation parent = maybeEdge.get().getFirst();
      Invocation child = maybeEdge.get().getSecond();

      // Skips self-calls and any edge into an invocation that already has children of its own, so
      // an expanded node is not expanded again through recursion.
      if (!result.edges.containsKey(child) && !parent.equals(child)) {
        result.edges.put(parent, child);
      }
    }
    return result;
  }
}
