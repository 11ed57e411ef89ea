package com.zalviren.analysis.value;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

/**
 * {@link ClassifiedValue} is an implementation of {@link Value} which distinguishes constants,
 * fields and the receiver from other values.
 */
public enum ClassifiedValue implements Value {
  // Unknown type, or the merge of values of different sizes.
  TOP(1),
  // Any other value of size 1.
  SOME1(1),
  // Any other value of size 2 (long or double).
  SOME2(2),
  // A constant of size 1.
  CONST1(1),
  // A constant of size 2 (long or double).
  CONST2(2),
  // A field value of size 1.
  FIELD1(1),
  // Same as FIELD1 but for long, double.
  FIELD2(2),
  // the receiver of an instance method
  THIS(1);

  /**
   * Returns the basic {@link ClassifiedValue} corresponding to the given type.
   *
   * @param type a primitive or object type, or <tt>null</tt>.
   *
   * @return SOME2 for DOUBLE_TYPE and LONG_TYPE, <tt>null</tt> for VOID_TYPE,
   *         TOP for <tt>null</tt>, and SOME1 for the other types.
   */
  public static ClassifiedValue someFromType(final Type type) {
    if (type == null) {
      return TOP;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    return type.getSize() == 2 ? SOME2 : SOME1;
  }

  /**
   * Returns the basic {@link ClassifiedValue} corresponding to the given object (which
   * comes from an instruction operand, e.g. the operand of an LDC or
   * BIPUSH or SIPUSH instruction).
   *
   * @param object an {@link Integer}, {@link Float}, {@link Long},
   *        {@link Double} or {@link String} object, or <tt>null</tt>.
   *
   * @return CONST2 for Double and Long, CONST1 for
   *         other types of object.
   */
  public static ClassifiedValue constFromObject(final Object object) {
    if (object instanceof Long || object instanceof Double) {
      return CONST2;
    }
    return CONST1;
  }

  /**
   * Returns the basic {@link ClassifiedValue} corresponding to the given field type.
   *
   * @param type Object type or <tt>null</tt>.
   *
   * @return FIELD2 for DOUBLE_TYPE and LONG_TYPE, <tt>null</tt> for VOID_TYPE,
   *         TOP for <tt>null</tt>, and FIELD1 for the other types.
   */

  public static ClassifiedValue fieldFromType(final Type type) {
    if (type == null) {
      return TOP;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    return type.getSize() == 2 ? FIELD2 : FIELD1;
  }

  private final int size;

  ClassifiedValue(final int size) {
    this.size = size;
  }

  /**
   * Returns the result of merging the given values. This method returns the given value if
   * it is equal to the second one, TOP if the values do not have the
   * same size, and the SOME value whose size is equal to the given values size otherwise.
   *
   * @param value1 a {@link ClassifiedValue} value.
   * @param value2 another {@link ClassifiedValue} value.
   *
   * @return the result of merging the given values.
   */
  public static ClassifiedValue merge(final ClassifiedValue value1, final ClassifiedValue value2) {
    if (value1.equals(value2)) {
      return value1;
    }
    if (value1.getSize() != value2.getSize()) {
      return TOP;
    }
    return value1.getSize() == 1  ? SOME1 : SOME2;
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
