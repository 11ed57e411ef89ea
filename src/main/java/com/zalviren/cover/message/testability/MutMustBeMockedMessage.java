package com.zalviren.cover.message.testability;

/**
 * The method under test would have to be mocked.
 */
public final class MutMustBeMockedMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public MutMustBeMockedMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method would have to be mocked in its own test, so the test would only "
            + "check the mock.");
    }
}
