package com.zalviren.cover.logging;

/**
 * Logging switches.
 */
public final class LoggingConfig {

    /**
     * Whether dataflow limitations are reported; off by default.
     */
    public static boolean verbose = false;

    private LoggingConfig() {
    }
}
