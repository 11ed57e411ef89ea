package com.zalviren.cover.commons.system;

import com.zalviren.cover.logging.Loggers;

import org.slf4j.Logger;

/**
 * Reports, from a background thread, that a long computation is still going on.
 */
public final class KeepAlive {

    private static final Logger LOGGER = Loggers.getLogger(KeepAlive.class);

    private KeepAlive() {
    }

    /**
     * Reports that the work is still going on. It is called from a timer thread, so it is cheap and
     * never throws.
     */
    public static void ping() {
        LOGGER.debug("still working");
    }
}
