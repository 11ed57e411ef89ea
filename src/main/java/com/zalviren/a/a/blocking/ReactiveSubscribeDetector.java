package com.zalviren.a.a.blocking;

import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassSource;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Optional;

/**
 * Searches the methods reachable from a method for a call to {@code subscribe} on a reactive
 * type.
 */
public final class ReactiveSubscribeDetector implements BlockingCheck {
  private final ClassSource classPath;
  private int depth;
  private final String className;

  /** Creates the reactive subscribe detector. */
  public ReactiveSubscribeDetector(String className, ClassSource classPath) {
    this.depth = 0;
    this.className = className;
    this.classPath = classPath;
  }

  /** A cache for already searched results. */
  private static final Map<MethodNode, Boolean> visitedMethods = new LinkedHashMap<>();

  /**
   * Returns true if {@code method} is calling {@code subscribe} through MethodInsn instructions.
   * This is achieved through recursively scanning the code through until reaching java/lang or
   * a method with no instructions (e.g. native method). This can blow up as we search transitively.
   */
  private boolean reachesSubscribe(MethodNode method) {
    // visitedMethods is static, so results are shared by every detector instance.
    if (visitedMethods.containsKey(method)) {
      return visitedMethods.get(method);
    }

    this.depth++;

    // Calls nested deeper than 30 count as not reaching subscribe.
    if (depth > 30) {
      this.depth--;
      return false;
    }

    for (int i = 0; i != method.instructions.size(); i++) {
      AbstractInsnNode instruction = method.instructions.get(i);

      switch (instruction.getOpcode()) {
        case Opcodes.INVOKEVIRTUAL:
        case Opcodes.INVOKESPECIAL:
        case Opcodes.INVOKESTATIC:
        case Opcodes.INVOKEINTERFACE:

          MethodInsnNode methodInsnNode = (MethodInsnNode) instruction;

          // base case
          if (methodInsnNode.owner.startsWith("java/lang")) {
            break;
          }

          String methodName = methodInsnNode.name;
          String descriptor = methodInsnNode.desc;
          String owner = methodInsnNode.owner;

          // Ordered as the class, then its superclass chain, then interfaces, so the first match
          // below is the nearest declaration in that order. An owner that cannot be found gives an
          // empty list and the call is skipped.
          List<Pair<String, ClassNode>> hierarchy = hierarchyOf(owner);
          Optional<Pair<String, MethodNode>> methodOfParent = Optional.empty();

          // search the parent methods until we have one that matches name and descriptor.
          for (Pair<String, ClassNode> ownerAndClass : hierarchy) {
            for (MethodNode methodNode : ownerAndClass.getSecond().methods) {
              if (methodName.equals(methodNode.name) && descriptor.equals(methodNode.desc)) {
                methodOfParent = Optional.of(Pair.of(ownerAndClass.first, methodNode));
                break;
              }
            }

            if (methodOfParent.isPresent()) {
              break;
            }
          }

          // if we found one, inspect its owner to determine subscribe can be reached.
          if (methodOfParent.isPresent()) {
            String parentName = methodOfParent.get().first;
            MethodNode parent = methodOfParent.get().second;
            methodName = methodInsnNode.name;

            // Reactive only when the matched declaration belongs to Flux or Mono itself, compared
            // by internal name.
            boolean hasReactive = parentName.equals(KnownTypes.FLUX.getRawName())
                || parentName.equals(KnownTypes.MONO.getRawName());

            // Any descriptor counts: subscribe is matched by name alone.
            if (hasReactive && methodName.equals("subscribe")) {
              return true;
            }

            // if we aren't targeting a reactive, look deeper 
            if (reachesSubscribe(parent)) {
              // A true result is cached for the caller as well, since it holds regardless of
              // depth.
              visitedMethods.put(method, true);
              return true;
            }
          }
          break;

        default:
          break;
      }
    }

    // only cache false because we determined that no invokes to subscribe can be reached
    if (depth < 30) {
      visitedMethods.put(method, false);
    }

    this.depth--;
    return false;
  }

  /**
   * Returns {@code owner} and all its parents, recursively. Note, that this returns 
   * empty list if java/lang/Object is encountered.
   */
  private List<Pair<String, ClassNode>> hierarchyOf(String owner) {
    // Stops the walk at the root; interfaces also name Object as their superclass.
    if (owner.equals("java/lang/Object")) {
      return Collections.emptyList();
    }

    Optional<ClassHeaderNode> classNodeOpt = classPath.findClassNode(owner);
    if (!classNodeOpt.isPresent()) {
      return Collections.emptyList();
    }

    List<Pair<String, ClassNode>> hierarchy = new ArrayList<>();
    ClassHeaderNode classNode = classNodeOpt.get();

    hierarchy.add(Pair.of(owner, classNode));
    // Shared ancestors or interfaces can appear more than once; the search above just meets them
    // again.
    hierarchy.addAll(hierarchyOf(classNode.superName));

    for (String interfaceOwner : classNode.interfaces) {
      hierarchy.addAll(hierarchyOf(interfaceOwner));
    }

    return hierarchy;
  }

  /** 
   * Returns true if {@code method} can reach a reactive {@code subscribe} call. Only methods of
   * Flux and Mono and the request and response body content getters are scanned.
   */
  @Override
  public final boolean isBlocking(MethodNode method) {
    // Class names are in internal form with slashes.
    boolean reactiveScan = className.equals("reactor/core/publisher/Flux")
        || className.equals("reactor/core/publisher/Mono")
        || method.name.equals("getResponseBodyContent")
        || method.name.equals("getRequestBodyContent");

    if (reactiveScan) {
      // Reset on every top-level call so a count left by an earlier scan does not shorten this
      // one.
      this.depth = 0;
      return reachesSubscribe(method);
    }

    return false;
  }
}
