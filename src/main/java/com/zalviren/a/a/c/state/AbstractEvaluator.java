/*
 * Rewrites expressions and effects by replacing bound subterms with their sets of possible values,
 * and returns for each input the set of every rebuilt expression. valuesOf is the entry point for
 * subterms: it answers from the bindings map when the expression is bound, and otherwise
 * dispatches the expression back into this visitor. Each visit method therefore recurses through
 * valuesOf on its children and combines the resulting sets, either pairwise with nested streams or
 * through cartesianProduct. Every rebuilt node reports a cost to the shared ComplexityTracker,
 * often a count obtained from the DepthCounter. The int k carries the expansion depth; negative
 * values switch off both depth counting and the depth cutoff.
 */
package com.zalviren.a.a.c.state;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.ArrayAssignment;
import com.zalviren.expression.visitor.BinaryOperation;
import com.zalviren.expression.visitor.MethodCall;
import com.zalviren.expression.visitor.FieldAssignment;
import com.zalviren.expression.visitor.InvokeDynamic;
import com.zalviren.expression.visitor.TypeCheckEffect;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.expression.visitor.Visitor;
import com.zalviren.cover.expr.ArrayLengthProvenance;
import com.zalviren.cover.expr.ArrayLoadValue;
import com.zalviren.cover.expr.Argument;
import com.zalviren.cover.expr.CatchExpression;
import com.zalviren.cover.expr.DepthCounter;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.ExpressionVisitor;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.cover.expr.InstanceOfProvenance;
import com.zalviren.cover.expr.InstructionExpression;
import com.zalviren.cover.expr.InvokeDynamicValue;
import com.zalviren.cover.expr.LambdaExpression;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.interpreter.ops.ArithmeticOp;
import com.zalviren.interpreter.ops.Negatable;
import com.zalviren.interpreter.ops.UnaryNumericOp;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Performs abstract interpretation of dependent effect expressions.
 * Resolves the concrete values they can take based on summaries
 * or fact values passed against the arguments.
 */
public class AbstractEvaluator implements Visitor<Object>, ExpressionVisitor<Object> {
  /**
   * Maps each bound expression to its possible values; for a key found here, valuesOf returns the
   * stored set without visiting the expression.
   */
  private final Map<Expression, ProvenanceValue> bindings;

  /**
   * Accumulates the cost of every expression this evaluator builds; it is shared with the caller
   * and never reset here.
   */
  private final ComplexityTracker tracker;

  /**
   * Visitor used only to measure built subexpressions and argument lists before their counts are
   * added to the tracker.
   */
  private DepthCounter state = new DepthCounter();

  /**
   * Keeps a reference to the given map rather than a copy, so later changes the caller makes to it
   * are seen by lookups.
   */
  public AbstractEvaluator(Map<Expression, ProvenanceValue> bindings, ComplexityTracker tracker) {
    this.bindings = bindings;
    this.tracker = tracker;
  }

  /**
   * Creates an AbstractEvaluator to resolve a constraint
   * WITHOUT known fact values
   *
   * @param arguments the actual argument expressions
   */
  public AbstractEvaluator(List<? extends Expression> arguments, ComplexityTracker tracker) {
    // Binds Argument(i) to a non-wide value built from the i-th actual expression, with entries
    // kept in argument order.
    this(
            IntStream
                    .range(0, arguments.size())
                    .<Map<Expression, ProvenanceValue>>collect(
                            LinkedHashMap::new,
                            (map, index) -> map.put(new Argument(index), new ProvenanceValue(false, arguments.get(index))),
                            Map::putAll
                    ),
            tracker
    );
  }

  /**
   * Multiplies in long arithmetic and clamps to Integer.MAX_VALUE, so 50000 * 50000 yields
   * 2147483647 instead of overflowing; the assertion runs only when assertions are enabled.
   */
  public static int saturatingMultiply(int a, int b) {
    assert a >= 0 && b >= 0 : "The arguments to saturating multiplication must be non-negative";
    return (int) Long.min((long) a * b, Integer.MAX_VALUE);
  }

