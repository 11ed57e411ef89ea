/*
 * Supplies the abstract values for an ASM data-flow pass that decides whether a method is a
 * trivial getter. Local 0 of an instance method becomes EMPTY_NAMED, standing for this, and a
 * GETFIELD on it yields a value named after the field; other values carry only their type or slot
 * size. Calls other than constructors, invokedynamic, null checks on unnamed values and PUTFIELDs
 * that do not match the recorded effect each record NO_TYPE as a return, which is how non-trivial
 * code is flagged. Real returns record the value actually returned.
 */
package com.zalviren.analysis.getter;

import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.analysis.value.TypedValue;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;

import java.util.List;
import java.util.Optional;

/**
 * An interpreter adding semantic information to the basic {@link SideEffectInterpreter}.
 */
public final class GetterInterpreter
    extends SideEffectInterpreter<TypedValue, String> {

  public GetterInterpreter() {
    super(Opcodes.ASM9);
  }

  @Override
  public final TypedValue merge(TypedValue v, TypedValue w) {
    return TypedValue.mergeValues(v, w);
  }

  @Override
  public final void returnOperation(AbstractInsnNode insn, TypedValue v, TypedValue expected) {
    // record the value being returned
    recordReturn(v);
  }

  @Override
  public final TypedValue naryOperation(final AbstractInsnNode insn, List list) {
    if (insn instanceof InvokeDynamicInsnNode) {
      final InvokeDynamicInsnNode instruction = (InvokeDynamicInsnNode) insn;
      // if we're calling a method without knowing much about it, we assume it's not a trivial getter
      recordReturn(TypedValue.NO_TYPE);
      // The call site's descriptor gives the type of the pushed result even though the call target
      // is unknown.
      return TypedValue.ofType(Type.getMethodType(instruction.desc).getReturnType());
    }
    if (insn instanceof MethodInsnNode) {
      final MethodInsnNode instruction = (MethodInsnNode)insn;
      // if we're calling a method without knowing much about it, we assume it's not a trivial getter
      if (!instruction.name.equals("<init>")) {
        // unless it's a constructor
        recordReturn(TypedValue.NO_TYPE);
      }
      return TypedValue.ofType(Type.getMethodType(instruction.desc).getReturnType());
    }
    // Other n-ary instructions, such as MULTIANEWARRAY, yield an untyped single-slot value.
    return TypedValue.UNNAMED_SIZE1;
  }

  @Override
  public final TypedValue ternaryOperation(
      AbstractInsnNode insn, TypedValue v1, TypedValue v2, TypedValue v3) {
    // Only the array-store instructions reach here, and they push nothing, so no value is needed.
    return null;
  }

  @Override
  public final TypedValue binaryOperation(AbstractInsnNode insn, TypedValue v1, TypedValue v2) {
    switch (insn.getOpcode()) {
      // Long and double results take two stack slots, so they get the size-2 value.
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
        return TypedValue.UNNAMED_SIZE2;
      case Opcodes.PUTFIELD:
        final FieldInsnNode fieldInsnNode = ((FieldInsnNode) insn);
        final Optional<String> lastEffect = getSoleEffect();
        // a write on this is only tolerated for the field already recorded as the sole effect
        if (!TypedValue.EMPTY_NAMED.equals(v1)
            || !lastEffect.isPresent() || !lastEffect.get().equals(fieldInsnNode.name)) {
          recordReturn(TypedValue.NO_TYPE);
        }
        // PUTFIELD leaves nothing on the stack.
        return null;
      default:
        return TypedValue.UNNAMED_SIZE1;
    }
  }

  @Override
  public final TypedValue unaryOperation(AbstractInsnNode insn, TypedValue v) {
    switch (insn.getOpcode()) {
      case Opcodes.GETFIELD:
        final FieldInsnNode fieldInsnNode = (FieldInsnNode) insn;
        // only fields read from this are named
        if (!TypedValue.EMPTY_NAMED.equals(v)) {
          return TypedValue.ofType(Type.getType(fieldInsnNode.desc));
        }
        return TypedValue.named(Type.getType(fieldInsnNode.desc), fieldInsnNode.name);
      case Opcodes.LNEG:
      case Opcodes.DNEG:
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.L2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
      case Opcodes.D2L:
        return TypedValue.UNNAMED_SIZE2;
      case Opcodes.IFNULL:
      case Opcodes.IFNONNULL:
        if (v.name.isPresent()) {
          // a null check on a named field is recorded as an effect on that field
          recordEffect(v.name.get(), v);
        } else {
          recordReturn(TypedValue.NO_TYPE);
        }
        return TypedValue.UNNAMED_SIZE1;
      default:
        return TypedValue.UNNAMED_SIZE1;
    }
  }

  @Override
  public final TypedValue copyOperation(AbstractInsnNode insn, TypedValue value) {
    // Returning the same value lets DUP, or a store and later load of a local, keep its field name
    // or the this marker.
    return value;
  }

  @Override
  public final TypedValue newOperation(AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        return TypedValue.UNNAMED_SIZE2;
      case Opcodes.LDC:
        final LdcInsnNode ldcInsnNode = ((LdcInsnNode) insn);
        return TypedValue.ofConstant(ldcInsnNode.cst);
      case Opcodes.GETSTATIC:
        final FieldInsnNode fieldInsnNode = ((FieldInsnNode) insn);
        // Static fields are never named, since names are given only to fields read on this.
        return TypedValue.ofType(Type.getType(fieldInsnNode.desc));
      default:
        return TypedValue.UNNAMED_SIZE1;
    }
  }

  @Override
  public final TypedValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
    if (isInstanceMethod && local == 0) {
      // local 0 of an instance method is this
      return TypedValue.EMPTY_NAMED;
    }
    return TypedValue.ofType(type);
  }

  @Override
  public final TypedValue newValue(Type type) {
    return TypedValue.ofType(type);
  }
}
