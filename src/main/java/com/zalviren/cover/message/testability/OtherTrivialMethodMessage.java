package com.zalviren.cover.message.testability;

/**
 * The method is trivial in some other way, such as a toString without branches.
 */
public final class OtherTrivialMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public OtherTrivialMethodMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method is trivial (it has no branches), so a test would show little.");
    }
}
