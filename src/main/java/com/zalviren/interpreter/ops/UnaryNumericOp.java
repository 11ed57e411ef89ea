/*
 * Models JVM unary numeric instructions, negation and conversions between primitives, as constants
 * that each pair an ASM opcode with a flag for a two-slot (long or double) result. Each constant's
 * apply computes the concrete result on a boxed operand. buildAbstractValue runs over every
 * provenance expression of an operand: constants are folded through apply, and any other
 * expression is wrapped in a TypedExpression tagged with the constant. provenances delegates to
 * it, effects is always empty, and getOpcodes reports the one opcode.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.TypedExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Handles unary numeric operations and casting between numeric primitives.
 */
public enum UnaryNumericOp implements ConditionalHandler, Function<Object, Object> {
  /**
   * Goes through NumericValues.toInt so a Byte, Short, Character or Integer box is accepted, since
   * all of these sit on the JVM stack as int.
   */
  INEG(Opcodes.INEG,false) {
    @Override
    public final Object apply(final Object integer) {
      return -NumericValues.toInt(integer);
    }
  },

  /**
   * Operand must be a Long box, otherwise the cast throws ClassCastException.
   */
  LNEG(Opcodes.LNEG, true) {
    @Override
    public final Object apply(final Object number) {
      return -((Long)number);
    }
  },

  FNEG(Opcodes.FNEG,false) {
    @Override
    public final Object apply(final Object number) {
      return -((Float)number);
    }
  },

  DNEG(Opcodes.DNEG,true) {
    @Override
    public final Object apply(final Object number) {
      return -((Double)number);
    }
  },

  /**
   * byteValue keeps only the low 8 bits, e.g. 200 becomes -56.
   */
  I2B(Opcodes.I2B, false) {
    @Override
    public final Object apply(final Object integer) {
      return Integer.valueOf(NumericValues.toInt(integer)).byteValue();
    }
  },

  /**
   * Unlike the other int conversions, this casts straight to Number, so the operand must be a
   * Number box; e.g. 65 becomes 'A'.
   */
  I2C(Opcodes.I2C, false) {
    @Override
    public final Object apply(final Object integer) {
      return (char)((Number)integer).intValue();
    }
  },

  /**
   * Keeps the low 16 bits, e.g. 70000 becomes 4464.
   */
  I2S(Opcodes.I2S, false) {
    @Override
    public final Object apply(final Object integer) {
      return Integer.valueOf(NumericValues.toInt(integer)).shortValue();
    }
  },

  I2L(Opcodes.I2L, true) {
    @Override
    public final Object apply(final Object integer) {
      return Integer.valueOf(NumericValues.toInt(integer)).longValue();
    }
  },

  I2F(Opcodes.I2F, false) {
    @Override
    public final Object apply(final Object integer) {
      return Integer.valueOf(NumericValues.toInt(integer)).floatValue();
    }
  },

  I2D(Opcodes.I2D, true) {
    @Override
    public final Object apply(final Object integer) {
      return Integer.valueOf(NumericValues.toInt(integer)).doubleValue();
    }
  },

  /**
   * Keeps the low 32 bits, e.g. 4294967297L becomes 1.
   */
  L2I(Opcodes.L2I, false) {
    @Override
    public final Object apply(final Object number) {
      return ((Long)number).intValue();
    }
  },

  L2F(Opcodes.L2F, false) {
    @Override
    public final Object apply(final Object number) {
      return ((Long)number).floatValue();
    }
  },

  L2D(Opcodes.L2D, true) {
    @Override
    public final Object apply(final Object number) {
      return ((Long)number).doubleValue();
    }
  },

  /**
   * Follows Java narrowing: NaN gives 0 and out-of-range values saturate to Integer.MIN_VALUE or
   * MAX_VALUE.
   */
  F2I(Opcodes.F2I, false) {
    @Override
    public final Object apply(final Object number) {
      return ((Float)number).intValue();
    }
  },

  F2L(Opcodes.F2L, true) {
    @Override
    public final Object apply(final Object number) {
      return ((Float)number).longValue();
    }
  },

  F2D(Opcodes.F2D, true) {
    @Override
    public final Object apply(final Object number) {
      return ((Float)number).doubleValue();
    }
  },

  D2I(Opcodes.D2I, false) {
    @Override
    public final Object apply(final Object number) {
      return ((Double)number).intValue();
    }
  },

  D2L(Opcodes.D2L, true) {
    @Override
    public final Object apply(final Object number) {
      return ((Double)number).longValue();
    }
  },

  D2F(Opcodes.D2F, false) {
    @Override
    public final Object apply(final Object number) {
      return ((Double)number).floatValue();
    }
  };

  public final int opcode;
  /**
   * True exactly for the constants yielding long or double: LNEG, DNEG, I2L, I2D, L2D, F2L, F2D
   * and D2L.
   */
  public final boolean returnsSize2;

  UnaryNumericOp(final int opcode, final boolean returnsSize2) {
    this.opcode = opcode;
    this.returnsSize2 = returnsSize2;
  }

  /**
   * The instruction node and the tracker are ignored; only the operand's provenances decide the
   * result.
   */
  @Override
  public ProvenanceValue provenances(
      final AbstractInsnNode node,
      final ProvenanceValue value,
      final ComplexityTracker context) {
    return buildAbstractValue(value);
  }

  @Override
  public Set<Visitable> effects(AbstractInsnNode node, ProvenanceValue value, ComplexityTracker context) {
    return Collections.emptySet();
  }

  /**
   * Folds constant operands and wraps every other operand in a {@link TypedExpression}.
   */
  public ProvenanceValue buildAbstractValue(ProvenanceValue value) {
    // Insertion order is kept, and operands that fold to the same constant can collapse, e.g. I2B
    // on constants 256 and 0 folds both to byte 0.
    Set<Expression> values = new LinkedHashSet<>();
    for (Expression expression : value.provenances) {
      if (expression instanceof ValueExpression) {
        Object result = apply(((ValueExpression)expression).value);
        values.add(new ValueExpression(result));
      } else {
        // Non-constant operands stay symbolic, recording this constant as the operation applied.
        values.add(new TypedExpression(expression, this));
      }
    }
    // The size flag comes from the op, not the operand, so e.g. I2L turns a one-slot int into a
    // two-slot result.
    return new ProvenanceValue(returnsSize2, values);
  }

  @Override
  public int[] getOpcodes() {
    return new int[] { opcode };
  }
}
