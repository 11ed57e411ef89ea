/*
 * Rule for a fixed set of boolean String predicates that take one string-like argument; extract
 * picks the element at index 0, and apply adds the element at index 1 as a constant when it is a
 * literal ValueExpression.
 */
package com.zalviren.rules.builtin;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StringMethodRule implements Rule {

    // Signature suffixes of the String predicates handled by this rule.
    private static ArrayList<String> stringMethodSuffixes = new ArrayList<>(Arrays.asList(
            ".contains:(Ljava/lang/CharSequence;)Z",
            ".endsWith:(Ljava/lang/String;)Z",
            ".contentEquals:(Ljava/lang/CharSequence;)Z",
            ".equalsIgnoreCase:(Ljava/lang/String;)Z",
            ".startsWith:(Ljava/lang/String;)Z"
    ));

    @Override
    public final boolean matches(MethodReference method) {
        // Non-String classes are rejected first, so the suffix scan runs only for String methods.
        if (!method.getClassName().equals(String.class.getName())) {
            return false;
        }
        // The descriptor in each suffix pins the overload: startsWith(String), with descriptor
        // (Ljava/lang/String;)Z, matches, while startsWith(String, int), whose descriptor is
        // (Ljava/lang/String;I)Z, does not.
        return stringMethodSuffixes.stream()
                .anyMatch(suffix -> method.getQualifiedSignature().endsWith(suffix));
    }

    @Override
    public final Expression extract(List<? extends Expression> arguments) {
        // The list must be non-empty here, and apply below also reads index 1, so it needs at
        // least two entries.
        return arguments.get(0);
    }

    @Override
    public final void apply(CompositeConstraint constraints,
                      MethodReference method,
                      List<? extends Expression> arguments,
                      Map<MethodReference, Set<String>> valuesByMethod) {

        // Only a constant second argument provides a value for the receiver.
        if (arguments.get(1) instanceof ValueExpression) {
            constraints.addConstant(((ValueExpression) arguments.get(1)).value);
        }
    }
}
