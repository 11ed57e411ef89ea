/*
 * Checks how MockAnnotationReader turns the InTestsMock annotations into a mocking level per class
 * name. Class advice is read from an internal name and a class node, and method advice from a
 * single method node. Going by the expected maps, an annotation without a decision gives
 * MOCKING_RECOMMENDED, ALLOWED gives MOCKING_ALLOWED and FORBIDDEN gives MOCKING_FORBIDDEN. The
 * nested Mocked class carries static, construction and repeated method annotations as input.
 */
package com.zalviren.advice;

import static com.zalviren.advice.MockingLevel.MOCKING_ALLOWED;
import static com.zalviren.advice.MockingLevel.MOCKING_FORBIDDEN;
import static com.zalviren.advice.MockingLevel.MOCKING_RECOMMENDED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.advice.input.Person;
import com.zalviren.cover.annotations.InTestsMock;
import com.zalviren.cover.annotations.InTestsMockConstruction;
import com.zalviren.cover.annotations.InTestsMockStatic;
import com.zalviren.cover.annotations.MockDecision;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.testing.Classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MockAnnotationReaderTest {
    /**
     * Built over the same class source that supplies the nodes passed to it below.
     */
    private final MockAnnotationReader reader = new MockAnnotationReader(Classes.SOURCE);

    @InTestsMockStatic(Math.class)
    @InTestsMockConstruction(value = ArrayList.class, decision = MockDecision.ALLOWED)
    @InTestsMockConstruction(HashMap.class)
    static class Mocked {
        @InTestsMock(value = Set.class, decision = MockDecision.FORBIDDEN)
        @InTestsMock(Map.class)
        void run() {
        }
    }

    @Test
    void readsPackageThenClassThenMethodAdvice() {
        final TestingAdviceInformation advice =
            reader.readAdvice("com/zalviren/advice/input/Person", Classes.node(Person.class));
        // For Person, List takes the class annotation (no decision, so RECOMMENDED) over the
        // package's FORBIDDEN, while Map keeps the package's FORBIDDEN because the class does not
        // name it.
        assertEquals(Map.of(name(List.class), MOCKING_RECOMMENDED, name(Map.class), MOCKING_FORBIDDEN),
            advice.mocks);
        // Method advice holds only the method's own annotations: Set is FORBIDDEN by its decision
        // and Map is RECOMMENDED by default.
        assertEquals(Map.of(name(Set.class), MOCKING_FORBIDDEN, name(Map.class), MOCKING_RECOMMENDED),
            reader.readMethodAdvice(Classes.method(Mocked.class, "run")).mocks);
    }

    @Test
    void keepsRepeatedConstructionMocks() {
        final TestingAdviceInformation advice = reader.readAdvice(
            "com/zalviren/advice/MockAnnotationReaderTest$Mocked", Classes.node(Mocked.class));
        // The static-mock annotation has no decision, so Math is RECOMMENDED.
        assertEquals(Map.of(name(Math.class), MOCKING_RECOMMENDED), advice.mockStatics);
        // Both repeated construction annotations survive, each with its own level.
        assertEquals(Map.of(name(ArrayList.class), MOCKING_ALLOWED, name(HashMap.class), MOCKING_RECOMMENDED),
            advice.mockConstructions);
    }

    /**
     * Keys use the dotted binary name, for example java.util.List.
     */
    private static ClassName name(final Class<?> type) {
        return ClassName.of(type.getName());
    }
}
