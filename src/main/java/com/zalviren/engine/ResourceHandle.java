package com.zalviren.engine;

import java.io.Closeable;

/**
 * An index over some resource, which can also have external resources cleaned up via {@link #release()}.
 */
public interface ResourceHandle extends ClassIndex, Closeable {
    @Override
    void close();

    /** Release external resources. */
    void release();
}
