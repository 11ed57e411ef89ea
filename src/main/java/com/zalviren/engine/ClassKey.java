/*
 * Builds a key pairing a class name with its kind, where equality and hashing read the name alone,
 * so keys differing only in kind count as one entry in hash-based sets and maps.
 */
package com.zalviren.engine;

import com.zalviren.advice.ClassInfo2;

import java.util.Objects;

/**
 * A class name together with its kind; equality uses the name only.
 */
public final class ClassKey {
    public final String name;
    public final ClassInfo2 kind;

    public ClassKey(final String name, final ClassInfo2 kind) {
        // A null name or kind throws NullPointerException here, which lets equals and hashCode use
        // name without null checks.
        this.name = Objects.requireNonNull(name);
        this.kind = Objects.requireNonNull(kind);
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o
            || (o instanceof ClassKey) && this.name.equals(((ClassKey) o).name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public final String toString() {
        return String.format("Class %s (%s)", name, kind);
    }
}
