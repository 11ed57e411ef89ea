package com.zalviren.analysis.value;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Objects;
import java.util.Optional;

/**
 * Interpreter value of a given size which may carry the name of the program element it was
 * derived from.
 */
public class TypedValue implements Value {
  private final int size;
  public final Optional<String> name;

  public static final TypedValue NO_TYPE = new TypedValue(1);
  public static final TypedValue UNNAMED_SIZE1 = new TypedValue(1);
  public static final TypedValue UNNAMED_SIZE2 = new TypedValue(2);
  public static final TypedValue EMPTY_NAMED = new TypedValue(1);

  /**
   * Create a typed value from the given type. The name of the TypedValue will be empty.
   */
  public static TypedValue ofType(final Type type) {
    if (type == null) {
      return NO_TYPE;
    }
    if (type.getSort() == Type.VOID) {
      return null;
    }
    return type.getSize() == 2 ? UNNAMED_SIZE2 : UNNAMED_SIZE1;
  }

  /**
   * Create a typed value from a supplied constant.
   */
  public static TypedValue ofConstant(final Object object) {
    if (object instanceof Long || object instanceof Double) {
      return UNNAMED_SIZE2;
    }
    return UNNAMED_SIZE1;
  }

  public static TypedValue named(Type type, String name) {
    return new TypedValue(type, name);
  }

  private TypedValue(int size) {
    this.size = size;
    name = Optional.empty();
  }

  protected TypedValue(Type type, String name) {
    this.size = type.getSize();
    this.name = Optional.of(name);
  }

  /**
   * Returns the result of merging the given values. This method returns the given value if
   * it is equal to the second one, NO_TYPE if the sizes differ, an unnamed value of the same
   * size if either value is named, and otherwise NO_TYPE if either value is NO_TYPE and
   * UNNAMED_SIZE1 if not.
   *
   * @param value1 a {@link TypedValue}.
   * @param value2 another {@link TypedValue}.
   *
   * @return the result of merging the given values.
   */
  public static TypedValue mergeValues(final TypedValue value1, final TypedValue value2) {
    if (value1.equals(value2)) {
      return value1;
    }
    if (value1.getSize() != value2.getSize()) {
      return NO_TYPE;
    }
    if (value1.name.isPresent() || value2.name.isPresent()) {
      return value1.getSize() == 1 ? UNNAMED_SIZE1 : UNNAMED_SIZE2;
    }
    return !value1.equals(NO_TYPE) && !value2.equals(NO_TYPE) ? UNNAMED_SIZE1 : NO_TYPE;
  }

  /**
   * The size of the value represented by this type.
   *
   * @return the size of values of this type, i.e., 2 for <tt>LONG</tt> and
   *     <tt>DOUBLE</tt>, and 1 otherwise.
   */
  public int getSize() {
    return size;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || this == EMPTY_NAMED || o == EMPTY_NAMED) {
      return false;
    }
    if (!getClass().equals(o.getClass())) {
      return false;
    }
    if (size != ((TypedValue) o).size) {
      return false;
    }
    return name.equals(((TypedValue) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(size, name);
  }
}
