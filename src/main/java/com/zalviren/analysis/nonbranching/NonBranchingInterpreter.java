/*
 * Decides whether analysed bytecode contains branch instructions while also tracking coarse value
 * sizes and return values. As the analyser interprets each instruction, the unary and binary hooks
 * store the single "<branch>" effect in the inherited effect map for the conditional jump and
 * switch opcodes they list. Afterwards, the base class's hasEffects reports whether a branch was
 * seen. The other hooks only produce BasicValue slots of the right size, and returnOperation feeds
 * recordReturn so one merged return value is kept.
 */
package com.zalviren.analysis.nonbranching;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

import com.zalviren.analysis.value.BasicValue;
import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;

import java.util.List;

/**
 * A special Interpreter which implements analysis for determining whether analysed code contains
 * branching instructions.
 */
public final class NonBranchingInterpreter extends SideEffectInterpreter<BasicValue, String> {

  /**
   * This is the only key passed to recordEffect here, so the effect map holds at most this one
   * entry.
   */
  private static final String BRANCH_EFFECT = "<branch>";

  public NonBranchingInterpreter() {
    super(ASM9);
  }

  @Override
  public final BasicValue merge(BasicValue value1, BasicValue value2) {
    return BasicValue.merge(value1, value2);
  }

  @Override
  public final void returnOperation(
      AbstractInsnNode insn, BasicValue value, BasicValue expected) {
    // The first returned value is stored and later ones are merged, so returning THIS on one path
    // and SOME1 on another leaves SOME1.
    recordReturn(value);
  }

  @Override
  public final BasicValue naryOperation(AbstractInsnNode insn, List<? extends BasicValue> values) {
    if (insn instanceof InvokeDynamicInsnNode) {
      // A void descriptor gives a return type of VOID, so fromType yields null and no stack value
      // is pushed.
      return BasicValue.fromType(Type.getMethodType(((InvokeDynamicInsnNode) insn).desc).getReturnType());
    } else if (insn instanceof MethodInsnNode) {
      return BasicValue.fromType(Type.getMethodType(((MethodInsnNode) insn).desc).getReturnType());
    }
    // Other n-ary instructions, such as MULTIANEWARRAY, leave a single one-slot reference.
    return BasicValue.SOME1;
  }

  @Override
  public final BasicValue ternaryOperation(
      AbstractInsnNode insn, BasicValue value1, BasicValue value2, BasicValue value3) {
    // The ternary instructions are array stores, which push nothing.
    return null;
  }

  @Override
  public final BasicValue binaryOperation(
      AbstractInsnNode insn, BasicValue value1, BasicValue value2) {
    // Two-slot results must be SOME2 so that frames reserve both stack slots; comparisons such as
    // LCMP fall to SOME1 because they produce an int.
    switch (insn.getOpcode()) {
      case LALOAD: // fallthrough
      case DALOAD: // fallthrough
      case LADD: // fallthrough
      case DADD: // fallthrough
      case LSUB: // fallthrough
      case DSUB: // fallthrough
      case LMUL: // fallthrough
      case DMUL: // fallthrough
      case LDIV: // fallthrough
      case DDIV: // fallthrough
      case LREM: // fallthrough
      case DREM: // fallthrough - binary long/double
      case LSHL: // fallthrough
      case LSHR: // fallthrough
      case LUSHR: // fallthrough
      case LAND: // fallthrough
      case LOR: // fallthrough
      case LXOR: // fallthrough - binary long
        return BasicValue.SOME2;
      case PUTFIELD:
        return null; // Assignment of a field pushes no value.
      case IF_ICMPEQ: // fallthrough
      case IF_ICMPNE: // fallthrough
      case IF_ICMPLT: // fallthrough
      case IF_ICMPGE: // fallthrough
      case IF_ICMPGT: // fallthrough
      case IF_ICMPLE: // fallthrough
      case IF_ACMPEQ: // fallthrough
      case IF_ACMPNE: // fallthrough
      case GOTO:
        // Branch instructions
        recordEffect(BRANCH_EFFECT, value1);
        break;
      default:
        break;
    }
    return BasicValue.SOME1;
  }

  @Override
  public final BasicValue unaryOperation(
      AbstractInsnNode insn, BasicValue value) {
    // Narrowing conversions such as L2I or D2F fall to the default and give SOME1, while widening
    // ones listed here give SOME2.
    switch (insn.getOpcode()) {
      case LNEG: // fallthrough
      case DNEG: // fallthrough
      case I2L: // fallthrough
      case I2D: // fallthrough
      case L2D: // fallthrough
      case F2L: // fallthrough
      case F2D: // fallthrough
      case D2L: // fallthrough - unary long/double
        return BasicValue.SOME2;
      case IFEQ: // fallthrough
      case IFNE: // fallthrough
      case IFLT: // fallthrough
      case IFGE: // fallthrough
      case IFGT: // fallthrough
      case IFLE: // fallthrough
      case GOTO: // fallthrough, unconditional branch
      case TABLESWITCH: // fallthrough, branch tables
      case LOOKUPSWITCH: // fallthrough
      case IFNULL: // fallthrough
      case IFNONNULL:
        // Branch
        recordEffect(BRANCH_EFFECT, value);
        break;
      case GETFIELD: {
        FieldInsnNode fieldNode = (FieldInsnNode) insn;
        // The size comes from the field descriptor, so a field with descriptor "J" yields SOME2.
        return BasicValue.fromType(Type.getType(fieldNode.desc));
      }
      default:
        break;
    }
    return BasicValue.SOME1;
  }

  @Override
  public final BasicValue copyOperation(AbstractInsnNode insn, BasicValue value) {
    return value;
  }

  @Override
  public final BasicValue newOperation(final AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case LCONST_0: // fallthrough
      case LCONST_1: // fallthrough
      case DCONST_0: // fallthrough
      case DCONST_1: // fallthrough - constant long/double
        return BasicValue.SOME2;
      case LDC:
        final LdcInsnNode cst = (LdcInsnNode) insn;
        // A Long or Double constant yields SOME2, and strings, types and ints yield SOME1.
        return BasicValue.fromObject(cst.cst);
      case GETSTATIC: {
        final FieldInsnNode field = (FieldInsnNode) insn;
        return BasicValue.fromType(Type.getType(field.desc));
      }
      default:
        return BasicValue.SOME1;
    }
  }

  @Override
  public final BasicValue newParameterValue(
      final boolean isInstanceMethod, final int local, final Type type) {
    // Only local 0 of an instance method is the receiver; every other parameter is sized from its
    // type.
    return isInstanceMethod && local == 0 ? BasicValue.THIS : BasicValue.fromType(type);
  }

  @Override
  public final BasicValue newValue(Type type) {
    return BasicValue.fromType(type);
  }
}
