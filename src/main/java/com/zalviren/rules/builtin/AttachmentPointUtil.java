/*
 * Static helpers that first check that an expression pair is an argument paired with an Integer
 * constant, then use that integer to pick one constraint from a composite constraint's array
 * provenance. Callers are expected to run the check before the lookup.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.ArrayProvenance;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Argument;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;

public class AttachmentPointUtil {

    /**
     * True only when argument is an Argument and constant is a ValueExpression holding an Integer;
     * a null value fails the instanceof test.
     */
    public static boolean isIntegerConstantIndex(Expression argument, Expression constant) {
        return argument instanceof Argument
                && constant instanceof ValueExpression
                && ((ValueExpression)constant).value instanceof Integer;
    }


    public static CompositeConstraint getAttachmentPoint(CompositeConstraint constraints,
            Expression index) {
        ArrayProvenance provenance = constraints.forArrayProvenance();
        // The cast throws ClassCastException if index is not a ValueExpression.
        Object value = ((ValueExpression) index).value;
        assert value != null : "Inputs to getAttachmentPoint should satisfy the isApplicable method";
        // For example, an index holding 2 returns provenance.constraintAt(2).
        return provenance.constraintAt(((Integer) value).intValue());
    }
}
