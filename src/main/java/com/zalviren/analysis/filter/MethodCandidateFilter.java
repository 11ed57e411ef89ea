package com.zalviren.analysis.filter;

import static com.zalviren.indexing.ClassIndexFilter.isGeneric;
import static com.zalviren.indexing.ClassIndexFilter.isInstanceMethod;
import static com.zalviren.indexing.ClassIndexFilter.isPrivateOrBridgeOrSynthetic;
import static com.zalviren.indexing.ClassIndexFilter.returnsVoid;

import com.zalviren.advice.ClassSource;
import com.zalviren.a.a.blocking.BlockingCheck;
import com.zalviren.a.a.blocking.InterruptedCallDetector;
import com.zalviren.a.a.blocking.ReactiveSubscribeDetector;
import com.zalviren.indexing.EnglishVerbs;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.MethodNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LineNumberNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Decides which methods are worth calling as getters: no-argument, non-void instance methods with
 * getter-like names that do not write fields, block, or call setter-like methods.
 */
public final class MethodCandidateFilter {

  private static final String[] GETTER_PREFIXES = { "get", "find", "to", "is", "has", "read" };
  private static final List<String> ACCEPTED_NAMES = Arrays.asList("get", "equals");
  @SuppressWarnings("SetReplaceableByEnumSet")
  private static Set<String> ENUM_METHODS = new LinkedHashSet<>(
      Arrays.asList("getDeclaringClass", "name", "ordinal", "toString"));
  private final String ownerName;
  private final Set<String> fieldNames;
  private final MethodSpecification specification;
  private final List<BlockingCheck> exclusions = new ArrayList<>();
  private final Set<String> recordComponentNames = new LinkedHashSet<>();

  /**
   * Creates a filter for methods which might be fruitful tests of getters
   * @param ownerName of class to check
   * @param classNode of class to check
   * @param specification whether the getter is eligible
   */
  public MethodCandidateFilter(
      String ownerName, ClassNode classNode, MethodSpecification specification,
      ClassSource classSource) {
    this.ownerName = ownerName;
    // Only fields declared in this class are collected, so names that match inherited fields are
    // not recognised here.
    this.fieldNames = classNode.fields.stream()
        .map(fieldNode -> fieldNode.name)
        .collect(StreamCollectors.toSet());
    this.specification = specification;
    exclusions.add(new InterruptedCallDetector(classSource));
    exclusions.add(new ReactiveSubscribeDetector(ownerName, classSource));
    if (classNode.recordComponents != null) {
      classNode.recordComponents.stream()
          .map(rc -> rc.name)
          .forEach(recordComponentNames::add);
    }
  }

  private boolean isGetterLikeName(String methodName) {

    // accept explicit getter-style names
    if (MethodNames.matchesAnyWord(methodName, GETTER_PREFIXES)) {
      return true;
    }

    // accept some explicitly listed names
    if (ACCEPTED_NAMES.contains(methodName)) {
      return true;
    }

    // accept lower-case names without separators unless they are verbs
    if (!methodName.contains("_") && methodName.toLowerCase().equals(methodName)
        && (!EnglishVerbs.isVerb(methodName))) {
      return true;
    }

    // accept methods that have the same name as fields
    if (fieldNames.contains(methodName)) {
      return true;
    }
    return false;
  }

