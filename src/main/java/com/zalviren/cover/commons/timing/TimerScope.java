package com.zalviren.cover.commons.timing;

/**
 * Times the block of a try-with-resources statement: starts the timer when created, stops it when
 * closed.
 */
public final class TimerScope implements AutoCloseable {

    private final Timer timer;

    /**
     * @param timer the timer to start now and to stop on {@link #close()}.
     */
    public TimerScope(final Timer timer) {
        this.timer = timer;
        timer.start();
    }

    @Override
    public void close() {
        timer.stop();
    }
}
