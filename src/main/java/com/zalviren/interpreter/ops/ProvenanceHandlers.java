package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

/** Handlers that compute the provenance of the value an instruction pushes, grouped by the number
 * of stack operands the instruction consumes.
 */
public interface ProvenanceHandlers {
    /**
     * Provenance for instructions that consume no stack operands.
     */
    interface NullaryProvenanceHandler {
        /**
         * Return the provenance for a given instruction that has no inputs on the stack.
         * @param instruction The instruction to handle.
         * @return The appropriate provenance.
         */
        ProvenanceValue provenances(AbstractInsnNode instruction);
    }
    interface UnaryProvenanceHandler {
        /**
         * Return the provenance for a given instruction that has one input on the stack.
         * @param instruction The instruction that the provenance was inferred from
         * @param x The operand.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The updated provenance information.
         */
        ProvenanceValue provenances(AbstractInsnNode instruction,
                                    ProvenanceValue x,
                                    ComplexityTracker tracker);
    }

    interface BinaryProvenanceHandler {
        /**
         * Return the provenance for a given instruction that has two inputs on the stack.
         * @param instruction The instruction that the provenance was inferred from
         * @param x The lower operand.
         * @param y The higher operand.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The updated provenance information.
         */
        ProvenanceValue provenances(final AbstractInsnNode instruction,
                final ProvenanceValue x,
                final ProvenanceValue y,
                final ComplexityTracker tracker);
    }
}
