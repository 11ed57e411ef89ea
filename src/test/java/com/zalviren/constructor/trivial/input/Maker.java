/*
 * Calls Leaf's constructor before Sub's, the order the pending-class test needs.
 */
package com.zalviren.constructor.trivial.input;

public class Maker {
  public static Sub[] both() {
    return new Sub[] {new Leaf(), new Sub(2)};
  }
}
