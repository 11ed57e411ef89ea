package com.zalviren.cover.commons.system;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the units of work an analysis does (each expression, value or effect it builds) and stops
 * the analysis once the limit is passed. The library never creates one: its caller constructs it with
 * the limit it allows and hands it in.
 */
public class ComplexityTracker {

    private final long maxWork;
    private final AtomicLong work = new AtomicLong();

    /**
     * @param maxWork the most units of work allowed; the next one stops the analysis.
     */
    public ComplexityTracker(final long maxWork) {
        this.maxWork = maxWork;
    }

    /**
     * Counts one unit of work.
     *
     * @throws LimitExceededException once the work passes the limit.
     */
    public final void increment() {
        add(1);
    }

    /**
     * Counts several units of work at once.
     *
     * @param units the units of work just done.
     * @throws LimitExceededException once the work passes the limit.
     */
    public final void add(final int units) {
        final long done = work.addAndGet(units);
        if (done > maxWork) {
            throw new LimitExceededException("work limit of " + maxWork + " units exceeded: " + done);
        }
    }

    /**
     * Stops the analysis if it should not go on; counts nothing.
     *
     * @throws LimitExceededException if the work already passed the limit.
     * @throws AbortedException if the current thread was interrupted.
     */
    public final void checkAborted() {
        add(0);
        Interrupts.check();
    }
}
