package com.zalviren.cover.message.testability;

/**
 * The method has an empty body.
 */
public final class EmptyMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public EmptyMethodMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method does nothing, so there is nothing to test.");
    }
}
