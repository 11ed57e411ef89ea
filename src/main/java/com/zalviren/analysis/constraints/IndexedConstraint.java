/*
 * Constraint over numbered positions, each with its own composite constraint and a same-typed
 * copy.
 */
package com.zalviren.analysis.constraints;

import java.util.Set;

interface IndexedConstraint<T extends IndexedConstraint<T>> extends Constraint {
  Set<Integer> getIndices();

  CompositeConstraint constraintAt(int index);

  T copy();
}
