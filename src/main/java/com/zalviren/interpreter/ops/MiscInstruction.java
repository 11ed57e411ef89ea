/*
 * Each constant maps a group of opcodes to the handling the interpreter applies to their single
 * stack operand. The inherited frame-level `effects` pops that operand, or returns no effects when
 * the stack is empty, and passes it to the unary `effects` overload. A constant overrides that
 * overload, `provenances`, or both; any member it leaves alone falls back to no effects and a null
 * provenance. Several handlers call `tracker.increment()` once for each expression they build, so
 * the tracker's count grows with the number of operand provenances.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.BinaryOperation;
import com.zalviren.expression.visitor.FieldAssignment;
import com.zalviren.expression.visitor.TypeCheckEffect;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.expr.ArrayLengthProvenance;
import com.zalviren.cover.expr.FieldAccess;
import com.zalviren.cover.expr.InstanceOfProvenance;
import com.zalviren.cover.expr.InstructionExpression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.dataflow.ProvenanceInterpreter;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IincInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TypeInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

/**
 * This has a mixture of responsibilities which are effectively just what to do in particular
 * circumstances so as to remove clutter.
 */
public enum MiscInstruction implements ConditionalHandler {
    INC(IINC) {
        /**
         * As a nonstandard operation, the increment instruction actually adds the constant
         * operand to the referenced local variable. This doesn't show up as inputs on the
         * frame.
         */
        @Override
        public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                           final ProvenanceValue x,
                                           final ComplexityTracker tracker) {
            // The cast holds only because this constant is registered for IINC alone. The
            // increment becomes a constant operand of an integer add, so `iinc 1, 5` applied to a
            // local with provenance `a` yields IADD of `a` and 5.
            IincInsnNode fIn = (IincInsnNode) instruction;
            return ArithmeticOp.IADD.buildAbstractValue(
                    x,
                    new ProvenanceValue(false,
                            new ValueExpression(fIn.incr)),
                    tracker);
        }
    },
    /**
     * Records an equality constraint on the switch value for every case key.
     */
    SWITCH(TABLESWITCH, LOOKUPSWITCH) {
        // The opcode picks the cast, so each switch node reaches the helper that knows its layout;
        // neither helper touches the tracker.
        @Override
        public final Set<Visitable> effects(final AbstractInsnNode instruction,
                                        final ProvenanceValue switchValue,
                                        final ComplexityTracker tracker) {
            return instruction.getOpcode() == TABLESWITCH
                    ? recordTableswitchEffect((TableSwitchInsnNode)instruction, switchValue)
                    : recordLookupswitchEffect((LookupSwitchInsnNode)instruction, switchValue);
        }
    },
    /** Discard of values at return statement which never matter beyond the effects. */
    RETURN(IRETURN, LRETURN, FRETURN, DRETURN, ARETURN) {
    },
    /** Assignment of a value to a static field. */
    PUTSTATIC(Opcodes.PUTSTATIC) {
        @Override
        public final Set<Visitable> effects(final AbstractInsnNode instruction,
                                      final ProvenanceValue value,
                                      final ComplexityTracker tracker) {
            // The field is identified by owner and name only; the descriptor is not part of the
            // reference.
            FieldInsnNode fIn = (FieldInsnNode) instruction;
            FieldReference
                            field =
                    new FieldReference(
                            ClassName.of(fIn.owner), fIn.name);
            // A LinkedHashSet keeps the order of the value's provenances and drops equal
            // assignments. The tracker is incremented before each add, so a duplicate still
            // counts.
            final Set<Visitable> effects = new LinkedHashSet<>();
            value.provenances.stream()
                    .map((lhs) -> new FieldAssignment(null, field, lhs))
                    .forEach((e) -> {
                        tracker.increment();
                        effects.add(e);
                    });
            return effects;
        }

    },
    /**
     * Pushes one field access per provenance of the object reference, typed by the field
     * descriptor. Because `peek` is lazy, the tracker counts only as the stream is consumed when
     * the value is constructed.
     */
    GETFIELD(Opcodes.GETFIELD) {
        @Override
        public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                           final ProvenanceValue value,
                                           final ComplexityTracker tracker) {
            final FieldInsnNode fIn = (FieldInsnNode) instruction;
            FieldReference
                            field =
                    new FieldReference(
                            ClassName.of(fIn.owner), fIn.name);
            final Type type = Type.getType(fIn.desc);
            return new ProvenanceValue(type, value.provenances.stream()
                    .map((e) -> new FieldAccess(e, field))
                    .peek((fa) -> tracker.increment()));
        }
    },
    /**
     * The length operand is ignored: the new array's provenance is the allocating instruction
     * itself, whatever its size.
     */
    NEWARRAY(Opcodes.NEWARRAY, ANEWARRAY) {
        @Override
        public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                           final ProvenanceValue length,
                                           final ComplexityTracker tracker) {
            return new ProvenanceValue(false, new InstructionExpression(instruction));
        }
    },
    /**
     * One length expression per provenance of the array, always typed as int, with one tracker
     * increment for each.
     */
    ARRAYLENGTH(Opcodes.ARRAYLENGTH) {
        @Override
        public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                           final ProvenanceValue array,
                                           final ComplexityTracker tracker) {
            return new ProvenanceValue(
                    Type.INT_TYPE,
                    array.provenances.stream()
                            .map(ArrayLengthProvenance::new)
                            .peek((s) -> tracker.increment()));
        }
    },
    /**
     * Instructions that are not modelled: they have no effects and push no provenance.
     */
    UNSUPPORTED(ATHROW, MONITORENTER, MONITOREXIT) {
    },
    /**
     * The cast has two parts: the pushed value keeps its provenance, and an effect records the
     * type check.
     */
    CHECKCAST(Opcodes.CHECKCAST) {
        @Override
        public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                           final ProvenanceValue compatible,
                                           final ComplexityTracker tracker) {
            // A cast keeps the provenance of the value unchanged.
            return compatible;
        }

        @Override
        public final Set<Visitable> effects(final AbstractInsnNode instruction,
                                      final ProvenanceValue instance,
                                      final ComplexityTracker tracker) {
            return recordTypeCheck(instruction, instance, tracker);
        }
    },
    /**
     * One instanceof expression per provenance of the instance, against the instruction's type
     * descriptor. Unlike the type-check effects, this stream does not touch the tracker, and the
     * result is given `ProvenanceInterpreter.objectType` rather than an int type.
     */
    INSTANCEOF(Opcodes.INSTANCEOF) {
        @Override
        public final ProvenanceValue provenances(final AbstractInsnNode instruction,
                                           final ProvenanceValue instance,
                                           final ComplexityTracker tracker) {
            final TypeInsnNode tIn = (TypeInsnNode) instruction;
            final String name = tIn.desc;
            return new ProvenanceValue(ProvenanceInterpreter.objectType, instance.provenances.stream()
                    .map((e) -> new InstanceOfProvenance(e, name)));
        }

        @Override
        public final Set<Visitable> effects(final AbstractInsnNode instruction,
                                      final ProvenanceValue instance,
                                      final ComplexityTracker tracker) {
            return recordTypeCheck(instruction, instance, tracker);
        }
    };

    /**
     * Holds the opcodes passed to the constant's constructor; `getOpcodes` hands out this same
     * array.
     */
    public final int[] opcodes;

    MiscInstruction(final int... opcodes) {
        this.opcodes = opcodes;
    }

    /**
     * Fallback for constants with no observable effect, such as RETURN and UNSUPPORTED. The
     * operand has still been popped by the frame-level default before this runs.
     */
    @Override
    public Set<Visitable> effects(final AbstractInsnNode instruction,
                                        final ProvenanceValue x,
                                        final ComplexityTracker tracker) {
        return Collections.emptySet();
    }

    /**
     * Fallback for constants that push nothing, such as SWITCH, PUTSTATIC, RETURN and UNSUPPORTED;
     * callers get null here, not an empty value.
     */
    @Override
    public ProvenanceValue provenances(AbstractInsnNode instruction,
                                             ProvenanceValue value,
                                             ComplexityTracker tracker) {
        return null;
    }

    /**
     * Builds the cross product of case keys and value provenances. Keys {1, 7} with provenances
     * {a, b} give four effects: a==1, b==1, a==7 and b==7. The default branch adds nothing.
     */
    public Set<Visitable> recordLookupswitchEffect(final LookupSwitchInsnNode instruction,
                                                          final ProvenanceValue value) {
        // Each case key yields an equality constraint on the switch value.
        final Set<Visitable> effects = new LinkedHashSet<>();
        for (final int lhs : instruction.keys) {
            final ValueExpression rhs = new ValueExpression(lhs);
            value.provenances.forEach(
                    rval -> effects.add(new BinaryOperation(rval, rhs, ComparisonInstruction.EQ)));
        }
        return effects;
    }

    public Set<Visitable> recordTableswitchEffect(final TableSwitchInsnNode instruction,
                                                         final ProvenanceValue value) {
        // Each value in the table range yields an equality constraint on the switch value.
        final Set<Visitable> effects = new LinkedHashSet<>();
        // The range is inclusive at both ends: min 3 and max 5 give constraints for 3, 4 and 5.
        // When min is greater than max the loop never runs and the set stays empty.
        for (int i = instruction.min; i <= instruction.max; ++i) {
            final ValueExpression rhs = new ValueExpression(i);
            value.provenances.forEach(
                    rval -> effects.add(new BinaryOperation(rval, rhs, ComparisonInstruction.EQ)));
        }
        return effects;
    }

    public Set<Visitable> recordTypeCheck(final AbstractInsnNode instruction,
                                    final ProvenanceValue instance,
                                    final ComplexityTracker tracker) {
        // The cast to TypeInsnNode holds for both callers, CHECKCAST and INSTANCEOF, whose type is
        // in `desc`.
        final TypeInsnNode tIn = (TypeInsnNode) instruction;
        final String typeName = tIn.desc;
        // Records one type check against the instruction's type for every provenance of the value.
        final Set<Visitable> effects = new LinkedHashSet<>();
        instance.provenances.stream()
                .map((e) -> new TypeCheckEffect(e, typeName))
                .forEach((e) -> {
                    // One increment per created check, counted before the set can drop a
                    // duplicate.
                    tracker.increment();
                    effects.add(e);
                });
        return effects;
    }

    @Override
    public final int[] getOpcodes() {
        // The same array is returned on every call, so changes made by a caller are visible to all
        // later lookups.
        return opcodes;
    }
}
