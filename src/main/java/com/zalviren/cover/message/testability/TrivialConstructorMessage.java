package com.zalviren.cover.message.testability;

/**
 * The method is a constructor, or builder method, that does nothing worth testing.
 */
public final class TrivialConstructorMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public TrivialConstructorMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This constructor or builder method does nothing worth checking in a test.");
    }
}
