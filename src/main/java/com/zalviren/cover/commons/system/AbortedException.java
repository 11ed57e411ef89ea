package com.zalviren.cover.commons.system;

/**
 * Thrown to stop an analysis that must not go on: its work limit is passed or its thread was
 * interrupted. It is unchecked so that it can leave any callback, and it must never be absorbed on the
 * way out.
 */
public class AbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message why the work was stopped.
     */
    public AbortedException(final String message) {
        super(message);
    }
}
