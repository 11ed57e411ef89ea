/*
 * Pairs expressions with the generators for their values and passes the pairs to the visitor's
 * visitRecord.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.Pairs;
import com.zalviren.cover.expr.Expression;
import com.zalviren.fuzztest.core.visit.Visitor;

import java.util.ArrayList;
import java.util.List;

public final class RecordGenerator implements Generator {

    private final List<Pair<Expression, Generator>> fields = new ArrayList<>();

    public RecordGenerator(List<Expression> expressions, List<Generator> generators) {
        // Pairs whose generator is null are dropped, so expressions [a, b, c] with generators [g1,
        // null, g3] keep only (a, g1) and (c, g3).
        Pairs.zip(expressions, generators).stream().filter(pair -> pair.second != null)
                .forEach(fields::add);
    }

    @Override
    public final Object generate(Visitor visitor, Visitor.Context context) {
        return ((GeneratorVisitor) visitor).visitRecord(fields, context);
    }

    @Override
    public final String toString() {
        return fields.toString();
    }
}
