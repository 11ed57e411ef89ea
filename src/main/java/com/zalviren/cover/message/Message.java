package com.zalviren.cover.message;

import javax.annotation.Nullable;

/**
 * A message for the user of the library.
 */
public interface Message {

    /**
     * @return the text of the message.
     */
    String getMessage();

    /**
     * @return the failure the message reports, if any.
     */
    @Nullable
    default Throwable getCause() {
        return null;
    }
}
