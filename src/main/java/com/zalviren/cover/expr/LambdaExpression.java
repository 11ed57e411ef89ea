/*
 * Models creating a lambda as the method that implements it plus the expressions captured at
 * creation time. Equality needs both to match. Printing shows the full owner, method name and
 * descriptor, followed by any bound arguments.
 */
package com.zalviren.cover.expr;

import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents the creation of a lambda.
 */
public class LambdaExpression implements Expression {
  /**
   * Lambda implementation.
   */
  public final MethodReference handle;

  /**
   * Bound lambda arguments.
   */
  public final List<? extends Expression> arguments;

  /**
   * Lambda creation.
   *
   * @param handle            Lambda implementation.
   * @param arguments         Bound lambda arguments
   */
  public LambdaExpression(MethodReference handle, List<? extends Expression> arguments) {
    this.handle = Objects.requireNonNull(handle);
    // Wraps the caller's list in a read-only view rather than copying it. The caller's own later
    // changes still show through, and a null list throws NullPointerException here.
    this.arguments = Collections.unmodifiableList(arguments);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LambdaExpression)) {
      return false;
    }
    final LambdaExpression that = (LambdaExpression) o;
    // Argument order matters because the comparison uses List.equals.
    if (this.handle.equals(that.handle) && this.arguments.equals(that.arguments)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(handle, arguments);
  }

  @Override
  public String toString() {
    // With owner C, method m, descriptor (I)V and no arguments, this prints "lambda:C.m(I)V". With
    // bound arguments x and y it appends " binding [x, y]".
    if (arguments.isEmpty()) {
      return String.format(
        "lambda:%s.%s%s",
        handle.className,
        handle.methodName,
        handle.descriptor);
    }
    return String.format(
      "lambda:%s.%s%s binding %s",
      handle.className,
      handle.methodName,
      handle.descriptor,
      arguments);
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // Hands over the handle and the read-only argument view, not this object.
    return visitor.visitLambda(handle, arguments, depth);
  }
}
