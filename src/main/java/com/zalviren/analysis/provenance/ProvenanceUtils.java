package com.zalviren.analysis.provenance;

import com.zalviren.rules.builtin.JacksonWriteValueRule;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.PrunedExpression;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.LoggingConfig;

import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;

public final class ProvenanceUtils {

  /**
   * Limit the size of a provenance collection.
   *
   * <p>Collections with 19 or more elements are cut down to their first 18 elements, and the pruned expression is
   * added in place of the rest.
   *
   * @param provenances The provenance collection to cap.
   *
   * @return A collection with at most 19 elements.
   */
  public static Set<Expression> limitValues(final Set<Expression> provenances) {
    if (provenances.size() < 19) {
      return provenances;
    }
    final Set<Expression> values =
        provenances
        .stream()
        .limit(18)
        .collect(StreamCollectors.toSet());
    values.add(PrunedExpression.INSTANCE);
    return values;
  }

  /**
   * Handle a message specific for a particular limitation in the collection of dataflow information.
   *
   * <p>This method should be used whenever a provenance doesn't link to a meaningful source of information.
   *
   * @param logger the logger for the message.
   * @param format the message format.
   * @param arguments arguments for the message.
   */
  public static void logDataflowLimitation(final Logger logger, final String format, final Object... arguments) {
    if (LoggingConfig.verbose) {
      // The message is built but not written anywhere.
      new StringBuilder("Dataflow limitation logging: ").append(format);
    }
  }

  /**
   * Predicates on method references.
   */
  public static final class Filters {
    private static Predicate<MethodReference> baseFilter = JacksonWriteValueRule.writeValueMatcher;

    /**
     * Filter for method references whose class is not a project class.
     *
     * @return A predicate that returns true if the class of the method is not a project class.
     */
    public static Predicate<MethodReference> projectClassFilter() {
      return m -> !ClassNames.isProjectClass(m.getClassName());
    }

    /**
     * Negation of the base filter.
     *
     * @return A predicate that returns true if the base filter does not match the method.
     */
    public static Predicate<MethodReference> excludedClassFilter() {
      return baseFilter.negate();
    }
  }

}
