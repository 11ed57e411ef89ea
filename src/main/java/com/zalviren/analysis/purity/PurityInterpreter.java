/*
 * Acts as the value interpreter for an ASM frame analysis, so the analyzer calls one of these
 * callbacks for each instruction it simulates. PUTFIELD arrives in binaryOperation and PUTSTATIC
 * in unaryOperation, and both add one to the count. Conditional jumps, switches, invokedynamic,
 * MULTIANEWARRAY and calls missing from the allowed null checks set the count to 42. Nothing
 * resets it, so an instance gives a meaningful isPure result only after a single analysis run. The
 * values it returns carry just enough for frames: a one- or two-slot size, a type read from a
 * descriptor, or the receiver marker.
 */
package com.zalviren.analysis.purity;

import com.zalviren.analysis.value.BasicValue;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * ASM interpreter that counts field stores and flags branches, switches and calls
 * other than known null checks, so that {@link #isPure()} holds only for a method
 * whose sole effect is a single field store.
 */
public class PurityInterpreter extends Interpreter<BasicValue> {
    /**
     * Number of field stores seen; set to 42 once a disqualifying instruction is met.
     */
    private int unsafeOpCount = 0;
    /**
     * A call is allowed only if owner, name and descriptor all match one of these, with the owner
     * converted from its internal name before comparison; for example,
     * Objects.requireNonNull(Object) passes, while any overload not listed disqualifies the
     * method.
     */
    private static final Set<MethodReference> nullCheckMethods =
        Stream.of("kotlin.jvm.internal.Intrinsics.checkNotNullParameter:(Ljava/lang/Object;Ljava/lang/String;)V",
                  "java.util.Objects.requireNonNull:(Ljava/lang/Object;Ljava/util/function/Supplier;)Ljava/lang/Object;",
                  "java.util.Objects.requireNonNull:(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
                  "java.util.Objects.requireNonNull:(Ljava/lang/Object;)Ljava/lang/Object;")
              .map(MethodReference::parse)
              .collect(StreamCollectors.toSet());

    public PurityInterpreter() {
        super(Opcodes.ASM9);
    }

    /** True when exactly one field store and nothing disqualifying was seen. */
    public final boolean isPure() {
        // Traced for a setter this.x = v: ALOAD, ALOAD, PUTFIELD, RETURN gives one PUTFIELD, so
        // the count is 1 and the result is true. Two stores give 2, no store gives 0, and a branch
        // followed by a store gives 43, so all of these are false.
        return unsafeOpCount == 1;
    }

    private static BasicValue fieldValueOf(AbstractInsnNode in) {
        // The assertion runs only when assertions are enabled; otherwise a non-field node fails at
        // the cast with ClassCastException.
        assert in instanceof FieldInsnNode: "Cannot cast to FieldInsnNode";
        FieldInsnNode fin = (FieldInsnNode) in;
        return BasicValue.fromType(Type.getType(fin.desc));
    }

    public BasicValue merge(BasicValue value1, BasicValue value2) {
        return BasicValue.merge(value1, value2);
    }

    public void returnOperation(AbstractInsnNode insn, BasicValue value, BasicValue expected) {
        // returning a value does not affect purity
    }

    /**
     * Besides method calls, ASM routes INVOKEDYNAMIC and MULTIANEWARRAY here; neither is a
     * MethodInsnNode, so both disqualify.
     */
    public BasicValue naryOperation(AbstractInsnNode insn, List values) {
        boolean isMethodCall = insn instanceof MethodInsnNode;
        if (isMethodCall) {
            MethodInsnNode mn = (MethodInsnNode) insn;
            MethodReference ref =
                MethodReference.of(ClassNames.toJavaName(mn.owner), mn.name, mn.desc);
            boolean isNullCheck = nullCheckMethods.contains(ref);

            if (!isNullCheck) {
                this.unsafeOpCount = 42;
            }
        } else {
            this.unsafeOpCount = 42;
        }

        // The pushed value is typed from the call descriptor's return type, and INVOKEDYNAMIC is
        // tested before isMethodCall.
        if (insn instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode idn = (InvokeDynamicInsnNode) insn;
            return BasicValue.fromType(Type.getMethodType(idn.desc).getReturnType());
        } else if (isMethodCall) {
            MethodInsnNode mn = (MethodInsnNode) insn;
            return BasicValue.fromType(Type.getMethodType(mn.desc).getReturnType());
        } else {
            // Only MULTIANEWARRAY reaches this branch, and its array reference takes one slot.
            return BasicValue.SOME1;
        }
    }

    public BasicValue ternaryOperation(AbstractInsnNode insn, BasicValue value1, BasicValue value2, BasicValue value3) {
        // Array stores arrive here; null is returned because they push nothing, and they leave the
        // count untouched.
        return null;
    }

    public BasicValue binaryOperation(AbstractInsnNode insn, BasicValue value1, BasicValue value2) {
        switch (insn.getOpcode()) {
        // long and double results
        case Opcodes.LALOAD:
        case Opcodes.DALOAD:
        case Opcodes.LADD:
        case Opcodes.DADD:
        case Opcodes.LSUB:
        case Opcodes.DSUB:
        case Opcodes.LMUL:
        case Opcodes.DMUL:
        case Opcodes.LDIV:
        case Opcodes.DDIV:
        case Opcodes.LREM:
        case Opcodes.DREM:
        case Opcodes.LSHL:
        case Opcodes.LSHR:
        case Opcodes.LUSHR:
        case Opcodes.LAND:
        case Opcodes.LOR:
        case Opcodes.LXOR:
                // Long and double results take two stack slots, so frames stay correctly sized.
                return BasicValue.SOME2;
        case Opcodes.IF_ICMPEQ:
        case Opcodes.IF_ICMPNE:
        case Opcodes.IF_ICMPLT:
        case Opcodes.IF_ICMPGE:
        case Opcodes.IF_ICMPGT:
        case Opcodes.IF_ICMPLE:
        case Opcodes.IF_ACMPEQ:
        case Opcodes.IF_ACMPNE:
                // Two-operand comparisons make the method impure for good, because later stores
                // only raise 42 further.
                this.unsafeOpCount = 42;
                break;
        case Opcodes.PUTFIELD:
                this.unsafeOpCount++;
                // PUTFIELD pops the object and the value and pushes nothing, hence null.
                return null;
        default:
                break;
        }
        return BasicValue.SOME1;
    }

    public BasicValue unaryOperation(AbstractInsnNode insn, BasicValue value) {
        switch (insn.getOpcode()) {
        // long and double results
        case Opcodes.LNEG:
        case Opcodes.DNEG:
        case Opcodes.I2L:
        case Opcodes.I2D:
        case Opcodes.L2D:
        case Opcodes.F2L:
        case Opcodes.F2D:
        case Opcodes.D2L:
            return BasicValue.SOME2;
        case Opcodes.IFEQ:
        case Opcodes.IFNE:
        case Opcodes.IFLT:
        case Opcodes.IFGE:
        case Opcodes.IFGT:
        case Opcodes.IFLE:
        case Opcodes.TABLESWITCH:
        case Opcodes.LOOKUPSWITCH:
        case Opcodes.IFNULL:
        case Opcodes.IFNONNULL:
                // A null test written as a branch disqualifies the method, whereas the same test
                // done through a listed call does not.
                this.unsafeOpCount = 42;
                break;
        case Opcodes.PUTSTATIC:
                this.unsafeOpCount++;
                return null;
        case Opcodes.GETFIELD:
                // The loaded value is typed from the field descriptor, so long and double fields
                // occupy two slots.
                return fieldValueOf(insn);

        default:
                break;
        }
        return BasicValue.SOME1;
    }

    @Override
    public BasicValue copyOperation(AbstractInsnNode insn, BasicValue value) {
        // Local loads, stores and DUP-style instructions pass the value through unchanged, so THIS
        // and typed values survive moves between locals and the stack.
        return value;
    }

    @Override
    public BasicValue newOperation(AbstractInsnNode insn) {
        // Long and double constants take two slots, LDC is typed from its constant, GETSTATIC from
        // the field descriptor, and anything else, such as ACONST_NULL or NEW, is a single-slot
        // value.
        switch (insn.getOpcode()) {
        case Opcodes.LCONST_0:
        case Opcodes.LCONST_1:
        case Opcodes.DCONST_0:
        case Opcodes.DCONST_1:
                return BasicValue.SOME2;
        case Opcodes.LDC:
            LdcInsnNode ldc = (LdcInsnNode) insn;
            return BasicValue.fromObject(ldc.cst);
        case Opcodes.GETSTATIC:
            return fieldValueOf(insn);
        default:
            return BasicValue.SOME1;
        }
    }

    public BasicValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
        // Slot 0 of an instance method holds the receiver, so it gets THIS; every other parameter
        // or local is typed from its declared type.
        if (isInstanceMethod && local == 0) {
            return BasicValue.THIS;
        } else {
            return BasicValue.fromType(type);
        }
    }

    public BasicValue newValue(Type type) {
        return BasicValue.fromType(type);
    }
}
