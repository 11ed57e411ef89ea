package com.zalviren.cover.commons.reflect;

/**
 * Checks on classes named by string.
 */
public final class ReflectChecks {
    private ReflectChecks() {
    }

    /**
     * @param className a dotted class name.
     * @return true if the class belongs to the Java platform ({@code java.*} or {@code javax.*}).
     */
    public static boolean isTrusted(final String className) {
        return className.startsWith("java.") || className.startsWith("javax.");
    }
}
