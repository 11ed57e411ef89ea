/*
 * Pairs a method reference with the expressions passed to it, for use as a value in maps or sets.
 * The arguments are either supplied directly or generated as numbered Argument placeholders, one
 * per descriptor parameter plus one for the receiver when the call is not static. Rendering goes
 * through MethodCallExpression.
 */
package com.zalviren.a.a.c.state;

import com.zalviren.cover.expr.Argument;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class Invocation {
  public final MethodReference method;
  public final List<? extends Expression> arguments;


  private Invocation(MethodReference method, int arity) {
    this.method = method;
    this.arguments = IntStream.range(0, arity).mapToObj(Argument::new).collect(Collectors.toList());
  }

  public Invocation(MethodReference method, boolean isStatic) {
    // For example, descriptor (ILjava/lang/String;)V on an instance method gives 2 + 1 = 3
    // placeholders, Argument 0 through 2.
    this(method, Type.getMethodType(method.descriptor).getArgumentTypes().length + (isStatic ? 0 : 1));
  }

  /**
   * The list is stored as passed, so later changes to it alter equality and hashing.
   */
  public Invocation(MethodReference method, List<? extends Expression> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  public final MethodCallExpression toInvocation() {
    return new MethodCallExpression(method, arguments);
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Invocation)) return false;

    Invocation that = (Invocation) other;
    // Matches hashCode, which hashes the same two fields.
    return this.method.equals(that.method) && this.arguments.equals(that.arguments);
  }

  @Override
  public final String toString() {
    return toInvocation().toString();
  }

  @Override
  public final int hashCode() {
    return Objects.hash(method, arguments);
  }
}
