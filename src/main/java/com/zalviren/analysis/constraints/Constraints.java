package com.zalviren.analysis.constraints;

import com.zalviren.cover.commons.system.LimitExceededException;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.fuzz.generator.Generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Stores constraints on the arguments of a method.
 * Argument values that satisfy these constraints are used to drive the
 * execution of the method the constraints were determined for.
 */
public final class Constraints {

    /**
     * For each argument of a method call we track some constraints.
     */
    private final CompositeConstraint[] argumentConstraints;

    /**
     * Access the constraint for argument by index.
     * 
     * @param index method argument index.
     * @return the CompositeConstraint for the given argument index. 
     */
    public final CompositeConstraint get(final int index) {
        // Slot 0 is the receiver for instance methods, as sized by ConstraintCache. An index
        // outside the array throws.
        return argumentConstraints[index];
    }

    /**
     * @param numberOfArguments method argument count.
     */
    public Constraints(final int numberOfArguments) {
        // Every argument starts with its own empty composite. Zero arguments give an empty array.
        this.argumentConstraints = new CompositeConstraint[numberOfArguments];
        for (int i = 0; i < numberOfArguments; ++i) {
            this.argumentConstraints[i] = new CompositeConstraint();
        }
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder("Constraints:");
        for (int i = 0; i < argumentConstraints.length; ++i) {
            result.append("\n- argument " + i + "\n");
            result.append(argumentConstraints[i]);
        }
        return result.toString();
    }

    /**
     * Keys pair a constraint with a class loader. Arrays.asList compares by elements and allows a
     * null constraint.
     */
    private final Map<List<Object>, List<Generator>> resultCache = new LinkedHashMap<>();
    private final Map<List<Object>, Integer> failureDepths = new LinkedHashMap<>();

    private Stream<List<Generator>> generate(
        final Limits limits,
        final ClassLoader classLoader,
        @Nullable final Predicate<Constraint> filter) {
        final ArrayList<List<Generator>> argumentGenerators = new ArrayList<>();
        for (final Constraint raw : argumentConstraints) {
            // A filtered view is a different constraint, so it is cached under its own key.
            final Constraint constraint = filter != null
                ? (Constraint) raw.accept(new FilteringVisitor(filter))
                : raw;
            argumentGenerators.add(generateCached(limits, classLoader, constraint));
        }
        // With zero arguments, the product yields a single empty argument list.
        return CompositeConstraint.product(argumentGenerators, limits);
    }

    /**
     * Generators are cached per constraint and class loader; a failure is
     * remembered with the depth it happened at so it is not retried at the
     * same or a shallower depth.
     */
    private List<Generator> generateCached(final Limits limits, final ClassLoader classLoader,
             @Nullable final Constraint constraint) {
        final List<Object> cacheKey = Arrays.asList(constraint, classLoader);
        // A cached success is returned at any depth and takes precedence over a recorded failure.
        if (resultCache.containsKey(cacheKey)) {
            return resultCache.get(cacheKey);
        }
        else {
            final int currentDepth = limits.depth();
            // A failure recorded at depth d blocks later attempts at depth d or lower. For
            // example, a failure at depth 3 throws immediately at depths 3 and 2, but depth 4
            // retries. The default of -1 lets keys that never failed proceed.
            if (failureDepths.getOrDefault(cacheKey, -1) >= currentDepth) {
                throw new LimitExceededException();
            }
            try {
                final List<Generator> generators =
                    CompositeConstraint.generateFor(constraint, limits, classLoader);
                resultCache.put(cacheKey, generators);
                return generators;
            }
            catch (LimitExceededException timeout) {
                // Records the depth of the failure before rethrowing, so callers still see the
                // limit being exceeded.
                failureDepths.put(cacheKey, currentDepth);
                throw timeout;
            }
        }
    }

    /**
     * Generate input values for the arguments of the method for which these
     * Constraints were determined.
     *
     * @return Stream of all the Generators per argument.
     */
    public final Stream<List<Generator>> generate(final Limits limits, final ClassLoader classLoader) {
        return generate(limits, classLoader, null);
    }
}
