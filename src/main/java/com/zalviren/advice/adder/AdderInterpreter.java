/*
 * Runs under an ASM Analyzer to trace where a method's data goes, starting from the receiver: slot
 * 0 of an instance method becomes EMPTY_NAMED, reading a field from it yields a value named after
 * that field, and writes or calls that reach a named value record an effect through the inherited
 * recordEffect. Calls made on the receiver itself with no named argument are recorded under the
 * "<data>" placeholder. Once analyze has run over the method, adderName reads the recorded effects
 * to pick a single name, so it only gives an answer after analysis.
 */
package com.zalviren.advice.adder;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

import com.zalviren.analysis.value.TypedValue;
import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;
import java.util.Optional;

/**
 * ASM interpreter that records side effects on {@code this}, its fields and method call
 * arguments, to find what a method adds data to.
 */
public class AdderInterpreter extends SideEffectInterpreter<TypedValue, String> {
    private static final Type OBJECT_TYPE = Type.getType(Object.class);

    public AdderInterpreter() {
        super(ASM9);
    }

    /**
     * Picks the first effect whose name is not "<data>", such as "items" when the body calls
     * items.add(x) on a field read from this. Only if every effect is "<data>" does it fall back
     * to the first effect's name, and it returns empty when nothing was recorded.
     */
    public final Optional<String> adderName() {
        // prefer a named side effect other than the placeholder for data
        Optional<TypedValue> argument
            = getEffects().values().stream().filter(s -> s.name.isPresent() && !s.name.get()
            .equals("<data>")).findFirst();
        if (argument.isPresent()) {
            return argument.get().name;
        }
        // otherwise take the name of the first side effect, if any
        return getEffects().values().stream().findFirst().map(
            param -> param.name).orElse(Optional.empty());
    }

    /**
     * The Analyzer calls this where control-flow paths join, so names carried on either path are
     * combined by TypedValue.mergeValues rather than dropped.
     */
    @Override
    public TypedValue merge(TypedValue value1, TypedValue value2) {
        return TypedValue.mergeValues(value1, value2);
    }

    @Override
    public void returnOperation(
        AbstractInsnNode abstractInsnNode,
        TypedValue value1,
        TypedValue value2) {
        // Returns record no side effect
    }

    @Override
    public TypedValue naryOperation(
        AbstractInsnNode abstractInsnNode,
        List values) {
        // An invokedynamic records no effect, even when named values are passed to it; only its
        // return type is modelled.
        if (abstractInsnNode instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode dynNode = (InvokeDynamicInsnNode) abstractInsnNode;
            return TypedValue.ofType(Type.getMethodType(dynNode.desc).getReturnType());
        } else if (abstractInsnNode instanceof MethodInsnNode) {
            MethodInsnNode methodNode = (MethodInsnNode) abstractInsnNode;
            if (!values.isEmpty()) {
                // For an instance call, values starts with the receiver, so the first named value
                // may be either the object called on or an argument passed to the call; its name
                // is recorded.
                Optional<TypedValue> sideEffect = (Optional<TypedValue>) values.stream().filter(
                    s -> ((TypedValue) s).name.isPresent()).findFirst();
                if (sideEffect.isPresent()) {
                    recordEffect(sideEffect.get().name.get(), sideEffect.get());
                } else {
                    // Reached only when no value carries a name; if the receiver is this, as in
                    // this.put(k, v), the effect is recorded under the placeholder instead.
                    TypedValue firstValue = (TypedValue) values.get(0);
                    if (TypedValue.EMPTY_NAMED.equals(firstValue)) {
                        recordEffect("<data>", TypedValue.named(OBJECT_TYPE, "<data>"));
                    }
                }
            }
            return TypedValue.ofType(Type.getMethodType(methodNode.desc).getReturnType());
        } else {
            // Any other n-ary instruction, such as a multi-dimensional array allocation, yields an
            // unnamed single-slot value.
            return TypedValue.UNNAMED_SIZE1;
        }
    }

    @Override
    public TypedValue ternaryOperation(
        final AbstractInsnNode instruction,
        final TypedValue value1,
        final TypedValue value2,
        final TypedValue value3) {
        // Storing into a named array is a side effect on it
        if (value1.name.isPresent()) {
            // The only ternary instructions in ASM are array stores, where value1 is the array
            // reference, so storing into an array taken from a field of this counts as adding to
            // that field.
            recordEffect(value1.name.get(), value1);
        }
        // Array stores push nothing onto the stack.
        return null;
    }

