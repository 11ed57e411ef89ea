package com.zalviren.analysis.provenance;

import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A value within the shadow stack that represents a set of expressions that could have provided the value for the slot.
 */
public class ProvenanceValue implements Value {

  /**
   * The top element of the provenance lattice; it has no provenances.
   */
  public static final ProvenanceValue TOP = new ProvenanceValue();

  /**
   * Does this instance represent a wide value.
   */
  public final boolean wide;

  /**
   * The unordered set of expressions that provided the values for the owner stack slot.
   */
  public final Set<Expression> provenances;

  /**
   * Creates a Value of an un-described provenance, not wide.
   *
   * <p>This form is reserved for the top of the lattice.
   */
  private ProvenanceValue() {
    this.wide = false;
    this.provenances = Collections.emptySet();
  }

  /**
   * Creates a Value from a set of expressions.
   *
   * @param wide True if this represents a wide (size 2) JVM value.
   * @param provenances expressions from which the value is assumed to originate; must not be empty.
   */
  public ProvenanceValue(final boolean wide, final Set<Expression> provenances) {
    if (provenances.isEmpty()) {
      throw new IllegalArgumentException("Provenance sets cannot be empty");
    }
    this.wide = wide;
    this.provenances = Collections.unmodifiableSet(provenances);
  }

  /**
   * Creates a Value from any number of expressions.
   *
   * @param wide True if this represents a wide (size 2) JVM value.
   * @param provenances expression from which the value can originate.
   */
  public ProvenanceValue(final boolean wide, final Expression... provenances) {
    this(
      wide,
      Arrays.stream(provenances).collect(StreamCollectors.toSet())
    );
  }

  /**
   * Creates a Value from any number of expressions.
   *
   * @param type the type of the node provenance is being constructed for. The
   * {@link Type#getSize} method of the given {@code type} is used to determine if the
   * {@link ProvenanceValue} should be marked as wide.
   * @param provenances expression from which the value can originate.
   */
  public ProvenanceValue(final Type type, final Expression... provenances) {
    this(
        type.getSort() != Type.METHOD && type.getSize() == 2,
        provenances
    );
  }


  /**
   * Creates a Value from a stream of expressions.
   *
   * @param type the type of the node provenance is being constructed for. The
   * {@link Type#getSize} method of the given {@code type} is used to determine if the
   * {@link ProvenanceValue} should be marked as wide.
   * @param provenances expression from which the value can originate.
   */
  public ProvenanceValue(final Type type, final Stream<? extends Expression> provenances) {
    this(
        type.getSort() != Type.METHOD && type.getSize() == 2,
        provenances.collect(StreamCollectors.toSet())
    );
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProvenanceValue)) {
      return false;
    }
    final ProvenanceValue that = (ProvenanceValue) o;
    return provenances.equals(that.provenances);
  }

  @Override
  public int hashCode() {
    return Objects.hash(provenances);
  }

  /**
   * @return true if this value has no provenances, i.e. it is the top element.
   */
  private boolean isEmpty() {
    return provenances.isEmpty();
  }

  @Override
  public String toString() {
    if (isEmpty()) {
      return "(top)";
    }
    return provenances.stream()
        .map(Object::toString)
        .collect(Collectors.joining("|"));
  }

  @Override
  public int getSize() {
    if (wide) {
      return 2;
    }
    return 1;
  }

  /**
   * Merges values from parent nodes in the control flow graph into child nodes.
   *
   * <p>The result is the top element if either value is the top element or the values differ in width.
   *
   * @param other The values of a path that is merged into node that already has a value on its stack.
   *
   * @return The value for the merged node.
   */
  public final ProvenanceValue merge(final ProvenanceValue other) {
    if (isEmpty() || other.isEmpty() || wide != other.wide) {
      return TOP;
    } else if (this == other) {
      return this;
    } else {
      return new ProvenanceValue(
          wide,
          ProvenanceUtils.limitValues(
              Stream.concat(provenances.stream(), other.provenances.stream())
              .collect(StreamCollectors.toSet())
          )
      );
    }
  }

}
