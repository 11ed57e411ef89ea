package com.zalviren.cover.message.testability;

/**
 * The method is private and nothing calls it.
 */
public final class DeadPrivateMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public DeadPrivateMethodMessage() {
        super(Category.NOT_CALLABLE,
            "This private method is never called, so no test can reach it.");
    }
}