  // helper method with the logic to verify whether a method is a candidate getter or not
  public boolean isCandidateMethod(MethodNode method) {
    // handle record types
    if (!recordComponentNames.isEmpty()) {
      // For records, only accessors named after a component are accepted, and every later check is
      // skipped.
      return recordComponentNames.contains(method.name);
    }
    if (ownerName.equals("java/lang/Enum") && ENUM_METHODS.contains(method.name)) {
      return false;
    }

    // don't test non-instance methods for now
    if (!isInstanceMethod(method) || isPrivateOrBridgeOrSynthetic(method) || isGeneric(method)) {
      return false;
    }

    // don't test methods that take parameters
    if (!method.desc.startsWith("()")) {
      return false;
    }

    // don't test void methods
    if (returnsVoid(method)) {
      return false;
    }

    // don't test calculations e.g. hashCode or computeAHashFromTheClass
    if (MethodNames.matchesAnyWord(method.name, new String[] {"hash", "digest"})) {
      return false;
    }

    // don't test names that don't look like getters
    if (!isGetterLikeName(method.name)) {
      return false;
    }

    // exclude toString except in BigInteger and BigDecimal
    if (method.name.equals("toString") && !ownerName.equals("java/math/BigInteger")
        && !ownerName.equals("java/math/BigDecimal")) {
      return false;
    }

    // don't test methods that just return this
    List<AbstractInsnNode> nonLabelInsns = new ArrayList<>();
    // Labels and line numbers are skipped so that a plain "return this" body counts as exactly two
    // instructions.
    for (int i = 0; i != method.instructions.size(); ++i) {
      AbstractInsnNode insn = method.instructions.get(i);
      if (insn instanceof LabelNode || insn instanceof LineNumberNode) {
        continue;
      }
      nonLabelInsns.add(insn);
    }

    // ALOAD 0 followed by ARETURN returns the receiver, as fluent or builder methods do. The cast
    // holds because ALOAD is always a VarInsnNode.
    if (nonLabelInsns.size() == 2 && nonLabelInsns.get(0).getOpcode() == Opcodes.ALOAD
        && ((VarInsnNode) nonLabelInsns.get(0)).var == 0
        && nonLabelInsns.get(1).getOpcode() == Opcodes.ARETURN) {
      return false;
    }

    // don't test blocking methods
    if (exclusions.stream().anyMatch(check -> check.isBlocking(method))) {
      return false;
    }

    // accept common getter names; otherwise don't test methods that write into any field
    if (Arrays.asList("size", "find", "toString").contains(method.name) || method.name
        .startsWith("get")) {
      return true;
    } else {
      boolean isFieldWrite = false;
      // Any PUTFIELD rejects the method, even one that writes a field of another object.
      for (int i = 0; i != method.instructions.size(); ++i) {
        AbstractInsnNode insn = method.instructions.get(i);
        if (insn.getOpcode() == Opcodes.PUTFIELD) {
          isFieldWrite = true;
          break;
        }
      }

      if (isFieldWrite) {
        return false;
      }
    }

    // don't test methods that call setters
    final Predicate<String> isSetter =
        name -> !name.equals("<init>") && !isGetterLikeName(name);
    boolean callsSetter = false;
    for (int i = 0; i != method.instructions.size(); ++i) {
      AbstractInsnNode insn = method.instructions.get(i);
      switch (insn.getOpcode()) {
        case Opcodes.INVOKEINTERFACE:
        case Opcodes.INVOKEVIRTUAL:
        case Opcodes.INVOKESTATIC:
        case Opcodes.INVOKESPECIAL:
          if (isSetter.test(((MethodInsnNode) insn).name)) {
            callsSetter = true;
            break;
          }
          break;
        case Opcodes.INVOKEDYNAMIC:
          // For invokedynamic the call-site name is checked, not the target method.
          if (isSetter.test(((InvokeDynamicInsnNode) insn).name)) {
            callsSetter = true;
            break;
          }
          break;
      }
    }
    if (callsSetter) {
      return false;
    }

    return true;
  }

  /**
   * Whether the specification accepts this method.
   *
   * @param method The method to test
   * @return true unless the specification rejects the method.
   */
  public boolean matchesSpecification(MethodNode method) {
    MethodReference candidateDescriptor = MethodReference
        .of(ClassNames.toJavaName(ownerName), method.name, method.desc);
    // Only an explicit NO rejects, so any other answer keeps the method.
    return specification.test(candidateDescriptor) != Tristate.NO;
  }
}
