package com.zalviren.engine;

/** An {@link IllegalStateException} without a message. */
public final class ScanStateException extends IllegalStateException {
}
