package com.zalviren.cover.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the given URLs only, never from the application class path the library itself
 * runs from; the Java class library stays visible.
 */
public class IsolatedUrlClassLoader extends URLClassLoader {

    /**
     * @param urls   where to load classes from.
     * @param parent the loader to delegate to first; {@code null} for the Java class library only.
     */
    public IsolatedUrlClassLoader(final URL[] urls, final ClassLoader parent) {
        super(urls, parent != null ? parent : ClassLoader.getPlatformClassLoader());
    }
}
