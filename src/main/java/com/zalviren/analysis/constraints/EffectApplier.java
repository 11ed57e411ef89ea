/*
 * Turns a method's effects into constraints on its arguments and on static fields. It visits each
 * effect, finds an attachment point through EffectTranslator, and records constants, null, field
 * references, type names or rule-specific data there. apply builds the matcher and rule lists,
 * collects type hints from both effect sets, and then visits only the method's own effects.
 * Comparisons go through compareOperands and applyConstantComparison. Method calls go to whichever
 * Rules match. Assignments and invokedynamic call sites produce nothing.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClassIndex;
import com.zalviren.analysis.provenance.ProvenanceUtils;
import com.zalviren.rules.builtin.CollectionContainsRule;
import com.zalviren.rules.builtin.EmptyStringRule;
import com.zalviren.rules.builtin.EnumOrdinalRule;
import com.zalviren.rules.builtin.EqualsRule;
import com.zalviren.rules.builtin.FunctionRule;
import com.zalviren.rules.builtin.IndexOfHelper;
import com.zalviren.rules.builtin.IteratorNextRule;
import com.zalviren.rules.builtin.JacksonReadValueRule;
import com.zalviren.rules.builtin.JacksonWriteValueRule;
import com.zalviren.rules.builtin.ListGetRule;
import com.zalviren.rules.builtin.ListIndexOfRule;
import com.zalviren.rules.builtin.MapGetRule;
import com.zalviren.rules.builtin.MapKeyValueRule;
import com.zalviren.rules.builtin.Matcher2;
import com.zalviren.rules.builtin.NumberValueRule;
import com.zalviren.rules.builtin.Rule;
import com.zalviren.rules.builtin.StringMethodRule;
import com.zalviren.interpreter.ops.ArithmeticOp;
import com.zalviren.interpreter.ops.Negatable;
import com.zalviren.expression.visitor.TypeCheckEffect;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.expression.visitor.Visitor;
import com.zalviren.cover.expr.BinaryOpValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Applies the effects of a method to each argument and any static field.
 */
public class EffectApplier implements Visitor<Object> {

    private static final Logger LOGGER = Loggers.getLogger(EffectApplier.class);

    private final EffectTranslator context;
    /**
     * Rules are tried in list order during method call visits.
     */
    private List<Rule> rules;
    private IndexOfHelper indexOfHelper;
    /**
     * Collect the fields and methods from type instance check expressions,
     * these can be used to infer the expected (class) names for these
     * symbolized inputs and method call return values.
     */
    private Map<MethodReference, Set<String>> typeNamesByMethod = new LinkedHashMap<>();

    /**
     * Instances are built only by apply, which supplies the rule list, the matchers and the
     * helper.
     */
    @VisibleForTesting
    private EffectApplier(final EffectTranslator context, List<Rule> rules, IndexOfHelper indexOfHelper) {
        this.context = context;
        this.rules = rules;
        this.indexOfHelper = indexOfHelper;
    }

    /**
     * Apply all effects, on-demand analysis effects and the cached effects to
     * the constraints.
     *
     * @param constraints    store constraints here.
     * @param methodEffects    effects of the current method to apply.
     * @param cachedEffects effects whose type hints are collected before the method's own.
     * @param classLoader loader to load file data from.
     * @param targetEntry method entry points.
     * @param classIndex the class index.
     */
    public static void apply(final Constraints constraints, final Set methodEffects,
            final Set cachedEffects, final ClassLoader classLoader,
            Function<MethodReference, Optional<FieldReference>> targetEntry, ClassIndex classIndex) {
        // The matchers go to EffectTranslator, where they help resolve expressions into attachment
        // points. The rules below stay with the applier for visitMethodCall.
        final List<Matcher2> matchers = Arrays.asList(
            new MapGetRule(classLoader),
            new ListGetRule(classLoader),
            new IteratorNextRule(classLoader),
            new FunctionRule(targetEntry),
            new EnumOrdinalRule(classLoader),
            new NumberValueRule(classLoader));
        final List<Rule> rules = Arrays.asList(
            new MapKeyValueRule(classLoader),
            new CollectionContainsRule(classLoader),
            new EmptyStringRule(),
            new StringMethodRule(),
            new EqualsRule(),
            new ListIndexOfRule(classLoader),
            new JacksonReadValueRule(),
            new JacksonWriteValueRule(classIndex));
        final EffectApplier applier = new EffectApplier(
            new EffectTranslator(constraints, matchers),
            rules,
            new IndexOfHelper(classLoader));

        // Hints from the cached effects are collected before the method's own.
        applier.collectTypeHints(cachedEffects);
        // Hints from both sets are collected before any effect is visited. A rule therefore sees
        // every type check on a call's result, even one that appears after the call in the effect
        // set.
        applier.collectTypeHints(methodEffects);

        // Only the method's own effects are visited; cachedEffects contribute type hints alone.
        methodEffects.forEach(effect -> ((Visitable)effect).accept(applier));
    }

