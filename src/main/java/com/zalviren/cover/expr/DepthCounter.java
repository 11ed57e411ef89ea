/*
 * Counts the nodes of an expression tree: each visit method returns 1 for its own node plus
 * whatever its children return from recursive accept calls. Most methods increase the depth
 * argument on the way down, but no method reads it when computing a count.
 */
package com.zalviren.cover.expr;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.interpreter.ops.ArithmeticOp;
import com.zalviren.interpreter.ops.UnaryNumericOp;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Counts the nodes of
 * {@link Expression expressions}.
 */
public final class DepthCounter implements ExpressionVisitor<Integer> {
  /**
   * Totals the children's counts without adding one for a parent node, so an empty list yields 0;
   * a caller wanting a node's own count must add it.
   */
  public final Integer sumChildren(List<? extends Expression> expressions, int depth) {
    return expressions.stream()
      .map(child -> child.accept(this, depth))
      .reduce(0, Integer::sum);
  }

  @Override
  public final Integer visitList(List<? extends Expression> elements, int depth) {
    // Adds 1 for the list node itself, so an empty list counts 1 and a list of two arguments
    // counts 3.
    return 1 + elements.stream()
      .mapToInt(element -> element.accept(this, depth+1))
      .sum();
  }

  @Override
  public final Integer visitInstanceOf(Expression expression, String name, int depth) {
    // Counts only the instanceof node; the tested expression is not visited, so its nodes add
    // nothing.
    return 1;
  }

  @Override
  public final Integer visitInsn(AbstractInsnNode instruction, int depth) {
    return 1;
  }

  @Override
  public final Integer visitMethodCall(MethodReference handle, List<? extends Expression> arguments, int depth) {
    // Seeding reduce with 1 counts the call node itself; a call with two single-node arguments
    // gives 1+1+1 = 3.
    return arguments.stream()
      .map(element -> element.accept(this, depth+1))
      .reduce(1, Integer::sum);
  }

  @Override
  public final Integer visitLambda(MethodReference handle, List<? extends Expression> arguments, int depth) {
    return arguments.stream()
      .map(element -> element.accept(this, depth+1))
      .reduce(1, Integer::sum);
  }

  @Override
  public final Integer visitInvokeDynamic(InvokeDynamicInsnNode indy, List<? extends Expression> arguments, int depth) {
    return arguments.stream()
      .map(element -> element.accept(this, depth+1))
      .reduce(1, Integer::sum);
  }

  @Override
  public final Integer visitField(@Nullable Expression owner, FieldReference field, int depth) {
    // A static field read has no owner and counts 1; an instance read adds the owner's count, e.g.
    // a field of an argument gives 2.
    return owner == null ? 1 : owner.accept(this, depth+1) + 1;
  }

  @Override
  public final Integer visitLabel(LabelNode label, int depth) {
    return 1;
  }

  @Override
  public final Integer visitValue(Object value, int depth) {
    return 1;
  }

  @Override
  public final Integer visitCast(Expression expression, UnaryNumericOp op, int depth) {
    return expression.accept(this, depth+1) + 1;
  }

  @Override
  public final Integer visitArithmetic(Expression opA, Expression opB, ArithmeticOp op, int depth) {
    return opA.accept(this, depth + 1) + opB.accept(this, depth + 1) + 1;
  }

  @Override
  public final Integer visitArrayLoad(Expression left, Expression right, int depth) {
    return left.accept(this, depth + 1) + right.accept(this, depth + 1) + 1;
  }

  @Override
  public final Integer visitArrayLength(Expression expression, int depth) {
    return expression.accept(this, depth + 1) + 1;
  }

  @Override
  public final Integer visitArgument(int index, int depth) {
    return 1;
  }

  @Override
  public final Integer visitPruned(int depth) {
    return 1;
  }
}
