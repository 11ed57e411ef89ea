/*
 * Visibility test input covering public, private, nested, anonymous and package-private classes.
 */
package com.zalviren.visibility.input;

public class Pub {
  public static final Object ANON = new Object() { };

  private static class Priv { }

  public static class Nested { }
}

class Pkg {
  public static class Inner { }
}
