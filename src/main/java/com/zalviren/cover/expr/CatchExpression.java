/*
 * Wraps the ASM label node that marks an exception handler's catch block so it can sit in an
 * expression tree. Equality, hashing, printing and visitor dispatch all go through that one label.
 */
package com.zalviren.cover.expr;

import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;

import java.util.Objects;

/**
 * Exception handlers reference their catch blocks by {@link LabelNode label}.
 */
public final class CatchExpression implements Expression {
  private LabelNode label;

  /**
   * Reference an exception handler.
   *
   * @param label Exception handler.
   */
  public CatchExpression(LabelNode label) {
    this.label = Objects.requireNonNull(label);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CatchExpression)) {
      return false;
    }
    final CatchExpression that = (CatchExpression) o;
    // Equality is whatever LabelNode.equals says for the two wrapped labels. The constructor
    // rejects null, so no null check is needed here.
    return this.label.equals(that.label);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(label);
  }

  @Override
  public final String toString() {
    return new StringBuilder()
      .append("catch:")
      .append(label)
      .toString();
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // Dispatches to the visitor's generic label callback and passes depth through unchanged.
    return visitor.visitLabel(label, depth);
  }
}
