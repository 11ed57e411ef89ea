/*
 * A single shared marker stands for a left-out subexpression; the private constructor keeps
 * INSTANCE the only object, equals compares against it by identity, and hashCode stays constant.
 */
package com.zalviren.cover.expr;

/**
 * Represents a subtlety that has been purposefully pruned.
 */
public final class PrunedExpression implements Expression {
  public static final PrunedExpression INSTANCE = new PrunedExpression();

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    return visitor.visitPruned(depth);
  }

  private PrunedExpression() { }

  @Override
  public final int hashCode() {
    return 42;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == INSTANCE) {
      return true;
    }
    return false;
  }

  @Override
  public final String toString() {
    return "(pruned)";
  }
}
