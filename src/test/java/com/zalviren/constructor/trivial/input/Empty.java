/*
 * Gives the visitor an empty constructor and one that delegates and stores.
 */
package com.zalviren.constructor.trivial.input;

public class Empty {
  String name;

  public Empty() {
  }

  public Empty(boolean named) {
    this();
    name = "x";
  }
}
