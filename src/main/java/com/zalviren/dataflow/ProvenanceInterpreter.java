/*
 * Supplies the ASM Analyzer callbacks, turning each instruction into a ProvenanceValue by looking
 * up the opcode's handler in OpcodeRegistry and casting it to the handler kind that callback
 * expects. Most callbacks first call context.checkAborted, and the tracker is also passed into the
 * handlers, so a long analysis can be stopped from outside. The constructor builds a
 * slot-to-argument table that newParameterValue later uses to label parameters. Each value seen by
 * a RETURN in unaryOperation is merged into a running return value, which getReturnValue exposes
 * once the analyzer has finished.
 */
package com.zalviren.dataflow;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.interpreter.ops.ConditionalHandler;
import com.zalviren.interpreter.ops.ConstantInstruction;
import com.zalviren.interpreter.ops.InvokeOp;
import com.zalviren.interpreter.ops.MiscInstruction;
import com.zalviren.interpreter.ops.OpcodeEffect;
import com.zalviren.interpreter.ops.OpcodeRegistry;
import com.zalviren.interpreter.ops.StoreInstruction;
import com.zalviren.cover.expr.Argument;
import com.zalviren.cover.expr.CatchExpression;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TryCatchBlockNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;

import java.lang.invoke.LambdaMetafactory;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.annotation.Nullable;

/*
 * ProvenanceInterpreter instances when submitted to an Analyzer build
 * up a provenance graph of the outcome of each instruction being analyzed.
 * Integral to this are
 *  - the per Instruction result values as assigned by the Analyzer instance
 *  - the newOperation, copyOperation, binaryOperation, merge, etc. callbacks
 *    of this Interpreter implementation serving as the hooks for building
 *    the provenance graph
 */
public class ProvenanceInterpreter extends Interpreter<ProvenanceValue> {
    static {
        Loggers.getLogger(ProvenanceInterpreter.class);
    }

    public static final String lambdaFactoryName = ClassNames.nameOf(LambdaMetafactory.class);

    public static final Type objectType = Type.getType("Ljava/lang/Object;");

    /**
     * Shared abort check, called at the start of most callbacks and handed to the opcode handlers.
     */
    private final ComplexityTracker context;

    /**
     * Maps a local slot to the argument index stored there, so an instance method's receiver gets
     * index 0; the second slot of a long or double is never written and stays 0.
     */
    private int[] argumentSlots;

    /**
     * Stays null until a RETURN value reaches unaryOperation, then holds the merge of all such
     * values.
     */
    @Nullable
    private ProvenanceValue returnValue = null;

    public ProvenanceInterpreter(final MethodNode methodNode, final ComplexityTracker context) {
        super(Opcodes.ASM9);
        this.context = context;

        final Type[] argumentTypes = Type.getMethodType(methodNode.desc).getArgumentTypes();
        final boolean isStatic = (methodNode.access & Modifier.STATIC) != 0;
        int localSlot = 0, argSlot = 0;
        argumentSlots = new int[methodNode.maxLocals];
        // With no locals the array is empty, and writing the receiver's slot 0 below would go out
        // of bounds.
        if (methodNode.maxLocals == 0) {
            // no local slots to map
            return;
        }
        // The receiver takes slot 0 and argument index 0, so declared parameters are numbered from
        // 1.
        if (!isStatic)
            argumentSlots[localSlot++] = argSlot++;
        for (Type type : argumentTypes) {
            argumentSlots[localSlot] = argSlot++;
            localSlot += type.getSize();
        }
    }

    /**
     * Null means nothing seen yet and acts as the identity; equal inputs return v itself rather
     * than a new merged object.
     */
    private ProvenanceValue mergeValues(final ProvenanceValue v, final ProvenanceValue w) {
        context.checkAborted();
        if (v == null)
            return w;
        if (w == null || v.equals(w))
            return v;
        return v.merge(w);
    }

    @Nullable
    public final ProvenanceValue getReturnValue() {
        return returnValue;
    }

