package com.zalviren.interpreter.ops;

/**
 * Static helper methods for handling primitive numeric values.
 */
public final class NumericValues {

  /**
   * Convert the argument to an {@code int}.
   *
   * @param argument an int or other primitive type up to 32 bits.
   * @return the {@code int} value.
   */
  public static int toInt(final Object argument) {
    if (argument instanceof Number) {
      return ((Number) argument).intValue();
    } else if (argument instanceof Character) {
      return (Character) argument;
    } else {
      throw new IllegalArgumentException("Argument expected to be byte, char, short, or int");
    }
  }
}
