/*
 * Decides whether a method of one class is a candidate by running a fixed series of rejection
 * checks, each returning false as soon as it fires. The constructor fixes the owner name, its
 * parsed class tree and an eligibility specification, and registers the blocking checks.
 * isCandidate filters by modifiers, return type, specification, name and blocking behaviour, then
 * scans the bytecode for field writes in the method and in the methods it calls. Callee lookups
 * search only the class tree given at construction.
 */
package com.zalviren.analysis.filter;

import static com.zalviren.indexing.ClassIndexFilter.isGeneric;
import static com.zalviren.indexing.ClassIndexFilter.isInstanceMethod;
import static com.zalviren.indexing.ClassIndexFilter.isPrivateOrBridgeOrSynthetic;
import static com.zalviren.indexing.ClassIndexFilter.returnsVoid;

import com.zalviren.advice.ClassSource;
import com.zalviren.a.a.blocking.BlockingCheck;
import com.zalviren.a.a.blocking.InterruptedCallDetector;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.MethodNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class ReturningMethodFilter {

  private final String ownerInternalName;
  private final ClassNode classNode;
  private final MethodSpecification specification;
  /**
   * Checks consulted by isCandidate, filled once in the constructor; any one that reports blocking
   * rejects the method.
   */
  private final List<BlockingCheck> exclusions = new ArrayList<>();

  /**
   * Creates a filter for methods which might be fruitful tests of returning methods
   * @param ownerInternalName of class to check
   * @param classNode of class to check
   * @param specification of whether the method is eligible
   */
  public ReturningMethodFilter(
        String ownerInternalName,
        ClassNode classNode,
        MethodSpecification specification,
        ClassSource classSource) {
    this.ownerInternalName = ownerInternalName;
    this.classNode = classNode;
    this.specification = specification;
    exclusions.add(new InterruptedCallDetector(classSource));
  }

  /**
   * Returns true only if every check passes; the cheap modifier and name tests run before the
   * instruction scans.
   */
  public boolean isCandidate(MethodNode method) {
    // don't test non-instance methods for now
    if (!isInstanceMethod(method) || isPrivateOrBridgeOrSynthetic(method) || isGeneric(method)) {
      return false;
    }

    // don't test void methods
    if (returnsVoid(method)) {
      return false;
    }

    // don't test methods rejected by the specification
    MethodReference methodDescriptor =
        MethodReference.of(ClassNames.toJavaName(ownerInternalName), method.name, method.desc);
    // Only an explicit NO rejects; any other Tristate answer lets the method go on to the
    // remaining checks.
    if (specification.test(methodDescriptor) == Tristate.NO) {
      return false;
    }

    // don't test calculations e.g. hashCode or computeAHashFromTheClass
    if (MethodNames.matchesAnyWord(method.name, new String[] {"hash", "digest"})) {
      return false;
    }

    // don't test utility analysis/summary methods
    if (Arrays.asList("equals", "toString").contains(method.name)) {
      return false;
    }

    // don't test builder methods
    if (Type.getReturnType(method.desc).getInternalName().equals(ownerInternalName)) {
      return false;
    }

    // don't test blocking methods
    if (exclusions.stream().anyMatch(check -> check.isBlocking(method))) {
      return false;
    }

    // don't test if the method or a method of this class that it calls writes a field
    Set<MethodNode> callees = new LinkedHashSet<>();
    for (Iterator<AbstractInsnNode> iterator = method.instructions.iterator(); iterator.hasNext();) {
      AbstractInsnNode instruction = iterator.next();
      switch (instruction.getOpcode()) {
        // A direct field write ends the scan at once, without looking at any callees.
        case Opcodes.PUTFIELD:
          return false;
        case Opcodes.INVOKEINTERFACE:
        case Opcodes.INVOKESPECIAL:
        case Opcodes.INVOKESTATIC:
        case Opcodes.INVOKEVIRTUAL:
          MethodInsnNode call = (MethodInsnNode) instruction;
          // Constructor calls are skipped, so field writes made during object creation do not
          // reject the method.
          if (!call.name.equals("<init>")) {
            // Matches on name and descriptor against this class's own methods only; the call's
            // owner is not compared, and callees of callees are not followed.
            findMethodsByNameAndDesc(call.name, call.desc).forEach(callees::add);
          }
          break;
        case Opcodes.INVOKEDYNAMIC:
          InvokeDynamicInsnNode dynamic = (InvokeDynamicInsnNode) instruction;
          if (!dynamic.name.equals("<init>")) {
            findMethodsByNameAndDesc(dynamic.name, dynamic.desc).forEach(callees::add);
          }
          break;
        default:
      }
    }

    // The collected callees are checked only after the whole body has been scanned; an empty set
    // yields true.
    return callees.stream().noneMatch(this::writesField);
  }

  /**
   * True if any instruction in the method is a PUTFIELD; static field writes use a different
   * opcode and are not counted.
   */
  private boolean writesField(MethodNode methodNode) {
    for (Iterator<AbstractInsnNode> iterator = methodNode.instructions.iterator();
        iterator.hasNext();) {
      if (Opcodes.PUTFIELD == iterator.next().getOpcode()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lazily streams every method of the class with exactly this name and descriptor; zero, one or
   * several may match.
   */
  private Stream<MethodNode> findMethodsByNameAndDesc(String name, String descriptor) {
    return classNode.methods.stream()
        .filter(
            methodNode -> {
              if (methodNode.name.equals(name) && methodNode.desc.equals(descriptor)) {
                return true;
              }
              return false;
            });
  }
}
