package com.zalviren.cover.commons.timing;

/**
 * One named timer of a {@link TimingRegistry}.
 */
public final class TimeSegment {

    private final String name;

    /**
     * @param name the name the timer is registered under.
     */
    TimeSegment(final String name) {
        this.name = name;
    }

    /**
     * @return the name the timer is registered under.
     */
    public String getName() {
        return name;
    }
}
