/*
 * Input with a store-only constructor and one that calls the inherited reset.
 */
package com.zalviren.constructor.trivial.input;

public class Sub extends Base {
  public Sub(int c) {
    this.count = c;
  }

  public Sub() {
    super.reset();
  }
}