    @Override
    public TypedValue binaryOperation(
        final AbstractInsnNode abstractInsnNode,
        final TypedValue value1,
        final TypedValue value2) {
        // Long and double results take two frame slots and must be marked size 2, or the
        // Analyzer's stack accounting fails. LCMP and the double compares are absent from this
        // list because they produce an int.
        switch (abstractInsnNode.getOpcode()) {
            case LALOAD:
            case DALOAD:
            case LADD:
            case DADD:
            case LSUB:
            case DSUB:
            case LMUL:
            case DMUL:
            case LDIV:
            case DDIV:
            case LREM:
            case DREM:
            case LSHL:
            case LSHR:
            case LUSHR:
            case LAND:
            case LOR:
            case LXOR:
                return TypedValue.UNNAMED_SIZE2;
            case PUTFIELD: {
                FieldInsnNode fieldNode = (FieldInsnNode) abstractInsnNode;
                // Only writes to a field of the receiver count; a PUTFIELD on any other object
                // records nothing.
                if (TypedValue.EMPTY_NAMED.equals(value1)) {
                    // Record what we are updating in `this`
                    recordEffect(
                        fieldNode.name,
                        TypedValue.named(Type.getType(fieldNode.desc), fieldNode.name)
                    );
                }
                return null;
            }
            default:
                return TypedValue.UNNAMED_SIZE1;
        }
    }

    @Override
    public TypedValue unaryOperation(
        final AbstractInsnNode abstractInsnNode, final TypedValue value) {
        switch (abstractInsnNode.getOpcode()) {
            case L2D:
            case D2L:
            case LNEG:
            case DNEG:
            case F2L:
            case F2D:
            case I2L:
            case I2D:
                return TypedValue.UNNAMED_SIZE2;
            case GETFIELD:
                final FieldInsnNode fieldNode = (FieldInsnNode) abstractInsnNode;
                // A field read from the receiver carries the field name, which later calls or
                // array stores use to attribute the effect; a field read from any other object
                // keeps only its type.
                if (TypedValue.EMPTY_NAMED.equals(value)) {
                    return TypedValue.named(Type.getType(fieldNode.desc), fieldNode.name);
                }
                return TypedValue.ofType(Type.getType(fieldNode.desc));
            default:
                return TypedValue.UNNAMED_SIZE1;
        }
    }

    @Override
    public TypedValue copyOperation(
        final AbstractInsnNode abstractInsnNode, final TypedValue value) {
        // Loads, stores and DUPs pass the value through unchanged, so a name survives a trip
        // through a local variable.
        return value;
    }

    @Override
    public TypedValue newOperation(final AbstractInsnNode abstractInsnNode) {
        switch (abstractInsnNode.getOpcode()) {
            case LDC:
                LdcInsnNode ldcNode = (LdcInsnNode) abstractInsnNode;
                return TypedValue.ofConstant(ldcNode.cst);
            case DCONST_1:
            case DCONST_0:
            case LCONST_0:
            case LCONST_1:
                return TypedValue.UNNAMED_SIZE2;
            case GETSTATIC: {
                assert abstractInsnNode instanceof FieldInsnNode : "Cannot cast to FieldInsnNode";
                FieldInsnNode fieldNode = (FieldInsnNode) abstractInsnNode;
                // Static field values are never named, so calls made on them are not attributed to
                // any field.
                return TypedValue.ofType(Type.getType(fieldNode.desc));
            }
            default:
                return TypedValue.UNNAMED_SIZE1;
        }
    }

    @Override
    public TypedValue newParameterValue(
        final boolean isInstanceMethod, final int index, final Type descriptor) {
        // Slot 0 of an instance method holds this, the root from which every recorded effect is
        // traced.
        if (isInstanceMethod && index == 0) {
            return TypedValue.EMPTY_NAMED;
        } else {
            return TypedValue.ofType(descriptor);
        }
    }

    @Override
    public TypedValue newValue(final Type descriptor) {
        return TypedValue.ofType(descriptor);
    }
}
