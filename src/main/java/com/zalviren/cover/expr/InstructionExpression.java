/*
 * Wraps a single ASM instruction node so it can appear as a leaf expression. Equality and hashing
 * defer to the node, and visitors receive the raw instruction.
 */
package com.zalviren.cover.expr;

import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.Objects;

/**
 * Some expressions are derived from noteworthy instructions.
 */
public final class InstructionExpression implements Expression {
  private AbstractInsnNode insn;

  /**
   * Reference an {@link AbstractInsnNode instruction}.
   *
   * @param insn Noteworthy instruction.
   */
  public InstructionExpression(AbstractInsnNode insn) {
    this.insn = Objects.requireNonNull(insn);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InstructionExpression)) {
      return false;
    }
    final InstructionExpression that = (InstructionExpression) o;
    // Matches only when the wrapped instruction nodes are equal by AbstractInsnNode.equals. Two
    // separately created nodes with the same opcode are not matched through any opcode comparison
    // here.
    return this.insn.equals(that.insn);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(insn);
  }

  @Override
  public final String toString() {
    // Always prefixes "new:", whatever kind of instruction is wrapped.
    return new StringBuilder()
      .append("new:")
      .append(insn)
      .toString();
  }

  @Override
  public final <T> T accept(ExpressionVisitor<T> visitor, int depth) {
    // The visitor gets the node itself and can inspect its opcode.
    return visitor.visitInsn(insn, depth);
  }
}
