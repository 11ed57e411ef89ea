/*
 * Constructor inputs: two only store fields, one calls a method on its argument, one delegates
 * through this.
 */
package com.zalviren.constructor.trivial.input;

import java.util.ArrayList;
import java.util.List;

public class Ctors {
  long id;
  int age;
  List<String> list;

  public Ctors(long a, long b) {
    this.id = b;
  }

  public Ctors(int x) {
    this.age = x;
    this.list = new ArrayList<>();
  }

  public Ctors(String s) {
    this.age = s.length();
  }

  public Ctors(String s, int n) {
    this(s);
  }
}
