package com.zalviren.cover.message.testability;

/**
 * The method only returns a field.
 */
public final class TrivialGetterMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public TrivialGetterMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method only returns the value of a field, so a test would show little.");
    }
}
