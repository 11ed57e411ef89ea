/*
 * Models the two-operand conditional branch instructions as comparison relations. For each pair of
 * provenances from its operands it records one BinaryOperation effect, and it reports no
 * provenance for a result. flip gives the relation that holds when the two operands swap places.
 * This lets a condition be restated with its sides reversed.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.BinaryOperation;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.LinkedHashSet;
import java.util.Set;

public enum Comparison implements OpcodeEffect, Negatable {
	/**
	 * EQ and NE also handle the reference-equality branches, so one constant covers both int and
	 * object operands.
	 */
	EQ(Opcodes.IF_ICMPEQ, Opcodes.IF_ACMPEQ),
	NE(Opcodes.IF_ICMPNE, Opcodes.IF_ACMPNE),
	LT(Opcodes.IF_ICMPLT),
	LE(Opcodes.IF_ICMPLE),
	GT(Opcodes.IF_ICMPGT),
	GE(Opcodes.IF_ICMPGE);

	public final int[] opcodes;

	Comparison(final int... opcodes) {
		this.opcodes = opcodes;
	}

	@Override
	public final Set<Visitable> effects(final AbstractInsnNode insn, final ProvenanceValue left,
			final ProvenanceValue right, final ComplexityTracker budget) {
		// One BinaryOperation per left-by-right pair, so operands with 2 and 3 provenances yield
		// up to 6 effects and 6 budget steps.
		final LinkedHashSet<Visitable> set = new LinkedHashSet<>();
		left.provenances.forEach(
				lhs -> right.provenances.forEach(rhs -> {
					budget.increment();
					set.add(new BinaryOperation(lhs, rhs, this));
				}));
		return set;
	}

	/**
	 * Comparisons can not be described by provenance statements.
	 */
	@Override
	public final ProvenanceValue provenances(final AbstractInsnNode insn, final ProvenanceValue left,
			final ProvenanceValue right, final ComplexityTracker budget) {
		return null;
	}

	@Override
	public final int[] getOpcodes() {
		// The constant's own array is returned, not a copy, so callers must not modify it.
		return this.opcodes;
	}

	@Override
	public final Negatable flip() {
		// Swaps operand order rather than negating: a < b holds exactly when b > a, while EQ and
		// NE are symmetric and map to themselves.
		switch (this) {
		case LT:
			return GT;
		case LE:
			return GE;
		case NE:
			return NE;
		case GT:
			return LT;
		case EQ:
			return EQ;
		case GE:
			return LE;

		// Every one of the six constants has a case above, so this branch runs only if a constant
		// is added without one.
		default:
			throw new IllegalArgumentException(this.name());
		}
	}
}
