/*
 * Models findFirst and findAny on a Stream identically. The result always contains an
 * Optional.empty() call, plus an Optional.of call on the first element of each receiver stream
 * provenance. A call with no usable stream provenance yields the single PrunedExpression, and no
 * side effects are reported.
 */
package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ExpressionList;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.adt.OptionalUtils;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class StreamFindHandler implements StreamHandler {

    @Override
    public final boolean matches(MethodReference method) {
        return method.className.equals(Stream.class.getName()) &&
                (method.methodName.equals("findFirst") || method.methodName.equals("findAny"));
    }

    @Override
    public final ProvenanceValue evaluate(List<? extends ProvenanceValue> values) {
        // Only the receiver is expected, so any extra entry is rejected before evaluation.
        if (values.size() != 1) {
            throw new IllegalArgumentException(
                    "Method findFirst and findAny take no argument but " + values.size() + " provided");
        }

        List<ExpressionList> streams = StreamArguments.streamProvenances(values);
        if (streams.isEmpty()) {
            return new ProvenanceValue(false, new Expression[] {PrunedExpression.INSTANCE});
        } else {
            // Insertion order keeps Optional.empty() first, ahead of the Optional.of entries.
            LinkedHashSet<Expression> result = new LinkedHashSet<>();
            // The empty case is added even when every stream has elements, so the result always
            // covers an absent value.
            result.add(new MethodCallExpression(
                    MethodReference.forMethod(Optional.class, "empty", new Class[0]), Collections.emptyList()));
            // findAny is taken as the first element too; e.g. streams [a, b] and [c] give
            // Optional.empty(), Optional.of(a) and Optional.of(c).
            streams.stream()
                    .flatMap(stream -> OptionalUtils.stream(stream.elements.stream().findFirst()))
                    .map(StreamFindHandler::wrapOptionalOf)
                    .forEach(result::add);
            return new ProvenanceValue(false, result);
        }
    }

    /**
     * Builds the call Optional.of(Object) applied to the single given expression.
     */
    private static MethodCallExpression wrapOptionalOf(Expression expr) {
        return new MethodCallExpression(
                MethodReference.forMethod(Optional.class, "of", new Class[] {Object.class}),
                Collections.singletonList(expr));
    }

    @Override
    public final Set<Visitable> effects(List<? extends ProvenanceValue> values) {
        return Collections.emptySet();
    }
}
