package com.zalviren.cover.utils;

import java.time.Duration;

/**
 * Constants shared across the library.
 */
public final class Constants {

    /** How often a long computation reports that it is still going on. */
    public static final Duration KEEP_ALIVE_PERIOD = Duration.ofSeconds(30);

    private Constants() {
    }
}
