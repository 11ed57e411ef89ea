/*
 * Abstract input class in which run calls a private helper, unused is never called, and hook is
 * abstract.
 */
package com.zalviren.testability.input;

public abstract class Privates {
  public int run(int x) {
    return twice(x) + 1;
  }

  private int twice(int x) {
    return x * 2;
  }

  private void unused() {
    run(3);
  }

  public abstract void hook();
}
