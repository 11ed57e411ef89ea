package com.zalviren.cover.commons.system;

/**
 * Lets long-running work notice that its thread was interrupted.
 */
public final class Interrupts {

    private Interrupts() {
    }

    /**
     * Stops the work if the current thread was interrupted. The interrupt flag stays set, so later
     * checks and blocking calls see it too.
     *
     * @throws AbortedException if the current thread was interrupted.
     */
    public static void check() {
        if (Thread.currentThread().isInterrupted()) {
            throw new AbortedException("interrupted: " + Thread.currentThread().getName());
        }
    }
}
