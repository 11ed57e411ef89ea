/*
 * Merges two visibility levels into whichever is declared earlier; a null argument leaves this
 * level unchanged.
 */
package com.zalviren.visibility;

import javax.annotation.Nullable;

public enum Visibility {
  PRIVATE, PACKAGE, PUBLIC;

  final Visibility merge(final @Nullable Visibility other) {
    if (other == null) {
        return this;
    }
    // The lower ordinal wins, so PUBLIC merged with PACKAGE gives PACKAGE.
    return values()[Integer.min(this.ordinal(), other.ordinal())];
  }
}