    private void collectTypeHints(Collection<Visitable> effects) {
        // Only type checks on method call results are kept, keyed by the called method. The
        // LinkedHashSet drops duplicate type names and keeps the order they were first seen.
        effects.stream()
            .filter(effect -> effect instanceof TypeCheckEffect)
            .map(effect -> (TypeCheckEffect)effect)
            .filter(typeCheck -> typeCheck.expression instanceof MethodCallExpression)
            .forEach(typeCheck -> typeNamesByMethod
                .computeIfAbsent(
                    ((MethodCallExpression)typeCheck.expression).handle,
                    k -> new LinkedHashSet<>
                ())
                .add(typeCheck.typeName));
    }

    private Void compareOperands(final Expression left, final Expression right,
            final Negatable operator) {
        // We handle special cases where one argument is zero and the other is
        // lcmp, fcmp, dcmp invocation, or a constant.
        if (right instanceof ValueExpression && left instanceof BinaryOpValue) {
            // We have some special cases where we do dual checks,
            // f(x,y) op 0
            Object constant = ((ValueExpression)right).value;
            // The special case needs an Integer zero exactly; a Long or Double zero falls through
            // to the normal handling.
            if (constant instanceof Integer && (int)constant == 0) {
                BinaryOpValue invocation = (BinaryOpValue)left;
                if (invocation.operator == ArithmeticOp.DCMPL
                    || invocation.operator == ArithmeticOp.DCMPG
                    || invocation.operator == ArithmeticOp.FCMPL
                    || invocation.operator == ArithmeticOp.FCMPG
                    || invocation.operator == ArithmeticOp.LCMP) {
                    // Compare-then-test-against-zero is unwrapped into a direct comparison with
                    // the same operator. For example, lcmp(x, 5) < 0 becomes x < 5, which then
                    // reaches applyConstantComparison with 5 and x.
                    compareOperands(
                        invocation.left, invocation.right, operator);
                    return null;
                }
            }
        }
        // With the constant on the left the operands are swapped, so the operator is flipped. For
        // example, 5 < x is handled as x > 5.
        if (left instanceof ValueExpression) {
            // Constant to argument comparison.
            applyConstantComparison(((ValueExpression)left).value, right, operator.flip());

        } else if (right instanceof ValueExpression) {
            // Argument to constant comparison.
            applyConstantComparison(((ValueExpression)right).value, left, operator);

        } else if (isStaticField(left)) {
            // When no constant is involved, a static field on either side is recorded as a
            // candidate value source for the other side.
            attachFieldComparison(((FieldAccess)left).field, right);
        } else if (isStaticField(right)) {
            attachFieldComparison(((FieldAccess)right).field, left);
        } else {
            ProvenanceUtils.logDataflowLimitation(
                LOGGER,
                "failed to derive a comparison effect for argument 1 {} argument 2 {} "
                    + "with operator {}",
                left, right, operator);
        }
        return null;
    }

    /**
     * A FieldAccess without a receiver counts as a static field.
     */
    private static boolean isStaticField(Expression expression) {
        return expression instanceof FieldAccess
            && ((FieldAccess)expression).receiver == null;
    }

    /**
     * Worker function to apply constant comparisons. Depending on the constant
     * value and processing `value` the expression will have an attachment point
     * and results can be stored there. When the method is an equality test the
     * constant is stored at the attachment point of the compared reference;
     * for indexOf the constant is applied to the arguments of the call.
     *
     * @param value    of the constant.
     * @param arguments the attachment points.
     * @param operator the operator.
     */
    private void applyConstantComparison(@Nullable final Object value, final Expression arguments,
            final Negatable operator) {

        // For `v == null`.
        if (value == null) {
            // Null is recorded as a candidate and a NotNullConstraint is attached. Execution then
            // continues into the branches below.
            final CompositeConstraint attachment = arguments.accept(context, -1);
            if (attachment != null) {
                attachment.addNull();
                attachment.markNotNull();
            }
        }

        // For equality expressions or calls to `indexOf`.
        if (arguments instanceof MethodCallExpression) {
            final MethodCallExpression callExpression = (MethodCallExpression) arguments;
            // A handled equals call ends here. When equals finds no attachment it returns false,
            // and the general case below still runs.
            if (applyEqualsCall(callExpression)) {
                return;
            }
            if (indexOfHelper.matches(callExpression.handle)) {
                // The constant is applied to the indexOf call's arguments. No return follows, so
                // the general attachment below also runs for this call.
                final CompositeConstraint sourceAttachment = IndexOfHelper.firstArgument(arguments)
                    .accept(context, -1);
                IndexOfHelper.applyIndex(
                    sourceAttachment,
                    callExpression.arguments,
                    value);
            }
        }

        // For all other cases.
        final CompositeConstraint attachment;
        // An attachment of null means the translator could not map the expression to an argument
        // or field. Such comparisons are only logged.
        if ((attachment = arguments.accept(context, -1)) != null) {
            attachConstant(attachment, operator, value);
        } else {
            ProvenanceUtils.logDataflowLimitation(
                LOGGER,
                "failed to find an attachment point when comparing value {} to constant {} "
                    + "with operator {}",
                arguments, value, operator);
        }
    }

