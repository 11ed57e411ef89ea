/*
 * Interprets a method's bytecode with ASM, tagging the receiver this and recording a side effect
 * when the method assigns a field of this or calls a set- or with- prefixed method on a named
 * value. Reading a field of this yields a value named after the field. Copies and casts pass
 * values through unchanged, so a later setter call on that value records the field's name.
 * SetterAnalyzer runs it in an ASM Analyzer and then reads the sole recorded effect.
 */
package com.zalviren.analysis.purity;

import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.analysis.value.TypedValue;
import com.zalviren.cover.utils.Prefixes;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;

/**
 * Field tracking interpreter is a {@link SideEffectInterpreter} that operates on 
 * {@link TypedValue} values, encapsulating information about the type and name qualifier of a
 * {@link Value}, and supports field flow analysis through the side-effects it records.
 */
public class FieldTrackingInterpreter
    extends SideEffectInterpreter<TypedValue, String> {

  public FieldTrackingInterpreter() {
    super(Opcodes.ASM9);
  }

  protected TypedValue getField(FieldInsnNode insn, TypedValue ref) {
    // Only a field read from this itself gets a name. A field of any other object becomes a typed
    // value, so this.a.b keeps no name past this.a.
    if (!TypedValue.EMPTY_NAMED.equals(ref)) {
      return TypedValue.ofType(Type.getType(insn.desc));
    }

    return TypedValue.named(Type.getType(insn.desc), insn.name);
  }

  protected TypedValue putField(FieldInsnNode insn, TypedValue value) {
    // Only assignments into fields of this are recorded; this.x = 5 records x.
    if (TypedValue.EMPTY_NAMED.equals(value)) {
      recordEffect(insn.name, TypedValue.ofType(Type.getType(insn.desc)));
    }

    return null;
  }

  public TypedValue invoke(AbstractInsnNode insn, List<? extends TypedValue> values) {
    if (insn instanceof InvokeDynamicInsnNode) {
      InvokeDynamicInsnNode mIn = (InvokeDynamicInsnNode) insn;

      return TypedValue.ofType(Type.getMethodType(mIn.desc).getReturnType());
    } else if (insn instanceof MethodInsnNode) {
      MethodInsnNode mIn = (MethodInsnNode) insn;

      // direct setting
      if (!values.isEmpty() && values.get(0).name.isPresent()) {
        // Setters need an argument, so descriptors starting with "()" are skipped. With
        // this.address.setCity(c), the getfield named the receiver address, so address is
        // recorded.
        if (!mIn.desc.startsWith("()") && Prefixes.matchesAny(SetterAnalyzer.setPrefixes, mIn.name)) {
          recordEffectWithAlternate(values.get(0).name.get(), values.get(0), TypedValue.NO_TYPE);

        }
      }

      return TypedValue.ofType(Type.getMethodType(mIn.desc).getReturnType());
    }

    // Reached for non-call instructions that naryOperation forwards, such as MULTIANEWARRAY.
    return TypedValue.UNNAMED_SIZE1;
  }

  @Override
  public TypedValue merge(TypedValue v1, TypedValue v2) {
    return TypedValue.mergeValues(v1, v2);
  }

  @Override
  public void returnOperation(AbstractInsnNode insn, TypedValue value, TypedValue value2) {
    return;
  }

  @Override
  public TypedValue naryOperation(AbstractInsnNode insn, List values) {
    return invoke(insn, values);
  }

  @Override
  public TypedValue ternaryOperation(
      AbstractInsnNode insn, TypedValue value1, TypedValue o, TypedValue o2) {
    // Ternary operations are array stores, which push no result.
    return null;
  }

  @Override
  public TypedValue binaryOperation(AbstractInsnNode insn, TypedValue value1, TypedValue value2) {
    // Long and double results fill two slots and get the size-2 value; all other results get size
    // 1.
    switch (insn.getOpcode()) {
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

      // For PUTFIELD value1 is the object reference, which decides whether an effect is recorded.
      case Opcodes.PUTFIELD:
        return putField((FieldInsnNode) insn, value1);

      default:
        return TypedValue.UNNAMED_SIZE1;
    }
  }

  @Override
  public TypedValue unaryOperation(AbstractInsnNode insn, TypedValue value) {
    switch (insn.getOpcode()) {
      case Opcodes.LNEG:
      case Opcodes.DNEG:
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.L2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
      case Opcodes.D2L:
        return TypedValue.UNNAMED_SIZE2;

      case Opcodes.GETFIELD:
        return getField((FieldInsnNode) insn, value);

      // CHECKCAST returns the same value so a name survives a cast.
      case Opcodes.CHECKCAST:
        return value;

      default:
        return TypedValue.UNNAMED_SIZE1;
    }
  }

  @Override
  public TypedValue copyOperation(AbstractInsnNode insn, TypedValue value) {
    return value;
  }

  @Override
  public TypedValue newOperation(AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        return TypedValue.UNNAMED_SIZE2;

      case Opcodes.LDC:
        return TypedValue.ofConstant(((LdcInsnNode) insn).cst);

      // Static field reads carry no name, so setter calls on them record nothing.
      case Opcodes.GETSTATIC:
        assert insn instanceof FieldInsnNode : "Cannot cast to FieldInsnNode";

        FieldInsnNode fieldInsnNode = (FieldInsnNode) insn;

        return TypedValue.ofType(Type.getType(fieldInsnNode.desc));

      default:
        return TypedValue.UNNAMED_SIZE1;
    }
  }

  @Override
  public TypedValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
    // Slot 0 of an instance method is this, marked EMPTY_NAMED so getField and putField can
    // recognise it.
    if (isInstanceMethod && local == 0) {
      return TypedValue.EMPTY_NAMED;
    }

    return TypedValue.ofType(type);
  }

  @Override
  public TypedValue newValue(Type type) {
    return TypedValue.ofType(type);
  }
}
