/*
 * Locates a method's bytecode through a class source, runs ASM's frame analyzer over it with a
 * provenance-tracking interpreter, and turns each real instruction's frame into effect objects via
 * the opcode handler registry. The result pairs the interpreter's return-value provenance with the
 * ordered, de-duplicated effects. A missing class or method, or an analyzer failure, yields an
 * empty Optional, except that an AbortedException raised during analysis is rethrown.
 */
package com.zalviren.dataflow;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.AbortedException;
import com.zalviren.cover.commons.system.ComplexityTracker;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.advice.ClassSource;
import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.interpreter.ops.OpcodeHandler;
import com.zalviren.interpreter.ops.OpcodeRegistry;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Runs the provenance dataflow analysis on a single method and collects the effects of its instructions.
 */
public class FlowAnalyzer {
    private static final Logger logger = Loggers.getLogger(FlowAnalyzer.class);

    public static Optional<AnalysisResult> analyze(final MethodReference reference,
                                                   final ClassSource classSource,
                                                   final ComplexityTracker context) {
        // Picks the first method whose name and descriptor both match, so overloads are told apart
        // by descriptor; an unknown class or method leaves the Optional empty.
        final Optional<MethodNode> methodNodeOpt = classSource.findClassNode(reference.getClassName()).flatMap(
                classNode -> classNode.methods.stream().filter(method -> {
                    if (method.name.equals(reference.getMethodName()) && method.desc.equals(reference.descriptor)) {
                        return true;
                    }
                    return false;
                }).findFirst()
        );

        if (!methodNodeOpt.isPresent())
            return Optional.empty();

        final MethodNode methodNode = methodNodeOpt.get();
        final LinkedHashSet<Visitable> effects = new LinkedHashSet<>();
        final Interpreter<ProvenanceValue> interpreter = new ProvenanceInterpreter(methodNode, context);
        final String analyzedClassName = reference.getClassName();

        final Frame<ProvenanceValue>[] frames;
        try {
            // Analyzer returns one frame per instruction, in the same order as
            // methodNode.instructions, which is what lets index i address both.
            frames = new Analyzer<>(interpreter).analyze(analyzedClassName, methodNode);
            // A LinkedHashSet keeps effects in first-seen instruction order while dropping repeats
            // produced by several instructions.
            final Set<Visitable> typeRefs = new LinkedHashSet<>();
            for (int i = 0; i < frames.length; i++) {
                final Frame<ProvenanceValue> frame = frames[i];
                final AbstractInsnNode insn = methodNode.instructions.get(i);
                final int opcode = insn.getOpcode();
                final OpcodeHandler handler;
                // pseudo instructions (labels, line numbers, frames) have a negative opcode
                if (opcode >= 0 && (handler = OpcodeRegistry.handlerFor(opcode)) != null) {
                    // Opcodes with no registered handler contribute no effects.
                    typeRefs.addAll(handler.effects(insn, frame, context));
                }
            }
            effects.addAll(typeRefs);
        } catch (AnalyzerException e) {
            // The analyzer wraps interpreter exceptions; an abort is unwrapped and rethrown so it
            // reaches the caller rather than being reported as an invalid class.
            if (e.getCause() instanceof AbortedException) {
                throw (AbortedException) e.getCause();
            }
            // The full stack trace goes only to debug output, while the user-marked info message
            // names just the class and the unqualified method.
            logger.debug(
                    "dataflow analysis failed for {}.{}{}, reason: ",
                    ClassNames.toJavaName(analyzedClassName),
                    methodNode.name,
                    methodNode.desc,
                    e
            );
            logger.info(
                    Loggers.userMarker(),
                    "{} seems to be invalid; in particular {} could not be analyzed."
                            + " This is likely due to a broken jar file. Try replacing this class with a valid version.",
                    analyzedClassName,
                    MethodReference.of(ClassNames.toJavaName(analyzedClassName),
                                                           methodNode.name,
                                                           methodNode.desc).format(MethodReference.Format.UNQUALIFIED)
            );
            return Optional.empty();
        }

        // The cast holds because the interpreter was built as a ProvenanceInterpreter; its return
        // value is read only after the analyzer has run over the whole method.
        return Optional.of(new AnalysisResult(((ProvenanceInterpreter) interpreter).getReturnValue(), effects));
    }
}
