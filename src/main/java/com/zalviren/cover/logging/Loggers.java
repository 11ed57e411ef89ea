package com.zalviren.cover.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Factory for the library's slf4j loggers.
 */
public final class Loggers {

    private static final Marker USER_MARKER = MarkerFactory.getMarker("USER");

    private Loggers() {
    }

    /**
     * The logger of a class.
     *
     * @param owner the class that logs.
     * @return the logger.
     */
    public static Logger getLogger(final Class<?> owner) {
        return LoggerFactory.getLogger(owner);
    }

    /**
     * The marker for messages meant for the end user rather than for diagnostics.
     *
     * @return the shared user marker.
     */
    public static Marker userMarker() {
        return USER_MARKER;
    }
}
