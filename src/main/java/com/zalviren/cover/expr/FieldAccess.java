package com.zalviren.cover.expr;

import com.zalviren.cover.commons.reflect.FieldReference;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Represents the result of reading a field.
 */
public class FieldAccess implements Expression {
  /**
   * Instance, if not <code>static</code>.
   */
  @Nullable
  public final Expression receiver;

  /**
   * Read field.
   */
  public final FieldReference field;

  /**
   * Read a field.
   *
   * @param receiver Owner instance.  Otherwise, is <code>null</code> if the
   *                 field is <code>static</code>.
   * @param field    Read field.
   */
  public FieldAccess(@Nullable Expression receiver, FieldReference field) {
    this.receiver = receiver;
    this.field = Objects.requireNonNull(field);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldAccess)) {
      return false;
    }
    final FieldAccess that = (FieldAccess) o;
    if (Objects.equals(this.receiver, that.receiver) && this.field.equals(that.field)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(receiver, field);
  }

  @Override
  public String toString() {
    if (receiver == null) {
      return String.format("%s.%s", field.getSimpleClassName(), field.getFieldName());
    }
    return String.format("(%s).%s", receiver, field.getFieldName());
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    return visitor.visitField(receiver, field, depth);
  }
}
