/*
 * Input class with one method of each kind the classifier names: constructor, getter, setter,
 * toString and a branching score.
 */
package com.zalviren.testability.input;

public class Person {
  private String name;

  public Person() {}

  public String getName() {
    return name;
  }

  public void setName(String n) {
    name = n;
  }

  public String toString() {
    return "Person(" + name + ")";
  }

  public int score(int x) {
    if (x > 3) {
      return 1;
    }
    return 0;
  }
}