    private static void attachConstant(final CompositeConstraint attachment,
            final Negatable operator, @Nullable final Object value) {
        attachment.addConstant(value);
        // Besides the constant itself, this adds any neighbouring value that
        // BoundaryValues.adjacentValue yields for the operator.
        BoundaryValues.adjacentValue(operator, value)
            .ifPresent(attachment::addConstant);
    }

    private void attachFieldComparison(final FieldReference field, final Expression expression) {
        final CompositeConstraint attachment = expression.accept(context, -1);
        if (attachment != null) {
            attachment.addField(field);
        } else {
            ProvenanceUtils.logDataflowLimitation(
                LOGGER,
                "failed to find an attachment point when comparing value {} to field {}",
                expression, field);
        }
    }

    /**
     * Matches only equals(Object) by name and descriptor. It returns true when the call was
     * handled, and also when neither argument is a constant.
     */
    private boolean applyEqualsCall(final MethodCallExpression expression) {
        if (expression.handle.methodName.equals("equals")
            && expression.handle.descriptor.equals("(Ljava/lang/Object;)Z")) {
            assert expression.arguments.size() == 2 :
                String.format("Expected 2 call arguments but got %d",
                    expression.arguments.size());
            final Object constant;
            final Expression reference;
            // Either argument may be the constant. The other one is the reference that receives
            // it.
            if (expression.arguments.get(0) instanceof ValueExpression) {
                constant = ((ValueExpression)expression.arguments.get(0)).value;
                reference = expression.arguments.get(1);
            } else if (expression.arguments.get(1) instanceof ValueExpression) {
                constant = ((ValueExpression)expression.arguments.get(1)).value;
                reference = expression.arguments.get(0);
            } else {
                // Neither side is constant, so nothing can be recorded. Returning true still stops
                // the caller from attaching the constant to the call itself.
                return true;
            }
            final CompositeConstraint attachment;
            if ((attachment = reference.accept(context, -1)) != null) {
                attachment.addConstant(constant);
            } else {
                ProvenanceUtils.logDataflowLimitation(
                    LOGGER,
                    "failed to find an attachment point when using equals method {}",
                    expression);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final Object visitBinaryOperation(
        final Expression left, final Expression right, final Negatable operator) {
        return compareOperands(left, right, operator);
    }

    @Override
    public final Object visitTypeCheck(final Expression value, final String expectedType) {
        final CompositeConstraint attachment;
        if ((attachment = value.accept(context, -1)) != null) {
            // The expected type becomes a candidate type name for generating that value.
            attachment.addTypeName(expectedType);
        } else {
            ProvenanceUtils.logDataflowLimitation(
                LOGGER,
                "failed to find an attachment point for type check {} on value {}",
                expectedType, value);
        }
        return null;
    }

    @Override
    public final Object visitArrayAssignment(
        final Expression left, final Expression right, final Expression store) {
        // Array assignments yield no constraints.
        return null;
    }

    @Override
    public final Object visitFieldAssignment(
        final Expression receiver,
        final FieldReference field,
        final Expression value) {
        // Field assignments yield no constraints.
        return null;
    }

    @Override
    public final Object visitMethodCall(final MethodReference method, final boolean isDynamic,
            final List arguments) {
        // This first pass only serves to log a single message when no rule applies at all.
        if (rules.stream().noneMatch(rule -> rule.matches(method))) {
            ProvenanceUtils.logDataflowLimitation(
                LOGGER, "no effect translator rule match method {}", method);
            return null;
        }
        for (final Rule rule : this.rules) {
            if (!rule.matches(method)) {
                continue;
            }
            final Expression extracted = rule.extract(arguments);
            final CompositeConstraint attachment;
            // A rule applies only if it extracts an expression and that expression has an
            // attachment point. The type hints let the rule use type checks made on call results.
            if (extracted != null && (attachment = extracted.accept(context, -1)) != null) {
                rule.apply(attachment, method, arguments, typeNamesByMethod);
            } else {
                ProvenanceUtils.logDataflowLimitation(
                    LOGGER,
                    "failed to find an attachment point for method call {} using rule {}",
                    method, rule);
                // The first matching rule that finds no attachment point ends the visit. Later
                // matching rules are not tried.
                return null;
            }
        }
        return null;
    }

    @Override
    public final Object visitInvokeDynamic(
        final InvokeDynamicInsnNode callsite, final List arguments) {
        // invokedynamic call sites yield no constraints.
        return null;
    }
}
