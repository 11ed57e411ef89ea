package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.Message;

import java.io.IOException;

/**
 * The operating system would not give out another inotify watch, which is needed to follow changes
 * to files.
 */
public final class InotifyWatchLimitMessage implements Message {

    private final IOException cause;

    /**
     * @param cause the failure that reported the exhausted inotify watches.
     */
    public InotifyWatchLimitMessage(final IOException cause) {
        this.cause = cause;
    }

    @Override
    public String getMessage() {
        return "The system limit on inotify watches has been reached, so changes to files cannot be"
            + " followed (" + cause.getMessage() + "). Raise the limit, e.g. with"
            + " 'sysctl fs.inotify.max_user_watches=<higher value>', or close other programs that"
            + " watch many files, and try again.";
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
