package com.zalviren.cover.message.testability;

/**
 * The method is abstract or declared by an interface.
 */
public final class AbstractOrInterfaceMethodMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public AbstractOrInterfaceMethodMessage() {
        super(Category.NOT_CALLABLE,
            "This method is abstract or declared by an interface, so it has no body to test; "
            + "test its implementations instead.");
    }
}
