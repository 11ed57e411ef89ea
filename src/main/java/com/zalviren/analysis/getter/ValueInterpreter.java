package com.zalviren.analysis.getter;

import com.zalviren.analysis.value.ClassifiedValue;
import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An ASM value interpreter classifying values as constants, field values or other values.
 * Branches, switches, method calls and field writes record {@link ClassifiedValue#TOP} as the
 * return value, so that {@link #isConstantOrField()} only holds for code that plainly returns a
 * constant or a field value.
 */
public final class ValueInterpreter extends SideEffectInterpreter<ClassifiedValue, Void> {

  /**
   * Overwritten by every GETFIELD that is interpreted, whether it reads this or another object, so
   * it is not tied to the returned value.
   */
  private FieldInsnNode lastFieldNode;

  /**
   * Whether or not the interpreted code returned a known constant or field.
   *
   * @return true if the code was observed to only return a constant or a field value.
   */
  public boolean isConstantOrField() {
    ClassifiedValue returnValue = getReturnValue();
    // The 1 and 2 variants match the one-slot and two-slot values produced elsewhere in this
    // class; long and double give the 2 forms.
    return returnValue != null && (returnValue.equals(ClassifiedValue.CONST1)
        || returnValue.equals(ClassifiedValue.CONST2)
        || returnValue.equals(ClassifiedValue.FIELD1)
        || returnValue.equals(ClassifiedValue.FIELD2));
  }

  /** Create an interpreter. */
  public ValueInterpreter() {
    // Fixes the ASM API level this interpreter is written against.
    super(Opcodes.ASM9);
  }

  @Nullable
  public FieldInsnNode getLastFieldNode() {
    // Yields null unless the method plainly returns a constant or field. Otherwise the field last
    // read would be misleading.
    if (isConstantOrField()) {
      return lastFieldNode;
    }
    return null;
  }

  @Override
  public ClassifiedValue merge(ClassifiedValue v, ClassifiedValue w) {
    return ClassifiedValue.merge(v, w);
  }

  public void returnOperation(
      AbstractInsnNode insn, ClassifiedValue value1, ClassifiedValue value2) {
    // value1 is the operand being returned; the return values of all paths are combined by
    // recordReturn.
    recordReturn(value1);
  }

  public ClassifiedValue naryOperation(AbstractInsnNode insn, List list) {
    // A call may have side effects, so any invocation spoils the result. The pushed value is typed
    // by the call's return descriptor.
    if (insn instanceof InvokeDynamicInsnNode) {
      InvokeDynamicInsnNode invokeDynamicNode = (InvokeDynamicInsnNode) insn;
      recordReturn(ClassifiedValue.TOP);
      return ClassifiedValue.someFromType(
          Type.getMethodType(invokeDynamicNode.desc).getReturnType());

    }
    if (insn instanceof MethodInsnNode) {
      MethodInsnNode methodNode = (MethodInsnNode) insn;
      recordReturn(ClassifiedValue.TOP);
      return ClassifiedValue.someFromType(Type.getMethodType(methodNode.desc).getReturnType());
    }
    // Covers the remaining multi-operand instructions, such as MULTIANEWARRAY.
    return ClassifiedValue.SOME1;
  }

  public ClassifiedValue ternaryOperation(
      AbstractInsnNode insn, ClassifiedValue value1, ClassifiedValue value2, ClassifiedValue value3) {
    // In ASM only array stores reach here, and they push nothing, so no value is returned.
    return null;
  }

  public ClassifiedValue binaryOperation(
      AbstractInsnNode insn, ClassifiedValue value1, ClassifiedValue value2) {
    switch (insn.getOpcode()) {
      // These all produce a long or double, which occupies two slots.
      case Opcodes.LALOAD:

      // Fall through
      case Opcodes.DALOAD:

      // Fall through
      case Opcodes.LADD:

      // Fall through
      case Opcodes.DADD:

      // Fall through
      case Opcodes.LSUB:

      // Fall through
      case Opcodes.DSUB:

      // Fall through
      case Opcodes.LMUL:

      // Fall through
      case Opcodes.DMUL:

      // Fall through
      case Opcodes.LDIV:

      // Fall through
      case Opcodes.DDIV:

      // Fall through
      case Opcodes.LREM:

      // Fall through
      case Opcodes.DREM:

      // Fall through
      case Opcodes.LSHL:

      // Fall through
      case Opcodes.LSHR:

      // Fall through
      case Opcodes.LUSHR:

      // Fall through
      case Opcodes.LAND:

      // Fall through
      case Opcodes.LOR:

      // Fall through
      case Opcodes.LXOR:
        return ClassifiedValue.SOME2;

      // A two-operand conditional branch means the returned value can depend on control flow.
      case Opcodes.IF_ICMPEQ:

      // Fall through
      case Opcodes.IF_ICMPNE:

      // Fall through
      case Opcodes.IF_ICMPLT:

      // Fall through
      case Opcodes.IF_ICMPGE:

      // Fall through
      case Opcodes.IF_ICMPGT:

      // Fall through
      case Opcodes.IF_ICMPLE:

      // Fall through
      case Opcodes.IF_ACMPEQ:

      // Fall through
      case Opcodes.IF_ACMPNE:
        recordReturn(ClassifiedValue.TOP);
        return ClassifiedValue.SOME1;

      case Opcodes.PUTFIELD:
        recordReturn(ClassifiedValue.TOP);
        // Null because PUTFIELD pushes nothing; the write itself marks the result as not plainly
        // constant.
        return null;
      default:
        // Int and float arithmetic, comparisons such as LCMP and array loads of one-slot types all
        // give one-slot values.
        return ClassifiedValue.SOME1;
    }
  }

  public ClassifiedValue unaryOperation(AbstractInsnNode insn, ClassifiedValue value) {
    FieldInsnNode fieldNode;
    switch (insn.getOpcode()) {
      // Negations and conversions whose result is a long or double.
      case Opcodes.LNEG:

      // Fall through
      case Opcodes.DNEG:

      // Fall through
      case Opcodes.I2L:

      // Fall through
      case Opcodes.I2D:

      // Fall through
      case Opcodes.L2D:

      // Fall through
      case Opcodes.F2L:

      // Fall through
      case Opcodes.F2D:

      // Fall through
      case Opcodes.D2L:
        return ClassifiedValue.SOME2;

      // Static writes, one-operand branches and switches all spoil the result, just as two-operand
      // branches do.
      case Opcodes.PUTSTATIC:

      // Fall through
      case Opcodes.IFEQ:

      // Fall through
      case Opcodes.IFNE:

      // Fall through
      case Opcodes.IFLT:

      // Fall through
      case Opcodes.IFGE:

      // Fall through
      case Opcodes.IFGT:

      // Fall through
      case Opcodes.IFLE:

      // Fall through
      case Opcodes.TABLESWITCH:

      // Fall through
      case Opcodes.LOOKUPSWITCH:

      // Fall through
      case Opcodes.IFNULL:

      // Fall through
      case Opcodes.IFNONNULL:
        recordReturn(ClassifiedValue.TOP);
        return ClassifiedValue.SOME1;

      case Opcodes.GETFIELD:
        fieldNode = (FieldInsnNode) insn;
        this.lastFieldNode = fieldNode;

        // Only reads through the receiver count as field values: this.x is FIELD, other.x is SOME.
        if (!ClassifiedValue.THIS.equals(value)) {
          return ClassifiedValue.someFromType(Type.getType(fieldNode.desc));
        } else {
          return ClassifiedValue.fieldFromType(Type.getType(fieldNode.desc));
        }

      default:
        return ClassifiedValue.SOME1;
    }

  }

  public ClassifiedValue copyOperation(AbstractInsnNode insn, ClassifiedValue value) {
    // Loads, stores and DUPs keep the classification, so ALOAD 0 stays THIS and a constant stored
    // in a local stays constant.
    return value;
  }

  public ClassifiedValue newOperation(AbstractInsnNode insn) {

    switch (insn.getOpcode()) {
      case Opcodes.ACONST_NULL:

      // Fall through
      case Opcodes.ICONST_M1:

      // Fall through
      case Opcodes.ICONST_0:

      // Fall through
      case Opcodes.ICONST_1:

      // Fall through
      case Opcodes.ICONST_2:

      // Fall through
      case Opcodes.ICONST_3:

      // Fall through
      case Opcodes.ICONST_4:

      // Fall through
      case Opcodes.ICONST_5:

      // Fall through
      case Opcodes.FCONST_0:

      // Fall through
      case Opcodes.FCONST_1:

      // Fall through
      case Opcodes.FCONST_2:

      // Fall through
      case Opcodes.BIPUSH:

      // Fall through
      case Opcodes.SIPUSH:
        // Null, int and float constants and pushed immediates are all one-slot constants.
        return ClassifiedValue.CONST1;

      case Opcodes.LDC:
        LdcInsnNode ldcNode = (LdcInsnNode) insn;
        // The classification depends on the kind of LDC constant.
        return ClassifiedValue.constFromObject(ldcNode.cst);

      case Opcodes.LCONST_0:

      // Fall through
      case Opcodes.LCONST_1:

      // Fall through
      case Opcodes.DCONST_0:

      // Fall through
      case Opcodes.DCONST_1:
        return ClassifiedValue.CONST2;

      case Opcodes.GETSTATIC:
        FieldInsnNode fieldNode = (FieldInsnNode) insn;
        // Any static field read counts as a field value, whatever class owns it.
        return ClassifiedValue.fieldFromType(Type.getType(fieldNode.desc));

      default:
        return ClassifiedValue.SOME1;
    }
  }

  public ClassifiedValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
    // Slot 0 of an instance method holds the receiver, which is what lets GETFIELD recognise
    // this.x.
    if (isInstanceMethod && local == 0) {
      return ClassifiedValue.THIS;
    } else {
      return ClassifiedValue.someFromType(type);
    }
  }

  public ClassifiedValue newValue(Type type) {
    return ClassifiedValue.someFromType(type);
  }
}
