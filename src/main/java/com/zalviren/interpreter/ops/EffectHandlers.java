package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Some base {@link OpcodeHandler} interfaces that can be useful for keeping opcode implementations
 * as small as possible. Use of these is not required.
 */
public interface EffectHandlers {
    /** The base effect handler interface. This is required in order to include implementations that
     * do not require effect information in the type hierarchy.
     */
    interface EffectHandler {
        /** Pulls an appropriate number of elements off the stack depending on the opcode that caused
         * the frame to be created, and then defers to any of the other interfaces for specific behaviour
         * regarding the calculation.
         * @param instruction The instruction causing the effects.
         * @param stackFrame The stack frame containing the instruction operands.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The list of all side-effects that this instruction requires.
         */
        Set<Visitable> effects(AbstractInsnNode instruction,
                               Frame<ProvenanceValue> stackFrame,
                               ComplexityTracker tracker);
    }

    /** A form of effect handler that doesn't need to check the operand stack.
     */
    interface NullaryEffectHandler extends EffectHandler {
        /** Returns the effects that do not depend on any stack elements.
         * @return The effects that do not depend on any stack elements.
         */
        Set<Visitable> getEffects();

        default Set<Visitable> effects(final AbstractInsnNode instruction,
                                               final Frame<ProvenanceValue> stackFrame,
                                               final ComplexityTracker tracker) {
            return getEffects();
        }
    }
    /** A form of effect handler that requires a single element from the frame (and doesn't need
     * to do any type checking or size checks.)
     */
    interface UnaryEffectHandler extends EffectHandler {
        /** Returns the effects that requires the top of the stack operand.
         * @param instruction The instruction being handled.
         * @param value The value.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The observable effects.
         */
        Set<Visitable> effects(AbstractInsnNode instruction,
                               ProvenanceValue value,
                               ComplexityTracker tracker);

        default Set<Visitable> effects(final AbstractInsnNode instruction,
                               final Frame<ProvenanceValue> stackFrame,
                               final ComplexityTracker tracker) {
            if (stackFrame.getStackSize() <= 0) {
                return Collections.emptySet();
            }
            return effects(instruction, stackFrame.pop(), tracker);
        }
    }

    /** A form of effect handler that requires two elements from the frame (and doesn't need
     * to do any type checking or size checks.)
     */
    interface BinaryEffectHandler extends EffectHandler {
        /** Returns the effects that requires the top two operand stack elements.
         * @param instruction The instruction being handled.
         * @param x The lower element.
         * @param y The higher element.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The observable effects.
         */
        Set<Visitable> effects(AbstractInsnNode instruction,
                                               ProvenanceValue x,
                                               ProvenanceValue y,
                                               ComplexityTracker tracker);

        default Set<Visitable> effects(final AbstractInsnNode instruction,
                                               final Frame<ProvenanceValue> stackFrame,
                                               final ComplexityTracker tracker) {
            if (stackFrame.getStackSize() < 2) {
                return Collections.emptySet();
            }
            final ProvenanceValue y = stackFrame.pop();
            final ProvenanceValue x = stackFrame.pop();
            return effects(instruction, x, y, tracker);
        }
    }

    /** A form of effect handler that requires three elements from the frame (and doesn't need
     * to do any type checking or size checks.)
     */
    interface TernaryEffectHandler extends EffectHandler {
        /** Returns the effects that requires the top three operand stack elements.
         *
         * @param instruction The instruction being handled.
         * @param x   The lowest element.
         * @param y   The middle element.
         * @param z   The top element.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The observable effects.
         */
        Set<Visitable> effects(AbstractInsnNode instruction,
                               ProvenanceValue x,
                               ProvenanceValue y,
                               ProvenanceValue z,
                               ComplexityTracker tracker);

        default Set<Visitable> effects(final AbstractInsnNode instruction,
                               final Frame<ProvenanceValue> stackFrame,
                               final ComplexityTracker tracker) {
            if (stackFrame.getStackSize() < 3) {
                return Collections.emptySet();
            }
            final ProvenanceValue z = stackFrame.pop();
            final ProvenanceValue y = stackFrame.pop();
            final ProvenanceValue x = stackFrame.pop();
            return effects(instruction, x, y, z, tracker);
        }
    }

    /** A form of effect handler that requires a variable number of elements from the frame (and
     * doesn't need to do any type checking or size checks.)
     */
    interface VarArgsEffectHandler extends EffectHandler {
        /** Returns the effects that requires the appropriate number of operand stack elements, where
         * the number is inferred from the instruction.
         *
         * @param instruction The instruction being handled.
         * @param operands   The operands from the stack.
         * @param tracker Is called for any event that is considered to increase complexity to track.
         * @return The observable effects.
         */
        Set<Visitable> effects(AbstractInsnNode instruction,
                               List<? extends ProvenanceValue> operands,
                               ComplexityTracker tracker);

        int numberOfArguments(AbstractInsnNode instruction);

        default Set<Visitable> effects(final AbstractInsnNode instruction,
                                       final Frame<ProvenanceValue> stackFrame,
                                       final ComplexityTracker tracker) {
            final List<ProvenanceValue> operands = new ArrayList<>();
            int numberOfArguments = numberOfArguments(instruction);
            if (stackFrame.getStackSize() < numberOfArguments) {
                return Collections.emptySet();
            }


            for(int i = 0; i < numberOfArguments; ++i)
            {
                operands.add(stackFrame.pop());
            }
            // Restore to left-to-right in the input order.
            Collections.reverse(operands);
            return effects(instruction, operands, tracker);
        }
    }
}