    @Override
    public ProvenanceValue copyOperation(final AbstractInsnNode insn, final ProvenanceValue value) {
        context.checkAborted();
        return value;
    }

    @Override
    public ProvenanceValue ternaryOperation(final AbstractInsnNode insn, final ProvenanceValue value1, final ProvenanceValue value2, final ProvenanceValue value3) {
        context.checkAborted();
        final int opcode = insn.getOpcode();
        // The handler for a three-operand opcode must be a StoreInstruction, or this cast throws.
        return ((StoreInstruction) OpcodeRegistry.handlerFor(opcode)).provenances(insn, value1, value2, value3, context);
    }

    @Override
    public ProvenanceValue newOperation(final AbstractInsnNode insn) {
        final int opcode = insn.getOpcode();
        // The handler is looked up and cast before the abort check runs.
        final ConstantInstruction constantInstruction = (ConstantInstruction) OpcodeRegistry.handlerFor(opcode);
        context.checkAborted();
        return constantInstruction.provenances(insn);
    }

    @Override
    public ProvenanceValue newExceptionValue(final TryCatchBlockNode tryCatchBlockNode, final Frame frame, final Type type) {
        context.checkAborted();
        // A caught exception's provenance points at its handler label rather than at the throwing
        // instruction.
        return new ProvenanceValue(type, new Expression[]{new CatchExpression(tryCatchBlockNode.handler)});
    }

    @Override
    public ProvenanceValue newEmptyValue(final int local) {
        return ProvenanceValue.TOP;
    }

    @Override
    public ProvenanceValue merge(final ProvenanceValue v, final ProvenanceValue w) {
        return mergeValues(v, w);
    }

    @Override
    public void returnOperation(final AbstractInsnNode insn, final ProvenanceValue value, final ProvenanceValue expected) {
        // returned values are collected in unaryOperation
    }

    @Override
    public ProvenanceValue binaryOperation(final AbstractInsnNode insn, final ProvenanceValue value1, final ProvenanceValue value2)
    {
        context.checkAborted();
        final int opcode = insn.getOpcode();
        return ((OpcodeEffect)OpcodeRegistry.handlerFor(opcode)).provenances(insn, value1, value2, context);
    }

    public ProvenanceValue newReturnTypeValue(final Type type)
    {
        return null;
    }

    @Override
    public ProvenanceValue newValue(final Type type)
    {
        context.checkAborted();
        // The requested type is ignored; such values carry only the pruned marker, so their origin
        // is not tracked.
        return new ProvenanceValue(true, new Expression[]{PrunedExpression.INSTANCE});
    }

    @Override
    public ProvenanceValue newParameterValue(final boolean isInstanceMethod, final int local, final Type type)
    {
        context.checkAborted();
        // Parameters are labeled by argument index, not slot: for an instance method (JI), local 3
        // maps to argument 2.
        return new ProvenanceValue(type, new Expression[]{new Argument(argumentSlots[local])});
    }

    @Override
    public ProvenanceValue unaryOperation(final AbstractInsnNode insn, final ProvenanceValue value) {
        context.checkAborted();
        final int opcode = insn.getOpcode();
        final ConditionalHandler instruction = (ConditionalHandler) OpcodeRegistry.handlerFor(opcode);
        // The value is recorded before the handler runs, so the merged return value includes it
        // whatever the handler produces.
        if (instruction == MiscInstruction.RETURN)
            returnValue = mergeValues(returnValue, value);
        return instruction.provenances(insn, value, context);
    }

    @Override
    public ProvenanceValue naryOperation(final AbstractInsnNode insn, final List<? extends ProvenanceValue> values) {
        context.checkAborted();
        final int opcode = insn.getOpcode();
        // All stack operands reach the InvokeOp handler as a list, and it alone decides the
        // result's provenance.
        final InvokeOp invokeInstruction = (InvokeOp) OpcodeRegistry.handlerFor(opcode);
        return invokeInstruction.provenances(insn, values, context);
    }
}
