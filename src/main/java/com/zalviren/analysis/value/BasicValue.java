package com.zalviren.analysis.value;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

/**
 * {@link BasicValue} is a simple implementation of {@link
 * Value} used for Diffblue purposes.
 */
public enum BasicValue implements Value {
  TOP(1), // unknown type, or the merge of values of different sizes.
  SOME1(1), // any value of size 1.
  SOME2(2), // any value of size 2 (long or double).
  THIS(1); // the receiver of an instance method

  /**
   * Returns the basic {@link BasicValue} corresponding to the given type.
   *
   * @param type a primitive or object type, or <tt>null</tt>.
   *
   * @return SOME2 for DOUBLE_TYPE and LONG_TYPE, <tt>null</tt> for VOID_TYPE,
   *         TOP for <tt>null</tt>, and SOME1 for the other types.
   */
  public static BasicValue fromType(final Type type) {
    if (type == null) {
      return TOP;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    return type.getSize() == 2 ? SOME2 : SOME1;
  }

  /**
   * Returns the basic {@link BasicValue} corresponding to the given object (which
   * comes from an instruction operand, e.g. the operand of an LDC or
   * BIPUSH or SIPUSH instruction).
   *
   * @param object an {@link Integer}, {@link Float}, {@link Long},
   *        {@link Double} or {@link String} object, or <tt>null</tt>.
   *
   * @return SOME2 for Double and Long, SOME1 for
   *         other types of object.
   */
  public static BasicValue fromObject(final Object object) {
    if (object instanceof Long || object instanceof Double) {
      return SOME2;
    }
    return SOME1;
  }

  private final int size;

  BasicValue(final int size) {
    this.size = size;
  }

  /**
   * Returns the result of merging the given values. This method returns the given value if
   * it is equal to the second one, TOP if the values do not have the same size or either
   * of them is TOP, and SOME1 otherwise.
   *
   * @param value1 a {@link BasicValue} value.
   * @param value2 another {@link BasicValue} value.
   *
   * @return the result of merging the given values.
   */
  public static BasicValue merge(final BasicValue value1, final BasicValue value2) {
    if (value1.equals(value2)) {
      return value1;
    }
    if (value1.getSize() != value2.getSize()) {
      return TOP;
    }
    return value1 != TOP && value2 != TOP ? SOME1 : TOP;
  }

  /**
   * The size of the value represented by this type.
   *
   * @return the size of values of this type, i.e., 2 for <tt>LONG</tt> and
   *     <tt>DOUBLE</tt>, and 1 otherwise.
   */
  public final int getSize() {
    return size;
  }
}
