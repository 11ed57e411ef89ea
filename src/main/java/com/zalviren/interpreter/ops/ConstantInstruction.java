/*
 * Models instructions that push one value without popping operands: constants, static field reads
 * and object allocation. Each enum constant supplies provenances, which wraps the pushed value's
 * origin expression in a ProvenanceValue. effects is shared by all of them and reports nothing.
 * OpcodeRegistry dispatches to these constants by the opcodes each one lists.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.cover.expr.InstructionExpression;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.interpreter.ops.ProvenanceHandlers.NullaryProvenanceHandler;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IntInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;

import java.util.Collections;
import java.util.Set;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

/** Instructions that push a value onto the stack without consuming any operands.
 */
public enum ConstantInstruction implements OpcodeHandler, NullaryProvenanceHandler {
    NULL(ACONST_NULL) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(false, new ValueExpression(null));
        }
    },
    /**
     * The ICONST opcodes are consecutive, so subtracting ICONST_0 gives the pushed value:
     * ICONST_M1 yields -1 and ICONST_5 yields 5.
     */
    ICONST(ICONST_M1, ICONST_0, ICONST_1, ICONST_2, ICONST_3, ICONST_4, ICONST_5) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(false, new ValueExpression(instruction.getOpcode() - ICONST_0));
        }
    },
    /**
     * LCONST and DCONST build a long or double and pass true as the first argument, while the int,
     * float, reference and null cases pass false.
     */
    LCONST(LCONST_0, LCONST_1) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(true, new ValueExpression((long)(instruction.getOpcode() - LCONST_0)));
        }
    },
    /**
     * FCONST_0 through FCONST_2 are consecutive as well, giving 0.0f, 1.0f and 2.0f.
     */
    FCONST(FCONST_0, FCONST_1, FCONST_2) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(false, new ValueExpression((float)(instruction.getOpcode() - FCONST_0)));
        }
    },
    DCONST(DCONST_0, DCONST_1) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(true, new ValueExpression((double)(instruction.getOpcode() - DCONST_0)));
        }
    },
    /**
     * The pushed value is the immediate operand stored on the IntInsnNode, as an int.
     */
    PUSH(BIPUSH, SIPUSH) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(
                    false,
                    new ValueExpression(((IntInsnNode)instruction).operand));
        }
    },
    LDC(Opcodes.LDC) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            // The pool constant can be of several kinds, and the flag is true only when it is a
            // Long or a Double, matching the LCONST and DCONST cases.
            final Object constant = ((LdcInsnNode)instruction).cst;
            return new ProvenanceValue(constant instanceof Long ||
                    constant instanceof Double, new ValueExpression(constant));
        }
    },
    /**
     * JSR is given no traceable origin, so its pushed value is a PrunedExpression.
     */
    UNSUPPORTED(JSR) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            return new ProvenanceValue(false, PrunedExpression.INSTANCE);
        }
    },
    GET_STATIC(GETSTATIC) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            final FieldInsnNode fIn = (FieldInsnNode) instruction;
            final FieldReference
                    field = new FieldReference(
                    ClassName.of(fIn.owner), fIn.name);
            // Unlike the other cases, this ProvenanceValue is built from the field's descriptor
            // type, and the FieldAccess has a null receiver because a static field has no owning
            // instance.
            final Type type = Type.getType(fIn.desc);
            return new ProvenanceValue(type, new FieldAccess(null, field));
        }
    },
    NEW(Opcodes.NEW) {
        @Override
        public final ProvenanceValue provenances(AbstractInsnNode instruction) {
            // The expression is the NEW instruction itself, so the allocation site identifies the
            // new object.
            return new ProvenanceValue(false, new InstructionExpression(instruction));
        }
    };

    /**
     * Opcodes this constant handles, read through getOpcodes when the registry is filled.
     */
    public final int[] opcodes;

    ConstantInstruction(final int... opcodes) {
        this.opcodes = opcodes;
    }

    @Override
    public int[] getOpcodes() {
        return this.opcodes;
    }

    @Override
    public final Set<Visitable> effects(AbstractInsnNode instruction, final Frame<ProvenanceValue> stackFrame,
                                        final ComplexityTracker tracker) {
        // No effects for these instructions
        return Collections.emptySet();
    }
}
