package com.zalviren.testing;

import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassSource;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

/**
 * Reads the compiled test input classes the way the library reads classes.
 */
public final class Classes {
    /** A class source over the test class path. */
    public static final ClassSource SOURCE = new ClassSource(() -> Classes.class.getClassLoader());

    private Classes() {
    }

    /** @return the parsed class, with its method bodies. */
    public static ClassHeaderNode node(final Class<?> type) {
        // Throws NoSuchElementException when the class source cannot find the class.
        return SOURCE.findClassNode(type.getName()).orElseThrow();
    }

    /** @return the first method of the class with that name. */
    public static MethodNode method(final Class<?> type, final String name) {
        // Only the name is compared, so for overloads the first one in the methods list wins.
        return node(type).methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
    }
}
