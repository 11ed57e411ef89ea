/*
 * Models the single-operand conditional jumps, each compared against zero or against null, as
 * comparison kinds. OpcodeRegistry looks up a constant by its opcodes. effects then turns each
 * recorded provenance of the operand into a BinaryOperation against the implicit constant, while
 * provenances leaves nothing on the stack. flip gives the comparison that holds when the two
 * operands trade places.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.BinaryOperation;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.LinkedHashSet;
import java.util.Set;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

/** Any conditional that has a single operand (for example, the IF_* series), compared against
 * zero or null.
 */
public enum ComparisonInstruction implements Negatable, ConditionalHandler {
    /**
     * EQ and NE each cover both an integer test and a reference test, so the instruction's opcode,
     * not the enum constant, decides whether the right side is zero or null.
     */
    EQ(IFEQ, IFNULL),
    NE(IFNE, IFNONNULL),
    LT(IFLT),
    LE(IFLE),
    GT(IFGT),
    GE(IFGE);

    public final int[] opcodes;

    ComparisonInstruction(final int... opcodes) {
        this.opcodes = opcodes;
    }

    @Override
    public final Set<Visitable> effects(final AbstractInsnNode instruction,
                                        final ProvenanceValue x,
                                        final ComplexityTracker tracker) {

        final Integer compareTo;
        // For example, IFNONNULL maps to NE with a null right side, while IFGT maps to GT against
        // 0.
        switch (instruction.getOpcode()) {
            case IFNULL:
            case IFNONNULL:
                compareTo = null;
                break;
            default:
                compareTo = 0;
        }
        final Set<Visitable> effects = new LinkedHashSet<>();
        final ValueExpression rhs = new ValueExpression(compareTo);
        // One BinaryOperation is built per operand provenance, all sharing the same right side, so
        // an operand with no provenances yields an empty set.
        x.provenances.forEach(
            lhs -> effects.add(new BinaryOperation(lhs, rhs, this)));
        return effects;
    }

    @Override
    public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                             final ProvenanceValue x,
                                             final ComplexityTracker tracker) {
        // Conditional jumps push no value.
        return null;
    }

    @Override
    public final int[] getOpcodes() {
        return opcodes;
    }

    @Override
    public final Negatable flip() {
        // Swaps the operand order rather than negating the comparison.
        switch (this) {
        case EQ:
            return EQ;
        case NE:
            return NE;
        case LT:
            return GT;
        case LE:
            return GE;
        case GT:
            return LT;
        case GE:
            return LE;
        }
        // Every enum constant is handled above, so this is reached only if a constant is added
        // without a matching case.
        throw new IllegalArgumentException(name());
    }
}
