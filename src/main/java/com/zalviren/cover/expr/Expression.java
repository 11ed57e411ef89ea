package com.zalviren.cover.expr;

/**
 * {@link Expression Expressions} represent the operations (<em>e.g.</em>
 * literal values, method calls, field reads) that produce a value.
 */
public interface Expression {
  /**
   * Implements the visitor pattern for {@link Expression Expressions}.
   */
  <T> T accept(ExpressionVisitor<T> visitor, int depth);
}
