/*
 * Maps method-invocation bytecodes and MULTIANEWARRAY to the symbolic values and side effects the
 * provenance interpreter tracks. Each constant handles one or more opcodes, reports how many stack
 * operands it consumes, and turns argument provenances into a result ProvenanceValue or a set of
 * Visitable effects. Ordinary invokes first let StreamInterpreter model the call, then fall back
 * to one MethodCall or MethodCallExpression per argument list from argumentStream.
 */
package com.zalviren.interpreter.ops;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.expression.visitor.InvokeDynamic;
import com.zalviren.expression.visitor.MethodCall;
import com.zalviren.a.a.c.state.AbstractEvaluator;
import com.zalviren.dataflow.ProvenanceInterpreter;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.InstructionExpression;
import com.zalviren.cover.expr.InvokeDynamicValue;
import com.zalviren.cover.expr.LambdaExpression;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum InvokeOp implements OpcodeHandler, EffectHandlers.VarArgsEffectHandler {
	/**
	 * Models a multi-dimensional array allocation as one opaque expression wrapping the
	 * instruction node itself, ignoring the dimension operands.
	 */
	MULTIANEWARRAY(Opcodes.MULTIANEWARRAY) {
		@Override
		public final ProvenanceValue provenances(final AbstractInsnNode insn,
				final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
			return new ProvenanceValue(
					false,
					new Expression[] {
							new InstructionExpression(insn)});
		}

		// Declares zero operands whatever the dimension count, matching provenances, which never
		// reads its arguments.
		@Override
		public final int numberOfArguments(final AbstractInsnNode insn) {
			return 0;
		}
	},
	/**
	 * Covers the four non-dynamic invoke opcodes; the target is rebuilt from owner, name and
	 * descriptor, with the owner converted to a Java class name.
	 */
	INVOKE(Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL, Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE) {
		@Override
		public final Set<Visitable> effects(final AbstractInsnNode insn,
				final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
			final LinkedHashSet<Visitable> set = new LinkedHashSet<>();
			final MethodInsnNode m = (MethodInsnNode) insn;
			final MethodReference method =
					MethodReference.of(ClassNames.toJavaName(m.owner), m.name, m.desc);
			final boolean isStatic = m.getOpcode() == Opcodes.INVOKESTATIC;
			// StreamInterpreter gets the first chance; when it returns a result, that set is
			// returned as is and no MethodCall effects are added.
			final Optional<Set<Visitable>> streamEffects = StreamInterpreter.interpretEffects(method, arguments, budget);
			if (streamEffects.isPresent()) {
				return streamEffects.get();
			}
			// One MethodCall per argument list from argumentStream, each costing one budget step
			// and recording whether the call is static.
			this.argumentStream(arguments, budget).forEach(a -> {
				budget.increment();
				set.add(new MethodCall(method, isStatic, a));
			});
			return set;
		}

		@Override
		public final ProvenanceValue provenances(final AbstractInsnNode insn,
				final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
			final MethodInsnNode m = (MethodInsnNode) insn;
			final Type returnType = Type.getMethodType(m.desc).getReturnType();
			final MethodReference method =
					MethodReference.of(ClassNames.toJavaName(m.owner), m.name, m.desc);

			// A void method pushes nothing, so null is returned before StreamInterpreter is
			// consulted.
			if (returnType.getSort() == Type.VOID) {
				return null;
			}
			final Optional<ProvenanceValue> streamEffects = StreamInterpreter.interpret(method, arguments, budget);
			if (streamEffects.isPresent()) {
				return streamEffects.get();
			}
			// Fallback: one MethodCallExpression per argument list, typed by the return type; the
			// budget increment sits inside the lazy map, so it is charged as the stream is
			// consumed.
			return new ProvenanceValue(
					returnType,
					this.argumentStream(arguments, budget).map(a -> {
						budget.increment();
						return new MethodCallExpression(method, a);
					}));
		}

		@Override
		public final int numberOfArguments(final AbstractInsnNode insn) {
			// The receiver counts as one operand except for INVOKESTATIC, and each descriptor type
			// counts once, long and double included. INVOKEVIRTUAL with (ILjava/lang/String;)Z
			// gives 1 + 2 = 3; INVOKESTATIC with it gives 2.
			return (insn.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1) + Type.getArgumentTypes(((MethodInsnNode) insn).desc).length;
		}
	},
	INVOKEDYNAMIC(Opcodes.INVOKEDYNAMIC) {
		@Override
		public final ProvenanceValue provenances(final AbstractInsnNode insn,
				final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
			final InvokeDynamicInsnNode method = (InvokeDynamicInsnNode) insn;
			// A call site bootstrapped by the class named in
			// ProvenanceInterpreter.lambdaFactoryName is treated as lambda creation, its second
			// bootstrap argument read as the target method handle.
			if (ProvenanceInterpreter.lambdaFactoryName.equals(method.bsm.getOwner())) {
				final Handle handle = (Handle) method.bsmArgs[1];
				// Only method-invoking handle kinds become LambdaExpressions; any other kind falls
				// through to the generic path below.
				switch (handle.getTag()) {
				case Opcodes.H_INVOKEINTERFACE:
				case Opcodes.H_INVOKESTATIC:
				case Opcodes.H_INVOKEVIRTUAL:
				case Opcodes.H_INVOKESPECIAL:

					final MethodReference handleMethod = MethodReference.of(
							ClassNames.toJavaName(handle.getOwner()),
							handle.getName(), handle.getDesc());
					// Each argument list yields one LambdaExpression over the handle's method,
					// collected into a set.
					return new ProvenanceValue(false, (Set) this.argumentStream(arguments, budget)
							.map(a -> new LambdaExpression(handleMethod, a))
							.collect(StreamCollectors.toSet()));
				default:
					break;
				}
			}

			// Generic path: a void call site produces no value, otherwise one InvokeDynamicValue
			// per argument list with the return type.
			final Type returnType = Type.getMethodType(method.desc).getReturnType();
			if (returnType.getSort() == Type.VOID) {
				return null;
			}
			return new ProvenanceValue(
					returnType,
					this.argumentStream(arguments, budget).map(a ->
							new InvokeDynamicValue(method, a)));
		}

		@Override
		public final Set<Visitable> effects(final AbstractInsnNode insn,
				final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
			final InvokeDynamicInsnNode method = (InvokeDynamicInsnNode) insn;
			// Lambda creation records no effect; other call sites yield one InvokeDynamic effect
			// per argument list.
			if (ProvenanceInterpreter.lambdaFactoryName.equals(method.bsm.getOwner())) {
				return Collections.emptySet();
			}
			final LinkedHashSet<Visitable> set = new LinkedHashSet<>();
			this.argumentStream(arguments, budget).forEach(a ->
					set.add(new InvokeDynamic(method, a)));
			return set;
		}

		@Override
		public final int numberOfArguments(final AbstractInsnNode insn) {
			return Type.getArgumentTypes(((InvokeDynamicInsnNode) insn).desc).length;
		}
	},
	;

	public final int[] opcodes;

	InvokeOp(final int... opcodes) {
		this.opcodes = opcodes;
	}

	@Override
	public Set<Visitable> effects(final AbstractInsnNode insn, final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
		// No effect is recorded by default.
		return Collections.emptySet();
	}

	public ProvenanceValue provenances(final AbstractInsnNode insn, final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
		/* default Implementation will kill the value */
		return null;
	}

	/**
	 * Passes every argument's provenance collection, in list order, to
	 * AbstractEvaluator.cartesianProduct; each handler above iterates over the lists this stream
	 * yields.
	 */
	public Stream<List<? extends Expression>> argumentStream(final List<? extends ProvenanceValue> arguments, final ComplexityTracker budget) {
		return AbstractEvaluator.cartesianProduct(arguments.stream().map(a -> a.provenances).collect(Collectors.toList()), -1);
	}

	@Override
	public int[] getOpcodes() {
		return this.opcodes;
	}
}
