/*
 * Pairs the provenance of an analyzed method's return value, which may be null, with its effects;
 * the constructor demands a LinkedHashSet, so effects keep insertion order.
 */
package com.zalviren.dataflow;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.Visitable;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

public final class AnalysisResult {
    @Nullable
    public final ProvenanceValue returnValue;
    public final Set<Visitable> effects;

    public AnalysisResult(@Nullable final ProvenanceValue returnValue, final LinkedHashSet effects) {
        this.returnValue = returnValue;
        this.effects = effects;
    }
}
