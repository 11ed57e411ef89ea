/*
 * Checks that AdderFinder.findAdder names the field whose collection a method adds to, given the
 * method node and the owner's internal name. addLine calls add on the lines field and yields
 * lines. addToConsole calls println on System.out, which is not a field of Log, and yields
 * nothing.
 */
package com.zalviren.advice.adder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.testing.Classes;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AdderFinderTest {
    /**
     * The internal name uses $ for the nested class, matching the owner of the field accesses.
     */
    private static final String OWNER = "com/zalviren/advice/adder/AdderFinderTest$Log";

    static class Log {
        List<String> lines;

        void addLine(final String line) {
            lines.add(line);
        }

        void addToConsole(final String line) {
            System.out.println(line);
        }
    }

    @Test
    void namesTheCollectionAddedTo() {
        assertEquals(Optional.of("lines"), AdderFinder.findAdder(Classes.method(Log.class, "addLine"), OWNER));
    }

    @Test
    void aCallOnAnotherObjectAddsNothingHere() {
        assertEquals(Optional.empty(), AdderFinder.findAdder(Classes.method(Log.class, "addToConsole"), OWNER));
    }
}
