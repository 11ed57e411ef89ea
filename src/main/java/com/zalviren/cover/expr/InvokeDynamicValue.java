/*
 * Holds the value an invokedynamic instruction yields as an expression made of the instruction and
 * its argument expressions; equality, hashing and visiting all use just these two fields.
 */
package com.zalviren.cover.expr;

import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents the result of an invokedynamic instruction other than a lambda creation.
 */
public final class InvokeDynamicValue implements Expression {
  /**
   * Instruction executed.
   */
  private final InvokeDynamicInsnNode node;

  /**
   * Arguments.
   */
  private final List<? extends Expression> arguments;

  /**
   * Invokedynamic result.
   * @param node Instruction executed.
   * @param arguments Arguments.
   */
  public InvokeDynamicValue(final InvokeDynamicInsnNode node, final List<? extends Expression> arguments) {
    this.node = Objects.requireNonNull(node);
    // Wraps the caller's list as a read-only view rather than a copy, so later changes to that
    // list still show through; a null list fails here.
    this.arguments = Collections.unmodifiableList(arguments);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InvokeDynamicValue)) {
      return false;
    }
    final InvokeDynamicValue that = (InvokeDynamicValue) o;
    // Arguments must match element by element in the same order.
    return this.node.equals(that.node) && this.arguments.equals(that.arguments);
  }

  @Override
  public final int hashCode() {
    // Hashes exactly the fields equals compares, so equal values share a hash.
    return Objects.hash(node, arguments);
  }

  @Override
  public final String toString() {
    // Lists print in brackets, e.g. two arguments give "... with [a, b]".
    return String.format("INVOKEDYNAMIC %s%s with %s", node.name, node.desc, arguments);
  }

  @Override
  public final <T> T accept(final ExpressionVisitor<T> visitor, final int depth) {
    // Hands over the parts rather than this value, with depth passed through unchanged.
    return visitor.visitInvokeDynamic(node, arguments, depth);
  }
}
