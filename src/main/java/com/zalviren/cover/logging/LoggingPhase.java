package com.zalviren.cover.logging;

/**
 * The phases of a run that the logs can belong to.
 */
public enum LoggingPhase {
    REPORTING_PHASE
}
