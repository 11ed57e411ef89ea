/*
 * Walks an expression and returns the CompositeConstraint in the shared Constraints context that
 * the expression refers to, or null when it cannot be traced. An argument is looked up in the
 * context. Array loads, instance field reads and matching method calls recurse into their operands
 * and then narrow the result to an index, field or rule-rewritten reference. Every other
 * expression kind yields null, and a null from any operand makes the enclosing expression null
 * too.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.analysis.provenance.ProvenanceUtils;
import com.zalviren.rules.builtin.AttachmentPointUtil;
import com.zalviren.rules.builtin.Matcher2;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionVisitor;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.interpreter.ops.ArithmeticOp;
import com.zalviren.interpreter.ops.UnaryNumericOp;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Translate arguments to the references they apply.
 */
public class EffectTranslator implements ExpressionVisitor<CompositeConstraint> {
  private static final Logger logger = Loggers.getLogger(EffectTranslator.class);

  private final Constraints context;
  private final List<Matcher2> rules;

  public EffectTranslator(Constraints context, List<Matcher2> rules) {
    this.context = context;
    this.rules = rules;
  }

  @Override
  public final CompositeConstraint visitArgument(int index, int depth) {
    // The depth is ignored, and the index is passed straight to the context lookup.
    return context.get(index);
  }

  @Override
  public final CompositeConstraint visitArrayLoad(Expression lhs, Expression rhs, int ctx) {
    // Handles an array held in a static field (no receiver) that is indexed by a traceable
    // expression; the result is the constraint for that index value within the field.
    if ((lhs instanceof FieldAccess) && ((FieldAccess) lhs).receiver == null) {
      CompositeConstraint constraints = rhs.accept(this, ctx);
      if (constraints != null) {
        return constraints.forIndexIn(((FieldAccess) lhs).field);
      }
    }
    // Otherwise, for an integer constant index, the array expression itself must trace to a
    // constraint, and the attachment point for that index is taken from it.
    if (AttachmentPointUtil.isIntegerConstantIndex(lhs, rhs)) {
      CompositeConstraint constraints = lhs.accept(this, ctx);
      if (constraints != null) {
        return AttachmentPointUtil.getAttachmentPoint(constraints, rhs);
      }
    }
    return null;
  }

  @Override
  public final CompositeConstraint visitMethodCall(MethodReference method, List arguments, int ctx) {
    /* Find matching rule, if any */
    if (rules.stream().noneMatch(rule -> rule.matches(method))) {
      ProvenanceUtils.logDataflowLimitation(logger, "no effect translator rule match method {}", method);
      return null;
    }
    // Rules are tried in list order, and the first whose extracted effect traces to a constraint
    // decides the result. A matching rule whose extract or translation gives null is passed over
    // without logging.
    for (Matcher2 rule : rules) {
      if (!rule.matches(method)) {
        continue;
      }
      Expression effect = rule.extract(arguments);
      if (effect == null) {
        continue;
      }
      CompositeConstraint effectConstraints = effect.accept(this, ctx);
      if (effectConstraints == null) {
        continue;
      }

      /* Rewrite to reference ptr */
      return rule.rewrite(effectConstraints, method, arguments);
    }
    return null;
  }

  @Override
  public final CompositeConstraint visitField(
      @Nullable Expression receiver, FieldReference field, int ctx) {
    // A static field read has no receiver and so yields null here; only instance fields reached
    // from a traceable receiver narrow to a field constraint.
    CompositeConstraint receiverConstraints =
        (receiver == null) ? null : receiver.accept(this, ctx);
    return (receiverConstraints == null) ? null : receiverConstraints.forField(field);
  }

  @Override
  public final CompositeConstraint visitCast(Expression operand, UnaryNumericOp op, int ctx) {
    // Casts and arithmetic produce new values, so they have no constraint reference to return.
    return null;
  }

  @Override
  public final CompositeConstraint visitArithmetic(Expression lhs, Expression rhs, ArithmeticOp op, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitList(List operands, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitInstanceOf(Expression value, String name, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitInsn(AbstractInsnNode insn, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitLambda(MethodReference method, List arguments, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitInvokeDynamic(
      InvokeDynamicInsnNode call, List arguments, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitLabel(LabelNode label, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitValue(Object value, int ctx) {
    return null;
  }

  @Override
  public final CompositeConstraint visitPruned(int depth) {
    return null;
  }

  @Override
  public final CompositeConstraint visitArrayLength(Expression operand, int ctx) {
    return null;
  }
}
