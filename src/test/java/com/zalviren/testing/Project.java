package com.zalviren.testing;

import com.zalviren.cover.commons.classloading.Classpath;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Builds the classpath of a small project from compiled test input classes.
 */
public final class Project {
    private Project() {
    }

    /**
     * Copies the class files of the given classes into {@code dir}, under their package folders.
     *
     * @return the classpath with {@code dir} as code under test and the jars (or folders) holding
     *     {@code dependencies} as dependencies.
     */
    public static Classpath classpath(final Path dir, final Class<?>[] classes, final Class<?>... dependencies)
            throws IOException, URISyntaxException {
        for (final Class<?> type : classes) {
            // Resources are looked up by slash path, so a.b.C becomes a/b/C.class.
            final String file = type.getName().replace('.', '/') + ".class";
            final Path target = dir.resolve(file);
            Files.createDirectories(target.getParent());
            try (InputStream in = type.getClassLoader().getResourceAsStream(file)) {
                // Without REPLACE_EXISTING this throws if the file exists, so dir must not already
                // hold these classes.
                Files.copy(in, target);
            }
        }
        final Path[] jars = new Path[dependencies.length];
        for (int i = 0; i < jars.length; i++) {
            // The code source location is the jar or folder the dependency class was loaded from.
            jars[i] = Paths.get(dependencies[i].getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        return Classpath.buildClasspath().withEntries(dir).withFullEntries(jars);
    }
}
