/*
 * Rule that recognises Jackson ObjectMapper serialisation calls by signature prefix. When applied,
 * it adds the class names the class index reports for the Jackson annotation marker to the
 * constraint set, leaving out names in Jackson's own packages.
 */
package com.zalviren.rules.builtin;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.engine.ClassIndex;
import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class JacksonWriteValueRule implements Rule {

    /**
     * Prefix match, so writeValueAsString, writeValueAsBytes and every overload of them are
     * accepted.
     */
    public static final Predicate<MethodReference> writeValueMatcher =
            (method) -> method.getQualifiedSignature()
                    .startsWith("com.fasterxml.jackson.databind.ObjectMapper.writeValueAs");

    private final ClassIndex context;

    public JacksonWriteValueRule(ClassIndex context) {
        this.context = context;
    }

    @Override
    public final boolean matches(MethodReference method) {
        return writeValueMatcher.test(method);
    }

    @Override
    public final Expression extract(List<? extends Expression> arguments) {
        // Takes the second entry, so the list needs at least two elements or get throws
        // IndexOutOfBoundsException.
        return arguments.get(1);
    }

    @Override
    public final void apply(CompositeConstraint constraints,
                      MethodReference method,
                      List<? extends Expression> arguments,
                      Map<MethodReference, Set<String>> valuesByMethod) {
        // Only the constraints are changed; method, arguments and valuesByMethod are not read.
        context.getClassNamesWithAnnotation("com.fasterxml.jackson.annotation.JacksonAnnotation").stream()
                .filter(annotation -> !annotation.startsWith("com.fasterxml.jackson"))
                .forEach(constraints::addTypeName);
    }
}
