/*
 * Input class with one method per classification rule. Implementing InitializingBean makes
 * afterPropertiesSet a Spring callback, and anon and task compile to an anonymous class and a
 * synthetic lambda method.
 */
package com.zalviren.testability.input;

import org.springframework.beans.factory.InitializingBean;

public class Rules implements InitializingBean {
  int n;

  public static class Builder {
  }

  public static void main(String[] args) {
  }

  public void noop() {
  }

  public void afterPropertiesSet() {
    n = Integer.parseInt("2");
  }

  public static Builder builder() {
    return new Builder();
  }

  public StringBuilder describe() {
    return new StringBuilder().append(n);
  }

  public Object anon() {
    return new Object() {
      public String toString() {
        return "x";
      }
    };
  }

  public Runnable task() {
    return () -> n++;
  }
}
