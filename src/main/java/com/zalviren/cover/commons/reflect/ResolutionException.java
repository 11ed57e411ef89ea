package com.zalviren.cover.commons.reflect;

/**
 * Thrown when a class, method or field named by a reference cannot be found.
 */
public class ResolutionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ResolutionException(final String message) {
        super(message);
    }

    public ResolutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
