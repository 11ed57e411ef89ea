package com.zalviren.cover.sandbox.execution;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Runs an action that may fail in ways a policy chooses to absorb.
 */
public final class SafeExecutor {

    private SafeExecutor() {
    }

    /**
     * @param action   the action to run.
     * @param policy   runs the action; empty when it absorbed the action's failure (or the action
     *                 had no result).
     * @param fallback the result when the policy gives none.
     * @param <T>      the type of the result.
     * @return the action's result, or {@code fallback}.
     */
    public static <T> T run(final Callable<T> action, final Function<Callable<T>, Optional<T>> policy,
                            final T fallback) {
        return policy.apply(action).orElse(fallback);
    }
}
