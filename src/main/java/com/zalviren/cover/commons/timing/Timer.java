package com.zalviren.cover.commons.timing;

/**
 * Measures the time spent in a piece of code over all the times it runs.
 */
public interface Timer {

    /** Starts measuring one run. */
    void start();

    /** Stops measuring the current run and adds its time to the total. */
    void stop();

    /**
     * @return the time measured over all finished runs, in nanoseconds.
     */
    long getTotalNanos();
}
