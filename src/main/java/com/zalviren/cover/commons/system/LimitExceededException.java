package com.zalviren.cover.commons.system;

/**
 * Thrown when the work done on behalf of a caller passes one of the limits that caller set. Larger
 * limits may let the same work succeed.
 */
public class LimitExceededException extends AbortedException {

    private static final long serialVersionUID = 1L;

    /** A limit was passed; which one is not known to the thrower. */
    public LimitExceededException() {
        this("a limit was exceeded");
    }

    /**
     * @param message which limit was passed, and by how much.
     */
    public LimitExceededException(final String message) {
        super(message);
    }
}
