/*
 * Rule for ObjectMapper.readValue overloads whose first parameter is a String. Matching is shared
 * through the public readValueMatcher predicate, extract picks the argument at index 1, and apply
 * turns a single known value for the method into a class-name constraint.
 */
package com.zalviren.rules.builtin;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class JacksonReadValueRule implements Rule {

    public static final Predicate<MethodReference> readValueMatcher = (method) -> {
        if (method.className.equals("com.fasterxml.jackson.databind.ObjectMapper")
                && method.getMethodName().equals("readValue")
                && method.getDescriptor().startsWith("(Ljava/lang/String;")) {
            return true;
        }
        return false;
    };

    @Override
    public final boolean matches(MethodReference method) {
        return readValueMatcher.test(method);
    }

    @Override
    public final Expression extract(List<? extends Expression> arguments) {
        // The list must hold at least two entries, otherwise get throws IndexOutOfBoundsException.
        return arguments.get(1);
    }

    @Override
    public final void apply(CompositeConstraint constraints,
                      MethodReference method,
                      List<? extends Expression> arguments,
                      Map<MethodReference, Set<String>> valuesByMethod) {

        // This check runs only when assertions are enabled; without them a non-readValue method
        // reaches the lookup below.
        assert method.getMethodName().equals("readValue")
                : String.format("Expected readValue method but got %s", method.getMethodName());

        Set<String> values = valuesByMethod.get(method);
        // A value is used only when exactly one is known for this method; a missing set, several
        // values or a single null element add nothing.
        if (values != null && values.size() == 1) {
            String value = values.iterator().next();
            if (value != null) {
                constraints.addClassName(value);
            }
        }
    }
}
