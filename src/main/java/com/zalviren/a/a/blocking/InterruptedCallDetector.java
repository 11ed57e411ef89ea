package com.zalviren.a.a.blocking;

import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassSource;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Searches the methods reachable from a method for one that declares
 * {@link InterruptedException}.
 */
public final class InterruptedCallDetector implements BlockingCheck {
  /**
   * Resolves call owners by class name; a class it cannot find ends the search down that call.
   */
  private final ClassSource classPath;

  /** Creates the detector. */
  public InterruptedCallDetector(ClassSource classPath) {
    this.classPath = classPath;
  }

  /** 
   * Returns true if {@code method} contains a call to a function that throws 
   * {@link InterruptedException}, either directly or indirectly. */
  @Override
  public final boolean isBlocking(MethodNode method) {
    return isBlockingAt(method, classPath, 0);
  }

  /** A cache holding already known results. */
  private final Map<MethodNode, Boolean> visited = new LinkedHashMap<>();

  /**
   * Add to visited and do the search. A false found below the top level is not kept: the
   * nesting limit or a method still in progress may have cut that search short.
   */
  private boolean isBlockingAt(MethodNode method, ClassSource classPath, int currentNestingLevel) {
    // Read before the search, because searchBlocking inserts a provisional false for this method.
    boolean known = visited.containsKey(method);
    boolean isBlocking = searchBlocking(method, classPath, currentNestingLevel);
    if (isBlocking || currentNestingLevel == 0) {
      visited.put(method, isBlocking);
    } else if (!known) {
      // Only the provisional entry added by this call is dropped, so a later search can look at
      // the method again; entries that were present before stay.
      visited.remove(method);
    }
    return isBlocking;
  }

  /** The nesting limit of the search. */
  private static final int NESTING_LIMIT = 3;

  /**
   * Searches for all the blocking references. This might be expensive so we have to be careful
   * and never look multiple times at the same location, unless necessary.
   * 
   * <p>
   *   Note: we don't find all instances of interrupted() but all the ones where the invoked method
   *   throws InterruptedException directly or indirectly.
   * </p>
   */
  private boolean searchBlocking(MethodNode method, ClassSource classPath, int nestingLevel) {
    // A method still being searched holds its provisional false here, which ends recursive cycles.
    if (visited.containsKey(method)) {
      return visited.get(method);
    }
    // mark as non-blocking while the search is in progress
    visited.put(method, false);

    // The top-level method runs at level 1, so callees are followed down to level 3; a method
    // reached at level 4 returns its provisional false.
    if (++nestingLevel > NESTING_LIMIT) {
      // respect that we went too deep
      return visited.get(method);
    }

    // First we look locally for the sources
    if (declaresInterrupt(method)) {
      return true;
    }

    Iterator<AbstractInsnNode> iter = method.instructions.iterator();

    while (iter.hasNext()) {
      AbstractInsnNode insn = iter.next();

      // Callees are matched by name only, so the first overload in the owner class is the one
      // examined.
      Optional<MethodNode> nameFinding = resolveCallee(insn, classPath);
      if (nameFinding.isPresent() && isBlockingAt(nameFinding.get(), classPath, nestingLevel)) {
        return true;
      }
    }

    return false;
  }

  /** True if {@code method} throws {@link InterruptedException} directly. */
  private static boolean declaresInterrupt(MethodNode method) {
    // Exceptions are held as internal names with slashes.
    return method.exceptions.contains("java/lang/InterruptedException");
  }

  /** Returns the first method of the called class with the name called by {@code insn}. */
  private static Optional<MethodNode> resolveCallee(AbstractInsnNode insn, ClassSource classPath) {
    if (!(insn instanceof MethodInsnNode)) {
      return Optional.empty(); // it's not a call
    }

    // Look up the owner class of the called method
    Optional<ClassHeaderNode> holder = classPath.findClassNode(((MethodInsnNode) insn).owner);

    if (!holder.isPresent()) {
      return Optional.empty(); // can't find the class
    }

    // Now, get the body to check if it's blocking as well
    return holder.get().methods.stream()
        .filter(m -> m.name.equals(((MethodInsnNode) insn).name))
        .findFirst();
  }
}
