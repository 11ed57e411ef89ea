package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers on the InnerClasses attribute of a class.
 */
public final class InnerClasses {
    private InnerClasses() {
    }

    /**
     * @param node a class.
     * @return all entries of the class's InnerClasses attribute.
     */
    public static List<InnerClassNode> of(final ClassNode node) {
        return node.innerClasses;
    }

    /**
     * @param node a class.
     * @return the entries for the member classes declared directly in the class.
     */
    public static List<InnerClassNode> nestedClasses(final ClassNode node) {
        return of(node).stream()
                .filter(inner -> node.name.equals(inner.outerName))
                .collect(Collectors.toList());
    }
}
