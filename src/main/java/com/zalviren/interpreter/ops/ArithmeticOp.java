/*
 * Models the JVM's two-operand arithmetic, bitwise, shift and compare instructions for a
 * provenance analysis. Each constant computes its instruction on concrete operands through apply.
 * buildAbstractValue lifts that to provenance sets: it folds constant pairs into new constants and
 * wraps pairs with a symbolic side in BinaryOpValue nodes. It charges the shared ComplexityTracker
 * once per produced element. The OpcodeEffect methods expose the result as the instruction's
 * provenance, report no side effects and map each constant to its single opcode.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceUtils;
import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.expr.BinaryOpValue;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;

public enum ArithmeticOp implements OpcodeEffect, BiFunction<Object, Object, Object> {
	IADD(Opcodes.IADD) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Int arithmetic wraps silently like iadd, so Integer.MAX_VALUE + 1 folds to
			// Integer.MIN_VALUE.
			return NumericValues.toInt(l) + NumericValues.toInt(r);
		}
	},
	ISUB(Opcodes.ISUB) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return NumericValues.toInt(l) - NumericValues.toInt(r);
		}
	},
	IMUL(Opcodes.IMUL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return NumericValues.toInt(l) * NumericValues.toInt(r);
		}
	},
	IDIV(Opcodes.IDIV) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// A zero divisor yields null instead of throwing ArithmeticException, so no number is
			// folded for it; Integer.MIN_VALUE / -1 still wraps to Integer.MIN_VALUE.
			if (NumericValues.toInt(r) == 0) {
				return null;
			}
			return NumericValues.toInt(l) / NumericValues.toInt(r);
		}
	},
	IREM(Opcodes.IREM) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Same zero guard as IDIV; the result takes the dividend's sign, so -7 % 3 folds to
			// -2.
			if (NumericValues.toInt(r) == 0) {
				return null;
			}
			return NumericValues.toInt(l) % NumericValues.toInt(r);
		}
	},
	IOR(Opcodes.IOR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return NumericValues.toInt(l) | NumericValues.toInt(r);
		}
	},
	IAND(Opcodes.IAND) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return NumericValues.toInt(l) & NumericValues.toInt(r);
		}
	},
	IXOR(Opcodes.IXOR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return NumericValues.toInt(l) ^ NumericValues.toInt(r);
		}
	},
	ISHL(Opcodes.ISHL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Java masks an int shift distance to its low five bits, so 1 << 33 folds to 2.
			return NumericValues.toInt(l) << NumericValues.toInt(r);
		}
	},
	ISHR(Opcodes.ISHR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return NumericValues.toInt(l) >> NumericValues.toInt(r);
		}
	},
	IUSHR(Opcodes.IUSHR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Zero-fills from the left, so -1 >>> 28 folds to 15.
			return NumericValues.toInt(l) >>> NumericValues.toInt(r);
		}
	},
	LADD(Opcodes.LADD) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Long operands are cast directly, so a non-Long argument throws ClassCastException
			// and a null one throws NullPointerException.
			return (Long) l + (Long) r;
		}
	},
	LSUB(Opcodes.LSUB) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l - (Long) r;
		}
	},
	LMUL(Opcodes.LMUL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l * (Long) r;
		}
	},
	LDIV(Opcodes.LDIV) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Same zero-divisor guard as IDIV, returning null for a zero long divisor.
			if ((Long) r == 0) {
				return null;
			}
			return (Long) l / (Long) r;
		}
	},
	LREM(Opcodes.LREM) {
		@Override
		public final Object apply(final Object l, final Object r) {
			if ((Long) r == 0) {
				return null;
			}
			return (Long) l % (Long) r;
		}
	},
	LOR(Opcodes.LOR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l | (Long) r;
		}
	},
	LAND(Opcodes.LAND) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l & (Long) r;
		}
	},
	LXOR(Opcodes.LXOR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l ^ (Long) r;
		}
	},
	LSHL(Opcodes.LSHL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// The shift distance is an int, as with lshl, and Java masks it to six bits, so 1L <<
			// 65 folds to 2.
			return (Long) l << NumericValues.toInt(r);
		}
	},
	LSHR(Opcodes.LSHR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l >> NumericValues.toInt(r);
		}
	},
	LUSHR(Opcodes.LUSHR) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Long) l >>> NumericValues.toInt(r);
		}
	},
	FADD(Opcodes.FADD) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Float) l + (Float) r;
		}
	},
	FSUB(Opcodes.FSUB) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Float) l - (Float) r;
		}
	},
	FMUL(Opcodes.FMUL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Float) l * (Float) r;
		}
	},
	FDIV(Opcodes.FDIV) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Float division has no zero guard because IEEE 754 defines it: 1f / 0f is Infinity
			// and 0f / 0f is NaN.
			return (Float) l / (Float) r;
		}
	},
	FREM(Opcodes.FREM) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// Truncating remainder: 5.5f % 2f is 1.5f, and a zero divisor gives NaN.
			return (Float) l % (Float) r;
		}
	},
	DADD(Opcodes.DADD) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Double) l + (Double) r;
		}
	},
	DSUB(Opcodes.DSUB) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Double) l - (Double) r;
		}
	},
	DMUL(Opcodes.DMUL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Double) l * (Double) r;
		}
	},
	DDIV(Opcodes.DDIV) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Double) l / (Double) r;
		}
	},
	DREM(Opcodes.DREM) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return (Double) l % (Double) r;
		}
	},
	LCMP(Opcodes.LCMP) {
		@Override
		public final Object apply(final Object l, final Object r) {
			// The compare instructions are never folded; apply returns null for every operand
			// pair.
			return null;
		}
	},
	FCMPL(Opcodes.FCMPL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return null;
		}
	},
	FCMPG(Opcodes.FCMPG) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return null;
		}
	},
	DCMPL(Opcodes.DCMPL) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return null;
		}
	},
	DCMPG(Opcodes.DCMPG) {
		@Override
		public final Object apply(final Object l, final Object r) {
			return null;
		}
	},
	;

	/**
	 * The single JVM opcode this constant models, as reported by getOpcodes.
	 */
	public final int opcode;

	ArithmeticOp(final int opcode) {
		this.opcode = opcode;
	}

	/**
	 * Builds the provenance set for this instruction from its two operand sets, counting one
	 * budget step per produced element. Example for IADD with left {3, x} and right {4}: 3 and 4
	 * fold to 7, and x pairs with 4 to give x + 4, so the result is {7, x + 4}. With left {3} and
	 * right {y}, only the third step runs, giving {3 + y}.
	 */
	public ProvenanceValue buildAbstractValue(final ProvenanceValue left, final ProvenanceValue right,
			final ComplexityTracker budget) {
		// Insertion-ordered sets drop duplicate constants and expressions while keeping the
		// operand order stable in the output.
		final Set<Expression> productsLeft = new LinkedHashSet<>();
		final Set<Expression> productsRight = new LinkedHashSet<>();
		final Set<Object> constantsLeft = new LinkedHashSet<>();
		final Set<Object> constantsRight = new LinkedHashSet<>();

		// Splits each side into concrete values unwrapped from ValueExpression and symbolic
		// expressions kept whole.
		left.provenances.forEach(l -> {
			if (l instanceof ValueExpression) {
				constantsLeft.add(((ValueExpression) l).value);
			} else {
				productsLeft.add(l);
			}
		});
		right.provenances.forEach(r -> {
			if (r instanceof ValueExpression) {
				constantsRight.add(((ValueExpression) r).value);
			} else {
				productsRight.add(r);
			}
		});

		// both sides constant: fold them.
		final Set<Expression> provenances =
				(Set) constantsLeft.stream().flatMap(l -> constantsRight.stream().map(r -> this.apply(l, r)))
						.map(ValueExpression::new).peek(x -> budget.increment())
						.collect(StreamCollectors.toSet());
		// left being symbolic.
		productsLeft.stream().flatMap(l -> right.provenances.stream().map(r -> new BinaryOpValue(l, r, this)))
				.peek(x -> budget.increment())
				.forEach(provenances::add);
		// right being symbolic.
		constantsLeft.stream()
				.flatMap(l -> productsRight.stream().map(r -> new BinaryOpValue(new ValueExpression(l), r, this)))
				.peek(x -> budget.increment())
				.forEach(provenances::add);

		// The result is wide when the left operand is, except for LCMP, DCMPL and DCMPG, which
		// push an int. The collected set is then bounded by ProvenanceUtils.limitValues.
		return new ProvenanceValue(left.wide && this != LCMP && this != DCMPL && this != DCMPG,
				ProvenanceUtils.limitValues(provenances));
	}

	@Override
	public ProvenanceValue provenances(final AbstractInsnNode insn, final ProvenanceValue left,
			final ProvenanceValue right, final ComplexityTracker budget) {

		// The instruction node is not consulted; the result depends only on the operands and this
		// constant.
		return this.buildAbstractValue(left, right, budget);
	}

	@Override
	public Set<Visitable> effects(final AbstractInsnNode insn, final ProvenanceValue left,
			final ProvenanceValue right, final ComplexityTracker budget) {
		// Arithmetic contributes no effect statements, only the provenance of its result.
		return Collections.emptySet();
	}

	@Override
	public int[] getOpcodes() {
		// A new one-element array is returned on each call.
		return new int[] {this.opcode};
	}
}
