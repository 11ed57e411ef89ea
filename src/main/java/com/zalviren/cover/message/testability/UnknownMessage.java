package com.zalviren.cover.message.testability;

/**
 * Nothing is known about the method.
 */
public final class UnknownMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public UnknownMessage() {
        super(Category.SHOULD_BE_TESTED,
            "Nothing is known about this method, so it is treated as one to test.");
    }
}
