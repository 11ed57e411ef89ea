/*
 * Finds which methods a class's bytecode calls and whether any of it uses invokedynamic.
 * analyzeClass runs analyzeMethod on each method and merges the results. analyzeMethod feeds one
 * method's instructions into a fresh collector, whose callbacks fill that collector's own set and
 * flag.
 */
package com.zalviren.fuzz.bytecode;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Collects the methods invoked by the bytecode of methods and whether they use invokedynamic.
 */
public final class InvocationCollector extends MethodVisitor {

    private static final Logger logger = Loggers.getLogger(InvocationCollector.class);
    /**
     * Filled in call order; repeated calls to the same owner, name and descriptor appear once.
     */
    private final Set<MethodReference> invokedMethods = new LinkedHashSet<>();
    private boolean usesInvokeDynamic = false;

    /**
     * Only analyzeMethod creates instances, one per method, so no state carries from one method to
     * the next.
     */
    private InvocationCollector() {
        super(Opcodes.ASM9);
    }

    public static Pair<Set<MethodReference>, Boolean> analyzeClass(ClassNode node) {
        Set<MethodReference> invokedMethods = new LinkedHashSet<>();
        boolean usesInvokeDynamic = false;

        for (MethodNode current : node.methods) {
            Pair<Set<MethodReference>, Boolean> pair = analyzeMethod(current, node);
            invokedMethods.addAll(pair.first);
            // The flag stays true once any method sets it.
            usesInvokeDynamic |= pair.second;
        }

        return Pair.of(invokedMethods, usesInvokeDynamic);
    }

    public static Pair<Set<MethodReference>, Boolean> analyzeMethod(MethodNode method, ClassNode node) {
        try {
            InvocationCollector collector = new InvocationCollector();
            // Any exception while replaying the instructions discards everything collected for
            // this method, not only the part after the failure.
            method.accept(collector);
            return Pair.of(collector.invokedMethods, collector.usesInvokeDynamic);
        } catch (Exception exception) {
            // A method whose bytecode cannot be read is ignored.
            return Pair.of(Collections.emptySet(), Boolean.FALSE);
        }
    }

    @Override
    public final void visitMethodInsn(
            int opcode,
            String owner,
            String name,
            String descriptor,
            boolean isInterface
    ) {
        switch (opcode) {
            case Opcodes.INVOKEVIRTUAL:
            case Opcodes.INVOKESPECIAL:
            case Opcodes.INVOKESTATIC:
            case Opcodes.INVOKEINTERFACE:
                // Owners arrive as internal names and are stored in Java form; calls of all four
                // kinds are stored alike, so the opcode is not kept.
                invokedMethods.add(MethodReference.of(ClassNames.toJavaName(owner), name, descriptor));
                break;
            default:
                break;
        }
    }

    @Override
    public final void visitInvokeDynamicInsn(
            String name,
            String descriptor,
            Handle bootstrapMethodHandle,
            Object... bootstrapMethodArguments
    ) {
        // Only the fact is recorded; the dynamic call site's name and bootstrap method are not
        // added to invokedMethods.
        usesInvokeDynamic = true;
    }
}
