package com.zalviren.cover.sandbox.execution;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * A policy for {@link SafeExecutor}: a class of the code under test that cannot be linked (missing,
 * incompatible or failing to initialise) is expected, so such a failure gives no result instead of an
 * exception.
 */
public final class AbsorbLinkageErrors {

    private AbsorbLinkageErrors() {
    }

    /**
     * @param action the action to run.
     * @param <T>    the type of its result.
     * @return the action's result; empty when it has none or failed on a {@link LinkageError}, however
     *         deeply wrapped. Any other failure is thrown on unchanged.
     */
    public static <T> Optional<T> run(final Callable<T> action) {
        try {
            return Optional.ofNullable(action.call());
        } catch (final Throwable failure) {
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                if (cause instanceof LinkageError) {
                    return Optional.empty();
                }
            }
            throw AbsorbLinkageErrors.<RuntimeException>rethrow(failure);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(final Throwable failure) throws E {
        throw (E) failure;
    }
}
