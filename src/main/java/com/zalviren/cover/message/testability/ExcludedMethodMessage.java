package com.zalviren.cover.message.testability;

/**
 * The method has been excluded.
 */
public final class ExcludedMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public ExcludedMethodMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method has been excluded from testing.");
    }
}
