/*
 * Checks the dataflow analysis on methods of the Flow input class: which constants a return value
 * can come from, which effects are recorded, and the slot size of a long comparison. Most tests go
 * through analyze, which resolves a Flow method by name and analyzes it with a fresh cache. The
 * last test drives ProvenanceInterpreter directly over a hand-built method.
 */
package com.zalviren.dataflow;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.cover.expr.Argument;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.dataflow.input.Flow;
import com.zalviren.expression.visitor.BinaryOperation;
import com.zalviren.expression.visitor.MethodCall;
import com.zalviren.interpreter.ops.Comparison;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.testing.Classes;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FlowAnalysisTest {

    static AnalysisResult analyze(final String name) {
        final MethodReference method = MethodReference.of(Flow.class.getName(), name, Classes.method(Flow.class, name).desc);
        // A new AnalysisCache on each call means no result is shared between tests. orElseThrow
        // fails the test if no analysis result comes back.
        return new AnalysisCache(Classes.SOURCE).getOrAnalyze(method, new ComplexityTracker(100_000), m -> true).orElseThrow();
    }

    @Test
    void returnProvenanceAndEffectsOfAMethod() {
        final AnalysisResult f = analyze("f");
        assertEquals(Set.of(new ValueExpression(1), new ValueExpression(0)), f.returnValue.provenances);
        // The ternary compiles to a branch taken when x <= 5, so the recorded effect is
        // Argument(0) LE 5, the reverse of the source condition.
        assertEquals(Set.of(new BinaryOperation(new Argument(0), new ValueExpression(5), Comparison.LE)), f.effects);
        final MethodReference isEmpty = MethodReference.of("java.lang.String", "isEmpty", "()Z");
        // empty is an instance method, so this takes slot 0 and s is the call's Argument(1).
        assertTrue(analyze("empty").effects.contains(new MethodCall(isEmpty, false, List.of(new Argument(1)))));
    }

    @Test
    void narrowedConstantsFoldThroughLaterOperations() {
        // x is 200, and (byte) 200 is -56; negating that gives the int 56. (byte)(char) 200 is
        // also -56, which the expected set keeps as a byte constant.
        assertEquals(Set.of(new ValueExpression(56), new ValueExpression((byte) -56)), analyze("narrow").returnValue.provenances);
    }

    @Test
    void longComparisonResultTakesOneSlot() throws Exception {
        // static int c(long a, long b) { int r = lcmp(a, b); return r; } -- javac always branches on lcmp, other compilers store it
        final MethodNode c = new MethodNode(ACC_STATIC, "c", "(JJ)I", null, null);
        c.visitVarInsn(LLOAD, 0);
        c.visitVarInsn(LLOAD, 2);
        c.visitInsn(LCMP);
        c.visitVarInsn(ISTORE, 4);
        c.visitVarInsn(ILOAD, 4);
        c.visitInsn(IRETURN);
        c.visitMaxs(4, 5);
        final ProvenanceInterpreter interpreter = new ProvenanceInterpreter(c, new ComplexityTracker(100));
        new Analyzer<>(interpreter).analyze("Owner", c);
        // LCMP pushes an int, so the returned value takes one slot, not the two of its long
        // operands.
        assertEquals(1, interpreter.getReturnValue().getSize());
    }
}
