/*
 * Rule for String.isEmpty calls: it matches that method, picks the first argument as the
 * expression of interest, and on apply adds the empty string literal as a constant, ignoring the
 * remaining inputs.
 */
package com.zalviren.rules.builtin;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EmptyStringRule implements Rule {

    @Override
    public final boolean matches(MethodReference method) {
        // Both checks must hold: the class must be java.lang.String and the signature must end
        // with the no-argument, boolean-returning isEmpty descriptor.
        if (method.getClassName().equals(String.class.getName())
                && method.getQualifiedSignature().endsWith(".isEmpty:()Z")) {
            return true;
        }
        return false;
    }

    @Override
    public final Expression extract(List<? extends Expression> arguments) {
        return arguments.get(0);
    }

    @Override
    public final void apply(CompositeConstraint constraints,
                      MethodReference method,
                      List<? extends Expression> arguments,
                      Map<MethodReference, Set<String>> valuesByMethod) {
        constraints.addConstant("");
    }
}
