/*
 * Represents a method invocation as the target method handle plus the argument expressions.
 * Equality needs the same handle and equal arguments in the same order. Printing gives a compact
 * call form that uses only the simple class name.
 */
package com.zalviren.cover.expr;

import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Represents the result of invoking a method.
 */
public class MethodCallExpression implements Expression {
  /**
   * Method (<code>static</code> or not).
   */
  public final MethodReference handle;

  /**
   * The given method call arguments.
   */
  public final List<? extends Expression> arguments;

  /**
   * Method call.
   * @param handle Method (<code>static</code> or not).
   * @param arguments The given method call arguments.
   */
  public MethodCallExpression(MethodReference handle, List<? extends Expression> arguments) {
    this.handle = Objects.requireNonNull(handle);
    // Read-only view over the caller's list, not a copy. A null list fails immediately.
    this.arguments = Collections.unmodifiableList(arguments);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MethodCallExpression)) {
      return false;
    }
    final MethodCallExpression that = (MethodCallExpression) o;
    // Both the handle and the ordered argument list must be equal. Equal arguments under a
    // different handle do not match.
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
    // Prints only the simple class name and the method name, without the descriptor. Overloads of
    // one method therefore print identically even though equals tells them apart. For example,
    // Foo.bar with no arguments prints "Foo.bar()".
    if (arguments.isEmpty()) {
      return String.format(
        "%s.%s()",
        handle.getClassNameAsClassName().getSimpleClassName(),
        handle.methodName);
    }
    // Arguments are joined with ", " after each one's own toString. A ValueExpression 1 and a
    // string argument x give "Foo.bar(1, \"x\")".
    return String.format(
      "%s.%s(%s)",
      handle.getClassNameAsClassName().getSimpleClassName(),
      handle.methodName,
      arguments.stream()
        .map(Object::toString)
        .collect(Collectors.joining(", ")));
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // Passes the handle and the read-only argument view, leaving recursion into the arguments to
    // the visitor.
    return visitor.visitMethodCall(handle, arguments, depth);
  }
}
