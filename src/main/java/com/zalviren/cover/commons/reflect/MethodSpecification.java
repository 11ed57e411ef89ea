package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.adt.Tristate;

/**
 * Decides whether a method is wanted.
 */
@FunctionalInterface
public interface MethodSpecification {
    /**
     * @param method the method to decide on.
     * @return {@link Tristate#NO} if the method is rejected.
     */
    Tristate test(MethodReference method);
}
