package com.zalviren.cover.commons.system;

/**
 * Prepares a thread that is about to start worker threads of the library.
 */
public final class ThreadSetup {

    private ThreadSetup() {
    }

    /**
     * Gives the current thread the library's own class loader as its context class loader, so that
     * the worker threads it starts inherit the library's loader, not one of the code under test.
     */
    public static void prepare() {
        Thread.currentThread().setContextClassLoader(ThreadSetup.class.getClassLoader());
    }
}
