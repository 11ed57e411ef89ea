package com.zalviren.cover.message.testability;

/**
 * The method is worth testing.
 */
public final class ShouldBeTestedMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public ShouldBeTestedMessage() {
        super(Category.SHOULD_BE_TESTED,
            "This method should be tested.");
    }
}
