package com.zalviren.cover.message.testability;

/**
 * The method only sets a field.
 */
public final class TrivialSetterMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public TrivialSetterMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method only stores its argument in a field, so a test would show little.");
    }
}
