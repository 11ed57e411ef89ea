package com.zalviren.cover.commons.reflect;

/**
 * Loads classes by name.
 */
public final class ClassResolver {
    private ClassResolver() {
    }

    /**
     * Loads a class without initializing it.
     *
     * @param typeName a binary class name as returned by {@link Class#getName()}, including array names.
     * @param loader the class loader to load with.
     * @return the class.
     * @throws ClassNotFoundException if the class cannot be found.
     */
    public static Class<?> loadClass(final String typeName, final ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(typeName, false, loader);
    }
}
