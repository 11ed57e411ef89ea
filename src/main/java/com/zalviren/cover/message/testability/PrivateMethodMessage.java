package com.zalviren.cover.message.testability;

/**
 * The method is private or cannot be seen from where a test would call it.
 */
public final class PrivateMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public PrivateMethodMessage() {
        super(Category.NOT_CALLABLE,
            "This method is private, so a test cannot call it directly; it is tested through "
            + "the methods that call it.");
    }
}
