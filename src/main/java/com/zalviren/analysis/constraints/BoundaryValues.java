package com.zalviren.analysis.constraints;

import com.zalviren.interpreter.ops.Comparison;
import com.zalviren.interpreter.ops.ComparisonInstruction;
import com.zalviren.interpreter.ops.Negatable;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Boundary values for operators.
 */
public final class BoundaryValues {

  /**
   * Return the boundary value for a given comparison and value (the value being the number which a comparison is being
   * performed to).
   *
   * @param comparison The comparison being performed to the value to check if it matches the operator.
   * @param bound The value to compare the operator too.
   *
   * @return The boundary value for the operator which the given value bound checks.
   */
  static Optional<Number> adjacentValue(
      final Negatable comparison,
      @Nullable final Object bound
  ) {
    // Only numeric bounds have an adjacent value.
    if (bound instanceof Number) {
      final Number comparable = (Number) bound;
      final int relation;
      if (comparison instanceof Comparison) {
        // GE and LT look below the bound: for x >= 5 or x < 5 the value of interest is 4. LE and
        // GT look above it: for x <= 5 or x > 5 it is 6.
        switch ((Comparison) comparison) {
          case GE:
          case LT:
            relation = Relation.BELOW;
            break;
          case LE:
          case GT:
            relation = Relation.ABOVE;
            break;
          case EQ:
          case NE:
            relation = Relation.NO_INTERESTING_VALUE;
            break;
          default:
            // Any enum constant not listed is rejected, not silently ignored.
            throw new IllegalArgumentException(
                "Unsupported binary comparison operator: " + comparison
            );
        }
      } else if (comparison instanceof ComparisonInstruction) {
        switch ((ComparisonInstruction) comparison) {
          case GE:
          case LT:
            relation = Relation.BELOW;
            break;
          case LE:
          case GT:
            relation = Relation.ABOVE;
            break;
          case EQ:
          case NE:
            relation = Relation.NO_INTERESTING_VALUE;
            break;
          default:
            throw new IllegalArgumentException(
                "Unsupported unary comparison operator: " + comparison
            );
        }
      } else {
        // Other operators have no adjacent value of interest.
        relation = Relation.NO_INTERESTING_VALUE;
      }
      switch (relation) {
        case Relation.ABOVE: {
          final Number adjacent;
          if (comparable instanceof Integer) {
            // Unboxing and reboxing keeps the bound's type, so an Integer bound yields an Integer.
            // Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE.
            adjacent = ((Integer) comparable) + 1;
          } else if (comparable instanceof Long) {
            adjacent = ((Long) comparable) + 1L;
          } else if ((comparable instanceof Double)
              && ((Double) comparable).doubleValue() == 0.0) {
            // nextUp(0.0) would be the smallest subnormal, so zero gets a fixed step instead.
            // Since -0.0 == 0.0, negative zero takes this branch too.
            adjacent = 1.0e-10d;
          } else if ((comparable instanceof Double)
              && Double.isFinite((Double) comparable)) {
            adjacent = Math.nextUp((Double) comparable);
          } else if ((comparable instanceof Float)
              && ((Float) comparable).floatValue() == 0.0F) {
            adjacent = 1.0e-5f;
          } else if ((comparable instanceof Float)
              && Float.isFinite((Float) comparable)) {
            adjacent = Math.nextUp((Float) comparable);
          } else {
            // NaN, infinities and other Number types such as Short or BigDecimal have no adjacent
            // value, so the result is empty.
            adjacent = null;
          }
          return Optional.ofNullable(adjacent);
        }
        case Relation.BELOW: {
          final Number adjacent;
          if (comparable instanceof Integer) {
            adjacent = ((Integer) comparable) - 1;
          } else if (comparable instanceof Long) {
            adjacent = ((Long) comparable) - 1L;
          } else if ((comparable instanceof Double)
              && ((Double) comparable).doubleValue() == 0.0) {
            // Mirrors the ABOVE case: zero steps to a fixed small negative value instead of the
            // smallest subnormal.
            adjacent = -1.0e-10d;
          } else if ((comparable instanceof Double)
              && Double.isFinite((Double) comparable)) {
            adjacent = Math.nextDown((Double) comparable);
          } else if ((comparable instanceof Float)
              && ((Float) comparable).floatValue() == 0.0F) {
            adjacent = -1.0e-5f;
          } else if ((comparable instanceof Float)
              && Float.isFinite((Float) comparable)) {
            adjacent = Math.nextDown((Float) comparable);
          } else {
            adjacent = null;
          }
          return Optional.ofNullable(adjacent);
        }
        case Relation.NO_INTERESTING_VALUE:
        default:
          return Optional.empty();
      }
    }
    return Optional.empty();
  }

  /**
   * Direction in which the boundary value lies relative to the bound.
   */
  static final class Relation {

    /**
     * The boundary value lies above the bound.
     */
    public static final int ABOVE = 1;

    /**
     * The boundary value lies below the bound.
     */
    public static final int BELOW = 2;

    /**
     * There is no boundary value of interest, as for comparisons based on equality.
     */
    public static final int NO_INTERESTING_VALUE = 3;

  }

}
