package com.zalviren.cover.commons.reflect;

import java.util.regex.Pattern;

/**
 * Filters candidate classes by name.
 */
public final class ClassFilter {
    /** A nested class whose name starts with a digit: anonymous or local. */
    private static final Pattern ANONYMOUS_OR_LOCAL = Pattern.compile("\\$\\d");

    private ClassFilter() {
    }

    /**
     * @param className a dotted class name.
     * @return false for anonymous and local classes and for generated classes (names containing
     *     {@code $$}, such as lambda and proxy classes); true otherwise.
     */
    public static boolean isAccepted(final String className) {
        return !className.contains("$$") && !ANONYMOUS_OR_LOCAL.matcher(className).find();
    }
}
