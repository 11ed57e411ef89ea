package com.zalviren.analysis.fields;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.AnalyzerAdapter;

import java.util.function.Consumer;

/**
 * Reports the names of fields that are written on {@code this} within a method.
 */
public final class ThisFieldWriteAdapter extends AnalyzerAdapter {

  private final Consumer<String> fieldWriteListener;

  /**
   * @param owner name of the method's class.
   * @param access the method's access flags.
   * @param name the name of the method.
   * @param desc the method's descriptor.
   * @param methodVisitor the method visitor to which this visitor adapter will delegate calls.
   * @param fieldWriteListener   that is called with the name of each field written on
   *                             {@code this}.
   */
  public ThisFieldWriteAdapter(
      String owner,
      int access,
      String name,
      String desc,
      MethodVisitor methodVisitor,
      Consumer<String> fieldWriteListener) {
    super(Opcodes.ASM9, owner, access, name, desc, methodVisitor);
    this.fieldWriteListener = fieldWriteListener;
  }

  @Override
  public final void visitVarInsn(int opcode, int var) {
    super.visitVarInsn(opcode, var);
    if (opcode == Opcodes.ALOAD && var == 0) {
      // Mark slot 0's load so a later PUTFIELD can tell writes on this from writes on other
      // references.
      stack.set(stack.size() - 1, "<this>");
    }
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // The receiver sits below the value, and a long or double value takes two entries: with a long
    // field the stack ends "<this>", LONG, TOP, and size - 1 - 2 lands on the receiver.
    boolean thisPutField = opcode == Opcodes.PUTFIELD && stack.get(stack.size() - 1 - Type.getType(desc).getSize()).equals("<this>");
    if (thisPutField) {
      fieldWriteListener.accept(name);
    }
    // This must run after the check, since the superclass pops both operands.
    super.visitFieldInsn(opcode, owner, name, desc);
  }
}
