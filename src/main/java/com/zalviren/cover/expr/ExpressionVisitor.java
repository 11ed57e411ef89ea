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
 * Generic visitor of {@link Expression Expressions}.
 */
public interface ExpressionVisitor<T> {
  /**
   * Visit the {@link PrunedExpression}.
   */
  T visitPruned(int depth);

  /**
   * Visit an {@link Argument}.
   * @param index Test or method argument index.
   */
  T visitArgument(int index, int depth);

  /**
   * Visit an {@link ArrayLengthProvenance}, the length of the array that is
   * the result of <code>expression</code>.
   * @param expression Expression of the array.
   */
  T visitArrayLength(Expression expression, int depth);

  /**
   * Visit an {@link ArrayLoadValue}, the element read from the result of
   * <code>array</code> at the result of <code>index</code>.
   * @param array The array.
   * @param index The element index.
   */
  T visitArrayLoad(Expression array, Expression index, int depth);

  /**
   * Visit an arithmetic operation that was performed on the results of
   * the <code>first</code> and <code>second</code> expressions.
   * @param first Left operand.
   * @param second Right operand.
   * @param op Operator.
   * @param depth Depth.
   */
  T visitArithmetic(Expression first, Expression second, ArithmeticOp op, int depth);

  /**
   * Visit a {@link TypedExpression}.
   * @param expression Expression to muck about with.
   * @param op Op, representing the type.
   */
  T visitCast(Expression expression, UnaryNumericOp op, int depth);

  /**
   * Visit an {@link ValueExpression}.
   * @param value Constant value.
   */
  T visitValue(Object value, int depth);

  /**
   * Visit a {@link CatchExpression}.
   * @param label Exception handler label.
   */
  T visitLabel(LabelNode label, int depth);

  /**
   * Visit a {@link FieldAccess}.
   * @param owner Owner of <code>field</code>.  Otherwise, <code>null</code> if
   *              <code>field</code> is static.
   * @param field Read field.
   */
  T visitField(@Nullable Expression owner, FieldReference field, int depth);

  /**
   * Visit an invokedynamic instruction.
   * @param invokeDynamic Instruction to be executed.
   * @param arguments Arguments.
   */
  T visitInvokeDynamic(InvokeDynamicInsnNode invokeDynamic, List<? extends Expression> arguments, int depth);

  /**
   * Visit an {@link LambdaExpression}.
   * @param handle Lambda implementation.
   * @param arguments Bound lambda arguments.
   */
  T visitLambda(MethodReference handle, List<? extends Expression> arguments, int depth);

  /**
   * Visit a {@link MethodCallExpression}.
   * @param handle Method (<code>static</code> or not).
   * @param arguments The given method call arguments.
   */
  T visitMethodCall(MethodReference handle, List<? extends Expression> arguments, int depth);

  /**
   * Visit an {@link InstructionExpression}.
   * @param instruction Instruction that performed something noteworthy.
   */
  T visitInsn(AbstractInsnNode instruction, int depth);

  /**
   * Visit an {@link InstanceOfProvenance}.
   * @param expression The tested value.
   * @param name The internal name of the type tested against.
   */
  T visitInstanceOf(Expression expression, String name, int depth);

  /**
   * Visit an {@link ExpressionList}.
   * @param expressions List of expressions.
   */
  T visitList(List<? extends Expression> expressions, int depth);
}
