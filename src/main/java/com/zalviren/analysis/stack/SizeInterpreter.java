/*
 * Classifies the object a static method returns, for the factory check: ASM's Analyzer runs this
 * interpreter over every path, each stack slot is reduced to a StackSize kind, and returnOperation
 * folds every ARETURN operand into one field that isNewReturned then reads. The call order needed
 * is to analyse first and query afterwards, with a fresh instance per method because the field is
 * never reset.
 */
package com.zalviren.analysis.stack;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Analyzes the stack to find whether a static method returns an object that it created
 * with {@code NEW} or read from a static field.
 *
 * <p>This class only tracks the stack elements needed to classify the returned value and
 * does not implement a full interpreter.
 */
public class SizeInterpreter extends Interpreter<StackSize> {

  public SizeInterpreter() {
    super(Opcodes.ASM9);
  }

  /**
   * Starts null, so the first ARETURN simply adopts its operand's kind; if the method has no
   * return at all, it stays null and isNewReturned answers false.
   */
  private StackSize returnedSize;

  /**
   * Gives only a size, never GET_STATIC_OR_NEW, so method results and instance field reads cannot
   * count as fresh objects. VOID gives null because no value is pushed.
   */
  private static StackSize sizeOf(Type returnType) {
    if (returnType == null) {
      return StackSize.TOP;
    }
    if (returnType.getSort() == Type.VOID) {
      return null;
    }
    if (returnType.getSize() == 1) {
      return StackSize.SIZE1;
    }
    return StackSize.SIZE2;
  }

  /**
   * Any type that is not long or double, including int, is marked GET_STATIC_OR_NEW; only its
   * reaching an ARETURN affects the verdict.
   */
  private static StackSize sizeOfDescriptor(String descriptor) {
    int sort;
    if ((sort = Type.getType(descriptor).getSort()) == Type.LONG || sort == Type.DOUBLE) {
      return StackSize.SIZE2;
    }
    return StackSize.GET_STATIC_OR_NEW;
  }

  /**
   * A null left side means no earlier value, so w is taken unchanged.
   */
  private static StackSize mergeValues(@Nullable StackSize v, @Nullable StackSize w) {
    if (v == null) {
      return w;
    }
    return v.mergeWith(w);
  }

  /**
   * @return {@code true} if {@link #returnOperation(AbstractInsnNode, StackSize, StackSize)}
   * identified that a brand new object was returned.
   */
  public boolean isNewReturned() {
    if (returnedSize == StackSize.GET_STATIC_OR_NEW) {
      return true;
    }
    return false;
  }

  @Override
  public StackSize merge(@Nullable StackSize v, @Nullable StackSize w) {
    return mergeValues(v, w);
  }

  @Override
  public void returnOperation(AbstractInsnNode insn, StackSize value, StackSize expected) {
    // A non-object return fixes the result at TOP, and later merges keep TOP.
    if (insn.getOpcode() != Opcodes.ARETURN) {
      returnedSize = StackSize.TOP;
    } else {
      // Merging across paths: new on one path and ACONST_NULL on another gives NULL merged with
      // GET_STATIC_OR_NEW, which is GET_STATIC_OR_NEW and still counts; new on one and a call
      // result (SIZE1) gives SIZE1 and does not.
      returnedSize = mergeValues(returnedSize, value);
    }
  }

  @Override
  public StackSize naryOperation(final AbstractInsnNode insn, List values) {
    switch (insn.getOpcode()) {
      case Opcodes.INVOKEVIRTUAL:
      case Opcodes.INVOKESPECIAL:
      case Opcodes.INVOKEINTERFACE:
        final MethodInsnNode methodInsnNode = ((MethodInsnNode) insn);
        return sizeOf(Type.getReturnType(methodInsnNode.desc));
      case Opcodes.INVOKESTATIC:
        final MethodInsnNode staticInsnNode = ((MethodInsnNode) insn);
        // synthetic accessors are classified like a static field read
        if (staticInsnNode.name.startsWith("access$")) {
          // The return descriptor is treated like a static field's, so an object result is
          // GET_STATIC_OR_NEW.
          return sizeOfDescriptor(Type.getReturnType(staticInsnNode.desc).getDescriptor());
        }
        return sizeOf(Type.getReturnType(staticInsnNode.desc));
      case Opcodes.INVOKEDYNAMIC:
        final InvokeDynamicInsnNode indyInstruction = ((InvokeDynamicInsnNode) insn);
        return sizeOf(Type.getReturnType(indyInstruction.desc));
      default:
        return StackSize.SIZE1;
    }
  }

  @Override
  public StackSize ternaryOperation(AbstractInsnNode insn,
                                    StackSize value1,
                                    StackSize value2,
                                    StackSize value3) {
    // Only array stores reach here, and they push nothing.
    return null;
  }

  @Override
  public StackSize binaryOperation(AbstractInsnNode insn, StackSize value1, StackSize value2) {
    switch (insn.getOpcode()) {
      case Opcodes.LALOAD:
      case Opcodes.DALOAD:
        return StackSize.SIZE2;
      case Opcodes.LCMP:
      case Opcodes.DCMPL:
      case Opcodes.DCMPG:
        return StackSize.SIZE1;
      default:
        // Other opcodes pass on the first operand's kind.
        return value1;
    }
  }

  @Override
  public StackSize unaryOperation(AbstractInsnNode insn, StackSize value) {
    switch (insn.getOpcode()) {
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
        return StackSize.SIZE2;
      case Opcodes.L2I:
      case Opcodes.L2F:
      case Opcodes.D2I:
      case Opcodes.D2F:
        return StackSize.SIZE1;
      case Opcodes.GETFIELD:
        assert insn instanceof FieldInsnNode : "Can't case to FieldInsnNode";
        final FieldInsnNode fieldInsnNode = (FieldInsnNode) insn;
        return sizeOf(Type.getType(fieldInsnNode.desc));
      default:
        // CHECKCAST lands here, so a cast applied to a new object keeps GET_STATIC_OR_NEW.
        return value;
    }
  }

  @Override
  public StackSize copyOperation(AbstractInsnNode insn, StackSize value) {
    // Loads, stores and DUP pass the kind through, so a NEW stored in a local and reloaded before
    // ARETURN is still recognised.
    return value;
  }

  @Override
  public StackSize newOperation(AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case Opcodes.ACONST_NULL:
        return StackSize.NULL;
      case Opcodes.NEW:
        return StackSize.GET_STATIC_OR_NEW;
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        return StackSize.SIZE2;
      case Opcodes.LDC:
        final LdcInsnNode ldcInsnNode = ((LdcInsnNode) insn);
        if (ldcInsnNode.cst instanceof Long || ldcInsnNode.cst instanceof Double) {
          return StackSize.SIZE2;
        }
        return StackSize.SIZE1;
      case Opcodes.GETSTATIC:
        final FieldInsnNode fieldInsnNode = ((FieldInsnNode) insn);
        return sizeOfDescriptor(fieldInsnNode.desc);
      default:
        return StackSize.SIZE1;
    }
  }

  @Override
  public StackSize newValue(Type type) {
    // Covers parameters, locals and exception values, which therefore carry only sizes.
    return sizeOf(type);
  }
}
