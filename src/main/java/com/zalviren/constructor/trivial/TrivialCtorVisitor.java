package com.zalviren.constructor.trivial;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

/**
 * Visitor implementation for recognising "trivial" constructors
 */
public final class TrivialCtorVisitor extends MethodVisitor {

  /** Visitor state */
  private int state;

  /** Construct visitor */
  public TrivialCtorVisitor() {
    // ASM9 is the API level passed to MethodVisitor, which decides which visit callbacks this
    // visitor can receive.
    super(ASM9);
    state = 0;
  }

  @Override
  public final void visitInsn(int opcode) {
    // RETURN [state 2 -> 3]
    if (state == 2 && opcode == RETURN) {
      state = 3;
    } else {
      // Any other zero-operand instruction, or any such instruction arriving after RETURN, rejects
      // the constructor.
      state = 4;
    }
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    // This and the other handlers without an accepting transition force state 4; callbacks not
    // overridden here, such as labels, line numbers and frames, leave the state unchanged.
    state = 4;
  }

  @Override
  public final void visitVarInsn(int opcode, int varIndex) {
    // ALOAD 0 [state 0 -> 1]
    if (state == 0 && opcode == ALOAD && varIndex == 0) {
      // Only the very first instruction may load the receiver from slot 0.
      state = 1;
    } else {
      state = 4;
    }
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    state = 4;
  }

  @Override
  public final void visitFieldInsn(
      int opcode, String owner, String name, String descriptor) {
    state = 4;
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean itf) {
    // INVOKESPECIAL <init> ()V [state 1 -> 2]
    if (state == 1 && opcode == INVOKESPECIAL && name.equals("<init>")
        && desc.equals("()V")) {
      // Matching desc ()V limits this to a no-argument <init> call; the owner is not compared.
      state = 2;
    } else {
      state = 4;
    }
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String desc, Handle bsm, Object... args) {
    state = 4;
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    state = 4;
  }

  @Override
  public final void visitLdcInsn(Object cst) {
    state = 4;
  }

  @Override
  public final void visitIincInsn(int var, int increment) {
    state = 4;
  }

  @Override
  public final void visitTableSwitchInsn(
      int min, int max, Label dflt, Label... labels) {
    state = 4;
  }

  @Override
  public final void visitLookupSwitchInsn(
      Label dflt, int[] keys, Label[] labels) {
    state = 4;
  }

  @Override
  public final void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    state = 4;
  }

  @Override
  public final void visitTryCatchBlock(
      Label start, Label end, Label handler, String type) {
    // A try/catch block rejects the body even when its instructions would otherwise match.
    state = 4;
  }

  /**
   * True only after exactly ALOAD 0, INVOKESPECIAL <init>()V, RETURN in that order, so it should
   * be read once the whole method has been visited.
   */
  public final boolean isTrivial() {
    if (state == 3) {
      return true;
    }
    return false;
  }
}
