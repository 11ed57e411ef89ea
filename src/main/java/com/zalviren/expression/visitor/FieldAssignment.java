/*
 * Node for writing a value into a field, optionally through a target expression; field and value
 * must be non-null while target may be null. equals, hashCode and toString each handle the null
 * target, and accept passes it to visitFieldAssignment unchanged.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.expr.Expression;

import java.util.Objects;

import javax.annotation.Nullable;

public class FieldAssignment implements Visitable {

    @Nullable
    private Expression target;
    private FieldReference field;
    private Expression value;

    public FieldAssignment(@Nullable Expression target, FieldReference field, Expression value) {
        this.target = target;
        this.field = Objects.requireNonNull(field);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldAssignment)) {
            return false;
        }

        FieldAssignment other = (FieldAssignment)o;
        // Objects.equals lets two null targets match, while a null target never equals a non-null
        // one.
        if (Objects.equals(this.target, other.target) &&
                this.field.equals(other.field) &&
                this.value.equals(other.value)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.target, this.field, this.value);
    }

    @Override
    public String toString() {

        // Without a target only the field is printed, as f <- v; with target t the form becomes
        // (t).f <- v.
        if (this.target == null) {
            return String.format("%s <- %s", this.field, this.value);
        }
        else {
            return String.format("(%s).%s <- %s", this.target, this.field, this.value);
        }
    }

    @Override
    public final <T> T accept(Visitor<T> visitor) {
        return visitor.visitFieldAssignment(target, field, value);
    }
}
