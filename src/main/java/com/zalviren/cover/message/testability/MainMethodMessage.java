package com.zalviren.cover.message.testability;

/**
 * The method is the program's main method.
 */
public final class MainMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public MainMethodMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This is the main method, the entry point of a program; it is better checked by "
            + "running the program.");
    }
}
