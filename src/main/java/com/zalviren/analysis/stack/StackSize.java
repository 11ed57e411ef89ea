package com.zalviren.analysis.stack;

import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import javax.annotation.Nullable;

/**
 * Values tracked on each point of the stack, describing their size and, for object
 * references, whether they come from {@code NEW} or a static field.
 */
public enum StackSize implements Value {
  /**
   * A value of unknown kind, for example the result of merging values of different sizes.
   */
  TOP,

  /**
   * The value at this point on the stack is of size 1
   */
  SIZE1,

  /**
   * The value at this point on the stack is of size 2
   */
  SIZE2() {
    // Only long and double values are two slots wide; every other constant reports 1.
    @Override
    public final int getSize() {
      return 2;
    }
  },

  /**
   * An object reference pushed by {@code NEW} or read from an object-typed static field.
   */
  GET_STATIC_OR_NEW,

  /**
   * The value is null.
   */
  NULL;

  /**
   * Merge data from a different StackSize into this one.
   *
   * @param value the external value to be merged with this one
   * @return a value after merging the values using the order above
   */
  StackSize mergeWith(@Nullable StackSize value) {
    if (this == value || value == null) {
      return this;
    }

    // If one value is SIZE2 but not the other, then it's a type confusion
    if (this.getSize() != value.getSize()) {
      return TOP;
    }

    if (this == TOP || value == TOP) {
      return TOP;
    }

    // SIZE1 outranks the reference kinds: GET_STATIC_OR_NEW with SIZE1 gives SIZE1.
    if (this == SIZE1 || value == SIZE1) {
      return SIZE1;
    }

    // Reached only for NULL with GET_STATIC_OR_NEW, so a null path does not spoil the new-object
    // result.
    return GET_STATIC_OR_NEW;
  }

  /**
   * @return the size of the value; either 1 or 2
   */
  public int getSize() {
    return 1;
  }
}
