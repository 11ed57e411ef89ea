package com.zalviren.cover.exception;

import com.zalviren.cover.message.Message;

/**
 * A failure that is reported to the user with a {@link Message}.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message to report; its cause becomes the cause of this exception.
     */
    public BaseException(final Message message) {
        super(message.getMessage(), message.getCause());
    }
}
