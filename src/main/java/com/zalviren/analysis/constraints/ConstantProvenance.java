package com.zalviren.analysis.constraints;

import com.zalviren.fuzz.generator.Generator;
import com.zalviren.fuzz.generator.MethodGenerator;
import com.zalviren.fuzz.generator.ValueGenerator;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Match a value derived from an expression that should be matched on value generation.
 */
public class ConstantProvenance implements Constraint {

  /**
   * Sets drop duplicates and keep insertion order, and this one accepts a single null.
   */
  private final Set<Object> constants = new LinkedHashSet<>();

  private final Set<FieldReference> constantFields = new LinkedHashSet<>();

  /**
   * Adds a field to the constant provenances.
   *
   * @param constant field to add.
   */
  public final void addField(final FieldReference constant) {
    constantFields.add(constant);
  }

  /**
   * Adds a constant to the constant provenances.
   *
   * @param constant constant to add.
   */
  public final void addConstant(@Nullable final Object constant) {
    // Null is accepted and later yields a generator for a null value.
    constants.add(constant);
  }

  @Override
  public final List<Generator> generateValues(
      final Limits system,
      final ClassLoader classLoader,
      @Nullable final ArbitraryInstanceConstraint instanceOf
  ) {
    final List<Generator> result = new ArrayList<>();
    for (final Object constant : constants) {
      if (constant instanceof Type) {
        try {
          // Load the class named by the type through the given class loader.
          result.add(
              new ValueGenerator(
                  Class.forName(((Type) constant).getInternalName().replace('/', '.'), false, classLoader)
              )
          );
        } catch (ClassNotFoundException
                | LinkageError
                | TypeNotPresentException e) {
          // Ignore the constant if can't be resolved.
        }
      } else {
        result.add(new ValueGenerator(constant));
      }
    }
    // Field generators always follow all constant generators.
    constantFields.forEach(
        f -> result.add(new MethodGenerator(f))
    );
    return result;
  }

  @Override
  public final List<String> describe() {
    // This lists every constant, including types that failed to resolve during generation.
    return Stream
        .concat(
            constants.stream()
                .map((constant) -> "Constant " + constant),
            constantFields.stream()
                .map((f) -> "Constant field " + f)
        ).collect(Collectors.toList());
  }

  @Override
  public final Object accept(final FilteringVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ConstantProvenance that = (ConstantProvenance) o;
    return Objects.equals(constants, that.constants)
        && Objects.equals(constantFields, that.constantFields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(constants, constantFields);
  }
}
