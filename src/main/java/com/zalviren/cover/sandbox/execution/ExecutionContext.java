package com.zalviren.cover.sandbox.execution;

/**
 * Switches the current thread between code under test and the library's own code.
 */
public final class ExecutionContext {

    private ExecutionContext() {
    }

    /**
     * Runs the current thread as the library's own code until the returned handle is closed: its
     * context class loader becomes the library's, not one of the code under test.
     *
     * @return the handle that gives the thread back its previous context class loader.
     */
    public static TemporaryThreadDomain switchToCodeUnderOurControl() {
        final Thread thread = Thread.currentThread();
        final TemporaryThreadDomain previous =
            new TemporaryThreadDomain(thread, thread.getContextClassLoader());
        thread.setContextClassLoader(ExecutionContext.class.getClassLoader());
        return previous;
    }
}
