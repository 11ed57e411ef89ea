/*
 * Subclass input whose only constructor delegates to Sub(int).
 */
package com.zalviren.constructor.trivial.input;

public class Leaf extends Sub {
  public Leaf() {
    super(1);
  }
}
