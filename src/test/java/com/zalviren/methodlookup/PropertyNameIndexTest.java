/*
 * Builds a PropertyNameIndex for the nested Model class and checks the property name it gives each
 * setter. The index reads classes through the shared test source, gets a first function that
 * returns null for every method, and gets GETTERS as its getter naming. The expected names show a
 * direct field write named by the field, and a write through a getter named by that getter's
 * bracketed text followed by the field.
 */
package com.zalviren.methodlookup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.analysis.getter.GetterFinder;
import com.zalviren.analysis.purity.PropertyNameIndex;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.testing.Classes;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PropertyNameIndexTest {
    /** Names getter-like calls the way the reflection oracle does. */
    private static final Function<MethodReference, String> GETTERS = m ->
        GetterFinder.looksLikeGetterName(m.className, m.methodName) ? "[" + m.methodName + "]" : null;

    static class Inner {
        int count;
    }

    static class Base {
        Inner inner;
        String label;

        Inner getInner() {
            return inner;
        }

        void setLabel(final String label) {
            this.label = label;
        }
    }

    static class Model extends Base {
        String language;

        void setInnerCount(final int c) {
            // The write goes through getInner(), so the expected name is "[getInner].count".
            getInner().count = c;
        }

        void setLanguage(final String language) {
            // The static Locale.getDefault() call and the getLanguage() call on its result sit on
            // the stored value's path, yet the expected name is still the plain field name.
            this.language = language != null ? language : Locale.getDefault().getLanguage();
        }
    }

    private final Map<MethodSignature, String> properties = new PropertyNameIndex(Classes.SOURCE, m -> null, GETTERS)
        .forClass("com.zalviren.methodlookup.PropertyNameIndexTest$Model");

    @Test
    void namesSettersThroughGettersAndSupertypes() {
        assertEquals("[getInner].count", properties.get(MethodSignature.of("setInnerCount", "(I)V")));
        // setLabel is declared in Base, so its entry in Model's map shows that inherited setters
        // are indexed too.
        assertEquals("label", properties.get(MethodSignature.of("setLabel", "(Ljava/lang/String;)V")));
    }

    @Test
    void aStaticGetterCallLeavesTheSetterReadable() {
        assertEquals("language", properties.get(MethodSignature.of("setLanguage", "(Ljava/lang/String;)V")));
    }
}
