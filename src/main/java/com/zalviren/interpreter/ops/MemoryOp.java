/*
 * Turns array loads and instance field stores into provenance data. Loads produce one
 * ArrayLoadValue per pairing of array and index provenance; PUTFIELD produces one FieldAssignment
 * effect per pairing of target and value provenance. Each pairing costs one budget step, and the
 * inherited defaults give no effect for loads and no value for stores.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.FieldAssignment;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.expr.ArrayLoadValue;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum MemoryOp implements OpcodeEffect {
	/**
	 * All single-slot element loads share this constant and are typed as INT_TYPE, float and
	 * reference loads included.
	 */
	IALOAD(Opcodes.IALOAD, Opcodes.FALOAD, Opcodes.AALOAD, Opcodes.BALOAD, Opcodes.CALOAD, Opcodes.SALOAD) {
		@Override
		public final ProvenanceValue provenances(final AbstractInsnNode insn, final ProvenanceValue array,
				final ProvenanceValue index, final ComplexityTracker budget) {
			// Every array provenance is paired with every index provenance: 2 arrays and 3 indexes
			// give 6 values and 6 budget steps; an empty set on either side gives a value with no
			// expressions.
			return new ProvenanceValue(Type.INT_TYPE, array.provenances.stream().flatMap(a -> index.provenances.stream()
					.map(i -> {
						budget.increment();
						return new ArrayLoadValue(a, i);
					})));
		}
	},
	/**
	 * Two-slot element loads, long and double, typed as LONG_TYPE.
	 */
	LALOAD(Opcodes.LALOAD, Opcodes.DALOAD) {
		@Override
		public final ProvenanceValue provenances(final AbstractInsnNode insn, final ProvenanceValue array,
				final ProvenanceValue index, final ComplexityTracker budget) {
			return new ProvenanceValue(Type.LONG_TYPE, array.provenances.stream().flatMap(a -> index.provenances.stream()
					.map(i -> {
						budget.increment();
						return new ArrayLoadValue(a, i);
					})));
		}
	},
	PUTFIELD(Opcodes.PUTFIELD) {
		@Override
		public final Set<Visitable> effects(final AbstractInsnNode insn, final ProvenanceValue target,
				final ProvenanceValue value, final ComplexityTracker budget) {
			final LinkedHashSet<Visitable> set = new LinkedHashSet<>();
			final FieldInsnNode field = (FieldInsnNode) insn;
			final FieldReference fieldReference =
					new FieldReference(ClassName.of(field.owner), field.name);
			// Same pairing as the loads: 2 targets and 2 values give 4 assignments; the
			// LinkedHashSet keeps insertion order and stores equal assignments once.
			target.provenances.forEach(t -> value.provenances.forEach(v -> {
				budget.increment();
				set.add(new FieldAssignment(t, fieldReference, v));
			}));
			return set;
		}
	};

	public final int[] opcodes;

	MemoryOp(final int... opcodes) {
		this.opcodes = opcodes;
	}

	@Override
	public Set<Visitable> effects(final AbstractInsnNode insn, final ProvenanceValue array, final ProvenanceValue index, final ComplexityTracker budget) {
		// No effect is recorded by default.
		return Collections.emptySet();
	}

	@Override
	public ProvenanceValue provenances(final AbstractInsnNode insn, final ProvenanceValue left, final ProvenanceValue right, final ComplexityTracker budget) {
		return null;
	}

	@Override
	public int[] getOpcodes() {
		return this.opcodes;
	}
}
