package com.zalviren.cover.commons.reflect;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Static helpers on method names.
 */
public final class MethodNames {
    /** Splits identifiers into words at camel-case humps, underscores and dollar signs. */
    private static final Pattern WORD_BOUNDARY =
            Pattern.compile("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[_$]+");

    private MethodNames() {
    }

    /**
     * Whether any word of the name equals one of the given words, ignoring case. The name is
     * split into words at camel-case humps and underscores, so {@code computeAHashFromTheClass}
     * contains the word {@code hash}.
     *
     * @param name a method name.
     * @param words the words to look for.
     * @return true if one of the words occurs in the name as a whole word.
     */
    public static boolean matchesAnyWord(final String name, final String[] words) {
        return Arrays.stream(WORD_BOUNDARY.split(name))
                .anyMatch(part -> Arrays.stream(words).anyMatch(part::equalsIgnoreCase));
    }

    /**
     * @param name a method name.
     * @param prefixes the prefixes to test.
     * @return true if the name starts with one of the prefixes (case-sensitive).
     */
    public static boolean startsWithAny(final String name, final String[] prefixes) {
        return Arrays.stream(prefixes).anyMatch(name::startsWith);
    }

    /**
     * @param name a method name.
     * @return true for the JVM's special method names {@code <init>} and {@code <clinit>}.
     */
    public static boolean isSpecial(final String name) {
        return "<init>".equals(name) || "<clinit>".equals(name);
    }

    /**
     * @param name a method name.
     * @return true for compiler-generated names such as {@code lambda$run$0} or {@code access$000}.
     */
    public static boolean isSynthetic(final String name) {
        return name.indexOf('$') >= 0;
    }
}
