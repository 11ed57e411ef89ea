/*
 * Declares a predicate that decides whether an ASM method node counts as blocking.
 */
package com.zalviren.a.a.blocking;

import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

public interface BlockingCheck {
  boolean isBlocking(MethodNode method);
}
