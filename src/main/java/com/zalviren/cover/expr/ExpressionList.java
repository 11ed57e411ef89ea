/*
 * Groups several expressions into one node that a visitor receives as a whole list. Equality,
 * hashing and printing all follow the element list in order.
 */
package com.zalviren.cover.expr;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Represents the accumulation of many {@link Expression expressions}.
 */
public final class ExpressionList implements Expression {
  /**
   * Public and stored as given. A caller that later mutates the list changes this expression's
   * equality, hash and printed form.
   */
  public final List<? extends Expression> elements;

  /**
   * Sequence of elements.
   *
   * @param elements Arbitrary list of elements.
   */
  public ExpressionList(List<? extends Expression> elements) {
    // No null check and no unmodifiable wrapper, unlike the call and lambda expressions. A null
    // list only fails later, in accept, toString, equals or hashCode.
    this.elements = elements;
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    return visitor.visitList(elements, depth);
  }

  @Override
  public final String toString() {
    // Elements [a, b] print as "[>> a, b ... ]", and an empty list prints as "[>>  ... ]". Null
    // elements print as "null".
    return elements.stream()
      .map(Objects::toString)
      .collect(Collectors.joining(", ", "[>> ", " ... ]"));
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Since the class is final, comparing exact classes gives the same result as an instanceof
    // check.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    final ExpressionList that = (ExpressionList) other;
    return elements.equals(that.elements);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(elements);
  }
}
