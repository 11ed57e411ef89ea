package com.zalviren.cover.message.testability;

/**
 * The method is a callback by which a framework configures the application.
 */
public final class FrameworkConfigCallbackMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public FrameworkConfigCallbackMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method is a configuration callback that the framework calls, so it is "
            + "better tested together with the framework.");
    }
}
