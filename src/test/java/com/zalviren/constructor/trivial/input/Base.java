/*
 * Superclass input whose constructor calls start and is expected non-trivial.
 */
package com.zalviren.constructor.trivial.input;

public class Base {
  int count;

  public Base() {
    count = start();
  }

  static int start() {
    return 1;
  }

  void reset() {
    count = 0;
  }
}
