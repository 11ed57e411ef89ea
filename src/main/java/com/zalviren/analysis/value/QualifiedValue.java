package com.zalviren.analysis.value;

import com.zalviren.cover.commons.adt.ListUtils;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A specialization of {@link TypedValue} which contains the full path of its name, rather than
 * just its immediate element.
 */
public final class QualifiedValue extends TypedValue {
  private List<String> names;

  private List<String> resolvedNames() {
    return name.map(name -> ListUtils.concat(names, new String[] {name})).orElse(names);
  }

  /**
   * Fully-qualified name of this value, with its parts joined by dots.
   */
  public final String qualifiedName() {
    return String.join(".", resolvedNames());
  }

  private QualifiedValue(Type type, List<String> names, String name) {
    super(type, name);
    this.names = names;
  }

  /**
   * Create a new {@link QualifiedValue} with the supplied name derived from a parent
   * {@link TypedValue}. If the parent has no name and is not {@link TypedValue#EMPTY_NAMED}, an
   * unnamed value of the given type is returned instead.
   * @param parent parent from which this {@link TypedValue} was derived.
   * @param name name of the newly derived element.
   * @param type type of this element
   * @return {@link QualifiedValue} representing the element with <code>name</code>, or an unnamed
   * {@link TypedValue}.
   */
  public static TypedValue derive(TypedValue parent, String name, Type type) {
    if (parent instanceof QualifiedValue) {
      QualifiedValue parentQualified = (QualifiedValue) parent;
      return new QualifiedValue(type, parentQualified.resolvedNames(), name);
    } else if (parent.name.isPresent()) {
      return new QualifiedValue(type, Collections.singletonList(parent.name.get()), name);
    } else if (parent.equals(EMPTY_NAMED)) {
      return new QualifiedValue(type, Collections.emptyList(), name);
    }
    return TypedValue.ofType(type);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    QualifiedValue value = (QualifiedValue) o;
    return names.equals(value.names);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(super.hashCode(), names);
  }
}
