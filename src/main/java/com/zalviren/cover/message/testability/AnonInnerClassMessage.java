package com.zalviren.cover.message.testability;

/**
 * The method belongs to an anonymous or inner class.
 */
public final class AnonInnerClassMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public AnonInnerClassMessage() {
        super(Category.NOT_CALLABLE,
            "This method belongs to an anonymous or inner class, which a test cannot create "
            + "on its own; it is tested through the enclosing class.");
    }
}
