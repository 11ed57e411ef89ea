/*
 * Holds two groups of method signatures, each keeping insertion order and dropping duplicates; the
 * fields are final but their contents can be changed.
 */
package com.zalviren.fuzz.sets;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.Collection;
import java.util.LinkedHashSet;

public final class MethodSets {

    public static final class Collected {
        public final Collection<MethodSignature> primary = new LinkedHashSet<>();
        public final Collection<MethodSignature> secondary = new LinkedHashSet<>();
    }
}
