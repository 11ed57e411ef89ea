package com.zalviren.cover.commons.reflect;

import javax.annotation.Nullable;

/**
 * Static helpers on class names given as strings.
 */
public final class ClassNames {
    private static final String PROJECT_PACKAGE_PREFIX = "com.zalviren.cover.";

    private ClassNames() {
    }

    /**
     * Converts a class name to its binary, dotted form ({@code a/b/C$D} becomes {@code a.b.C$D}).
     * Names that are already dotted are returned unchanged.
     *
     * @param name a class name in internal or dotted form, or null.
     * @return the dotted name, or null if {@code name} is null.
     */
    @Nullable
    public static String toJavaName(@Nullable final String name) {
        return name == null ? null : name.replace('/', '.');
    }

    /**
     * @param name a class name in dotted form.
     * @return the internal, slash-separated form of the name.
     */
    public static String toInternalName(final String name) {
        return name.replace('.', '/');
    }

    /**
     * @param type a class.
     * @return the internal name of the class, as used in bytecode.
     */
    public static String nameOf(final Class<?> type) {
        return toInternalName(type.getName());
    }

    /**
     * @param className a dotted class name.
     * @return the package of the class, or the empty string for the default package.
     */
    public static String packageOf(final String className) {
        final int lastDot = className.lastIndexOf('.');
        return lastDot < 0 ? "" : className.substring(0, lastDot);
    }

    /**
     * @param packageName a dotted package name.
     * @return the relative directory path of the package.
     */
    public static String packageToPath(final String packageName) {
        return packageName.replace('.', '/');
    }

    /**
     * @param className a dotted class name.
     * @return true if the class belongs to this project's own code.
     */
    public static boolean isProjectClass(final String className) {
        return className.startsWith(PROJECT_PACKAGE_PREFIX);
    }
}