  /**
   * general purpose algorithm which
   * maps a nested list of options to their orthogonal combinations
   */
  public static Stream<List<? extends Expression>> cartesianProduct(List<? extends Set<Expression>> terms, int k) {
    // Copies each set into a list so that options can be picked by position.
    List<List<Expression>> lists = terms
            .stream()
            .map(ArrayList::new)
            .collect(Collectors.toList());

    // Total number of combinations, the saturating product of all option counts: no terms give 1
    // (one empty combination), and any empty set gives 0 (no combinations).
    int size = lists
            .stream()
            .mapToInt(List::size)
            .reduce(1, AbstractEvaluator::saturatingMultiply);

    // too deep: no combinations at all
    if (k >= 42) {
      // At a depth of 42 or more nothing is produced, so the caller builds no expression from
      // these terms.
      return Stream.empty();
    }

    // too many combinations: a single combination of pruned expressions
    if (size > 100) {
      // Above 100 combinations, one combination with PrunedExpression in every position replaces
      // them all; three terms of five options each (125) give a single list of three pruned
      // entries.
      return Stream.of(lists.stream().map(x -> (Expression) PrunedExpression.INSTANCE).collect(Collectors.toList()));
    }

    // Decodes index i as a mixed-radix number whose digits pick one option per term, with the
    // first term varying fastest.
    return IntStream.range(0, size).mapToObj(i -> {
      List<Expression> current = new ArrayList<>();
      int cursor = i;
      for (List<Expression> list : lists) {                 //per Argument
        // For option counts [2, 3] and i = 5, the first digit is 5 % 2 = 1, the cursor becomes 2,
        // and the second digit is 2 % 3 = 2, so option 1 of the first term and option 2 of the
        // second are chosen.
        current.add(list.get(cursor % list.size()));
        cursor /= list.size();
      }

      return current;
    });
  }

  /**
   * Treats Argument and Field access specially
   */
  @SuppressWarnings("unchecked")
  public final Set<Expression> valuesOf(final Expression expression, int k) {
    // A bound expression is resolved by lookup alone, without visiting its inner parts.
    final ProvenanceValue maybe = this.bindings.get(expression);
    if (maybe != null) {
      // The stored set is returned directly, not copied, so callers must not modify it.
      return maybe.provenances;
    } else {
      // we recurse deeper: count the expansion
      return (Set<Expression>) expression.accept(this, k >= 0 ? k + 1 : k);
    }
  }

  /**
   * Resolves every provenance of a value set against the bindings
   *
   * @param input the ValueSet expression to process
   * @return the new ValueSet
   */
  public final ProvenanceValue evaluateSet(ProvenanceValue input, int k) {
    // Keeps the wide flag and replaces each provenance by its resolved values, flattened into one
    // set; depth -1 disables the depth cutoff for this resolution.
    return new ProvenanceValue(
            input.wide,
            input.provenances
            .stream()
            .map(x -> valuesOf(x, -1))
            .flatMap(Collection::stream)
            .collect(StreamCollectors.toSet())
    );
  }

  /**
   * The alignment interface: the abstract calling convention
   */
  @SuppressWarnings("unchecked")
  public Set<Visitable> evaluate(Visitable visitable) {
    // Entry point for effects: it dispatches through the Visitor methods, which take no depth and
    // resolve their subterms at -1.
    return (Set<Visitable>) visitable.accept(this);
  }

