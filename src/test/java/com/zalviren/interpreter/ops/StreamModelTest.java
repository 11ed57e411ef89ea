/*
 * Runs the dataflow analysis on methods of the Flow input class and checks how stream calls appear
 * in each result's return value and effects. The expected strings show each stream pipeline
 * modelled on a single element of the source collection.
 */
package com.zalviren.interpreter.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.dataflow.AnalysisCache;
import com.zalviren.dataflow.AnalysisResult;
import com.zalviren.dataflow.input.Flow;
import com.zalviren.testing.Classes;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The stream model, as the dataflow analysis reaches it from each stream call. */
class StreamModelTest {

    static AnalysisResult analyze(final String name) {
        // The descriptor comes from the first method of Flow with that name, so an overloaded name
        // would always resolve to its first declaration.
        final MethodReference method = MethodReference.of(Flow.class.getName(), name, Classes.method(Flow.class, name).desc);
        // A fresh cache is used for each call, with a budget of 100000 and a filter that accepts
        // every method; an empty result fails the test through orElseThrow.
        return new AnalysisCache(Classes.SOURCE).getOrAnalyze(method, new ComplexityTracker(100_000), m -> true).orElseThrow();
    }

    @Test
    void streamPipelinesAreModelledOnTheirFirstElement() {
        final AnalysisResult any = analyze("any");
        assertEquals(Set.of(new ValueExpression(true), new ValueExpression(false)), any.returnValue.provenances);
        // The only effect is the lambda applied to element 0 of the list argument.
        assertEquals("[Flow.lambda$any$0(List.get(arg#1, 0))]", any.effects.toString());

        final AnalysisResult first = analyze("first");
        final String element = "Iterator.next(Collection.iterator(arg#1))";
        // The two alternatives, joined by "|", are the empty case and Optional.of the second
        // lambda applied to the iterator's first element.
        assertEquals("Optional.empty()|Optional.of(Flow.lambda$first$2(" + element + "))", first.returnValue.toString());
        assertEquals("[Flow.lambda$first$1(" + element + "), Flow.lambda$first$2(" + element + ")]", first.effects.toString());
    }
}
