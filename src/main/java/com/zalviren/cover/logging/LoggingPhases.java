package com.zalviren.cover.logging;

import org.slf4j.MDC;

/**
 * Records the current logging phase in the slf4j MDC, under the key {@code "phase"}.
 */
public final class LoggingPhases {

    private LoggingPhases() {
    }

    /**
     * Declares the phase that the following log messages of this thread belong to.
     *
     * @param phase the phase.
     */
    public static void setPhase(final LoggingPhase phase) {
        MDC.put("phase", phase.name());
    }
}
