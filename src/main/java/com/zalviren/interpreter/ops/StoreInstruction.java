/*
 * Models array store instructions, which pop an array, an index and a value. effects expands the
 * three operands' provenances into ArrayAssignment records, and provenances leaves no result.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.ArrayAssignment;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.expr.Expression;
import com.zalviren.interpreter.ops.EffectHandlers.TernaryEffectHandler;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.LinkedHashSet;
import java.util.Set;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

/** Handling of instructions that write into potentially shared mutable state.
 */
public enum StoreInstruction implements OpcodeHandler,
                                        TernaryEffectHandler {
    /**
     * One constant covers all eight typed array stores, since the modelled effect does not depend
     * on the element type.
     */
    ASTORE(IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE) {
    };

    public final int[] opcodes;

    StoreInstruction(int ... opcodes) {
        this.opcodes = opcodes;
    }

    @Override
    public int[] getOpcodes() {
        return opcodes;
    }

    public ProvenanceValue provenances(final AbstractInsnNode instruction,
                                       final ProvenanceValue target,
                                       final ProvenanceValue index,
                                       final ProvenanceValue storedValue,
                                       final ComplexityTracker tracker) {
        // Array stores push no value.
        return null;
    }


    public Set<Visitable> effects(final AbstractInsnNode statement,
                                  final ProvenanceValue target,
                                  final ProvenanceValue index,
                                  final ProvenanceValue storedValue,
                                  final ComplexityTracker tracker) {
        // The LinkedHashSet keeps first-seen order and holds one copy of equal assignments.
        final Set<Visitable> effects = new LinkedHashSet<>();
        // This takes the cross product of the three provenance sets. For example, 2 targets, 3
        // indices and 2 values give 12 combinations, each counted once on the tracker. An empty
        // set for any operand yields no effects.
        for (final Expression lvalue : target.provenances) {
            for (final Expression i : index.provenances) {
                for (final Expression rvalue : storedValue.provenances) {
                    tracker.increment();
                    effects.add(new ArrayAssignment(lvalue, i, rvalue));
                }
            }
        }
        return effects;
    }
}