  /**
   * Produces all combinations of alignments of a list of subterm expressions
   *
   * @param args inner expressions
   * @return combinations of syntactically aligned options
   */
  private Set<List<? extends Expression>> combinations(List<? extends Expression> args, int k) {
    // Resolves each argument to its value set at the current depth, then enumerates one choice per
    // argument under the depth and size limits of cartesianProduct.
    List<Set<Expression>> subParts = args
            .stream()
            .map(x -> valuesOf(x, k))
            .collect(Collectors.toList());

    // Collecting into a set merges identical combinations.
    return cartesianProduct(subParts, k).collect(StreamCollectors.toSet());
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AbstractEvaluator)) return false;

    AbstractEvaluator that = (AbstractEvaluator) o;

    // Equality and hashing depend on the bindings alone; the tracker and the depth counter are
    // ignored.
    return bindings.equals(that.bindings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(bindings);
  }

  @Override
  public String toString() {
    // Prints one "expression <- value" line per binding, enclosed in square brackets.
    return bindings
            .entrySet()
            .stream()
            .map(x -> x.getKey().toString() + " <- " + x.getValue())
            .collect(Collectors.joining("\n  ", "[ ", "\n]"));
  }

  @Override
  public final Object visitList(List<? extends Expression> list, int k) {
    // the CartesianProduct of the subexpressions - generate all combinations of syntactic alignments for each expression in the list
    final List<Set<Expression>> subParts = list.stream().map(x -> valuesOf(x, k)).collect(Collectors.toList());
    // Each combination of element values becomes one ExpressionList, so two elements with two
    // values each yield up to four lists.
    return cartesianProduct(subParts, k).map(ExpressionList::new).collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitInstanceOf(Expression expression, String type, int k) {
    // Wraps every possible value of the tested expression in its own type test; no cost is
    // recorded.
    return valuesOf(expression, k).stream()
            .map(x -> new InstanceOfProvenance(x, type))
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitInsn(AbstractInsnNode insn, int k) {
    // Instructions, catch labels and constants are leaves: each maps to a single wrapper and
    // records no cost.
    return Collections.singleton(new InstructionExpression(insn));
  }

  @Override
  public final Object visitMethodCall(MethodReference method, List<? extends Expression> list, int k) {
    final Set<? extends List<? extends Expression>> combinations = combinations(list, k);
    return combinations
            .stream()
            .map(x -> {
              // Charges the tracker with the DepthCounter's count for the chosen argument list at
              // depth k before building the call.
              tracker.add(state.sumChildren(x, k));
              return new MethodCallExpression(method, x);
            })
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitLambda(MethodReference handle, List<? extends Expression> args, int k) {
    return combinations(args, k)
            .stream()
            .map(x -> {
              tracker.add(state.sumChildren(x, k));
              return new LambdaExpression(handle, x);
            })
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitInvokeDynamic(InvokeDynamicInsnNode indy, List<? extends Expression> arguments, int k) {
    return combinations(arguments, k)
            .stream()
            .map(x -> {
              // Unlike calls and lambdas, each dynamic invocation costs one unit, whatever its
              // arguments.
              tracker.increment();
              return new InvokeDynamicValue(indy, x);
            })
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitField(@Nullable Expression nullableSource, FieldReference field, int k) {
    // A static access has no receiver to resolve, so exactly one access is built, at unit cost.
    if (nullableSource == null) {
      tracker.increment();
      return Collections.singleton(new FieldAccess(null, field));
    }

    return valuesOf(nullableSource, k)
            .stream()
            .map(src -> {
              // Each receiver value is charged with the count the DepthCounter returns for it.
              tracker.add(src.accept(this.state, k).intValue());
              return new FieldAccess(src, field);
            })
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitLabel(LabelNode label, int k) {
    return Collections.singleton(new CatchExpression(label));
  }

  @Override
  public final Object visitValue(Object value, int k) {
    return Collections.singleton(new ValueExpression(value));
  }

  @Override
  public final Object visitCast(Expression source, UnaryNumericOp op, int k) {
    // One unit is charged per cast, regardless of how many source values there are.
    tracker.increment();

    // The operator builds the result from the source values, wrapped as a non-wide value; only its
    // provenance set is returned.
    return op.buildAbstractValue(new ProvenanceValue(false, valuesOf(source, k))).provenances;
  }

  @Override
  public final Object visitArithmetic(Expression cond, Expression iff, ArithmeticOp op, int k) {
    // Both operands are resolved first; the operator receives the tracker and records any cost
    // itself.
    return op.buildAbstractValue(
            new ProvenanceValue(false, valuesOf(cond, k)),
            new ProvenanceValue(false, valuesOf(iff, k)),
            tracker
    ).provenances;
  }

  @Override
  public final Object visitArrayLoad(Expression source, Expression index, int k) {
    // Pairs every array value with every index value, so two arrays and three indices build six
    // loads, each charged for both of its parts.
    return valuesOf(source, k)
            .stream()
            .flatMap(src -> valuesOf(index, k)
                    .stream()
                    .map(idx -> {
                      tracker.add(idx.accept(this.state, k).intValue());
                      tracker.add(src.accept(this.state, k).intValue());
                      return new ArrayLoadValue(src, idx);
                    }))
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitArrayLength(Expression source, int k) {
    return valuesOf(source, k).stream()
            .map(x -> {
              tracker.add(x.accept(state, k).intValue());
              return new ArrayLengthProvenance(x);
            })
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitArgument(int k, int algebraSize) {
    tracker.increment();
    // Here k is the argument index, not a depth, so an unbound argument resolves to itself.
    return Collections.singleton(new Argument(k));
  }

  @Override
  public final Object visitPruned(int k) {
    tracker.increment();
    // A pruned expression stays pruned and costs one unit.
    return Collections.singleton(PrunedExpression.INSTANCE);
  }

  /**
   * ****************** Effect evaluators ******************
   */
  @Override
  public final Object visitBinaryOperation(Expression source, Expression index, Negatable op) {
    // Effect visits carry no depth, so subterms are resolved at -1, where no depth cutoff applies;
    // every source-index pair yields one operation.
    return valuesOf(source, -1).stream()
            .flatMap(src -> valuesOf(index, -1).stream()
                    .map(idx -> {
                      tracker.add(src.accept(state, -1).intValue());
                      tracker.add(idx.accept(state, -1).intValue());
                      return new BinaryOperation(src, idx, op);
                    }))
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitTypeCheck(Expression source, String field) {
    return valuesOf(source, -1).stream()
            .map(x -> {
              tracker.increment();
              return new TypeCheckEffect(x, field);
            })
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitArrayAssignment(Expression target, Expression index, Expression value) {
    // Builds the full product of target, index and value options at one unit each, so two options
    // for each give eight assignments.
    return valuesOf(target, -1).stream()
            .flatMap(tgt -> valuesOf(index, -1).stream()
                    .flatMap(idx -> valuesOf(value, -1).stream()
                            .map(val -> {
                              tracker.increment();
                              return new ArrayAssignment(tgt, idx, val);
                            }))
            )
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitFieldAssignment(@Nullable Expression receiver, FieldReference field, Expression value) {
    if (receiver == null) {
      // Without a receiver, only the assigned value varies.
      return valuesOf(value, -1).stream()
              .map(val -> {
                tracker.increment();
                return new FieldAssignment(null, field, val);
              })
              .collect(StreamCollectors.toSet());
    }

    return valuesOf(receiver, -1).stream()
            .flatMap(tgt -> valuesOf(value, -1).stream()
                    .map(val -> {
                      tracker.increment();
                      return new FieldAssignment(tgt, field, val);
                    }))
            .collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitMethodCall(MethodReference method, boolean isStatic, List<? extends Expression> arguments) {
    // Arguments are resolved at depth -1, so only the limit of 100 combinations can prune them.
    return combinations(arguments, -1).stream().map(x -> {
      tracker.add(state.sumChildren(x, -1));
      return new MethodCall(method, isStatic, x);
    }).collect(StreamCollectors.toSet());
  }

  @Override
  public final Object visitInvokeDynamic(InvokeDynamicInsnNode indy, List<? extends Expression> arguments) {
    return combinations(arguments, -1).stream().map(x -> {
      tracker.add(state.sumChildren(x, -1));
      return new InvokeDynamic(indy, x);
    }).collect(StreamCollectors.toSet());
  }
}
