package com.zalviren.cover.commons.system;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The limits a caller sets on one generation of argument values: besides the work counted as a
 * {@link ComplexityTracker}, how many argument combinations are tried, how many generators are
 * built and how large a generated array or collection may be. The caller constructs it and hands it
 * in; to retry what failed, it hands in new limits with a greater depth.
 */
public class Limits extends ComplexityTracker {

    private final int depth;
    private final int maxCombinations;
    private final long maxGenerators;
    private final int maxSize;
    private final AtomicLong generators = new AtomicLong();

    /**
     * @param depth           how far the caller has deepened its search; greater when the limits are larger.
     * @param maxWork         the most units of work allowed.
     * @param maxCombinations the most argument combinations to try.
     * @param maxGenerators   the most generators to build in all.
     * @param maxSize         the largest array or collection to generate.
     */
    public Limits(final int depth, final long maxWork, final int maxCombinations,
                  final long maxGenerators, final int maxSize) {
        super(maxWork);
        this.depth = depth;
        this.maxCombinations = maxCombinations;
        this.maxGenerators = maxGenerators;
        this.maxSize = maxSize;
    }

    /**
     * @return how far the caller has deepened its search with these limits.
     */
    public final int depth() {
        return depth;
    }

    /**
     * @param combinations the number of combinations available.
     * @return how many of them may be tried.
     */
    public final long limitCombinations(final int combinations) {
        return Math.min(combinations, maxCombinations);
    }

    /**
     * Counts generators just built.
     *
     * @param count the number of generators built.
     * @throws LimitExceededException once more generators are built than allowed.
     */
    public final void countGenerators(final int count) {
        final long built = generators.addAndGet(count);
        if (built > maxGenerators) {
            throw new LimitExceededException("generator limit of " + maxGenerators + " exceeded: " + built);
        }
    }

    /**
     * Announces an array or collection about to be generated.
     *
     * @param size its number of elements.
     * @throws LimitExceededException if it is larger than allowed.
     */
    public final void reserve(final int size) {
        if (size > maxSize) {
            throw new LimitExceededException("size limit of " + maxSize + " exceeded: " + size);
        }
    }
}
