package com.zalviren.cover.sandbox.execution;

/**
 * The domain a thread ran in before {@link ExecutionContext#switchToCodeUnderOurControl()}; closing
 * it switches the thread back.
 */
public final class TemporaryThreadDomain implements AutoCloseable {

    private final Thread thread;
    private final ClassLoader contextClassLoader;

    /**
     * @param thread             the thread that was switched.
     * @param contextClassLoader its context class loader before the switch.
     */
    TemporaryThreadDomain(final Thread thread, final ClassLoader contextClassLoader) {
        this.thread = thread;
        this.contextClassLoader = contextClassLoader;
    }

    /** Gives the thread back the context class loader it had before the switch. */
    @Override
    public void close() {
        thread.setContextClassLoader(contextClassLoader);
    }
}
