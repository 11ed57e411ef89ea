package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.Message;

/**
 * An internal failure that should not have happened.
 */
public final class UnexpectedMessage implements Message {

    private final String description;
    private final Throwable cause;

    /**
     * @param description what was being done when it failed.
     * @param cause       the failure.
     */
    public UnexpectedMessage(final String description, final Throwable cause) {
        this.description = description;
        this.cause = cause;
    }

    @Override
    public String getMessage() {
        return "An unexpected internal error occurred: " + description + " (" + cause + ")";
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
