package com.zalviren.cover.message.testability;

/**
 * The method has a body but belongs to an abstract class.
 */
public final class NonAbstractMethodInAbstractClassMessage extends TestabilityMessage {

    /** Created by reflection from its testability reason. */
    public NonAbstractMethodInAbstractClassMessage() {
        super(Category.NOT_VALUABLE_TO_TEST,
            "This method belongs to an abstract class that has no state of its own; it is "
            + "better tested through a concrete subclass.");
    }
}
