package com.zalviren.cover.message.testability;

import com.zalviren.cover.message.Message;

/**
 * Why a method should or should not get tests, for one testability reason.
 */
public abstract class TestabilityMessage implements Message {

    /** How a method is to be treated, as far as tests go. */
    public enum Category {
        /** The method is worth testing. */
        SHOULD_BE_TESTED,
        /** A test could call the method, but would show little. */
        NOT_VALUABLE_TO_TEST,
        /** A test cannot call the method directly. */
        NOT_CALLABLE
    }

    private final Category category;
    private final String text;

    /**
     * @param category how the method is to be treated.
     * @param text     the explanation for the user.
     */
    protected TestabilityMessage(final Category category, final String text) {
        this.category = category;
        this.text = text;
    }

    /**
     * @return how the method is to be treated.
     */
    public final Category category() {
        return category;
    }

    @Override
    public final String getMessage() {
        return text;
    }
}
