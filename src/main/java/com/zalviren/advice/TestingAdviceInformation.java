/*
 * Holds immutable advice as three maps from ClassName to MockingLevel, one each for plain mocks,
 * static mocks and construction mocks. Instances are built through Builder and combined with
 * merge. When all three maps are empty, build returns the shared EMPTY instance, and merge relies
 * on this for its shortcuts.
 */
package com.zalviren.advice;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TestingAdviceInformation {

    /**
     * Shared instance for advice with nothing in it; content-based equals lets any all-empty
     * advice compare equal to it.
     */
    public static final TestingAdviceInformation EMPTY = new TestingAdviceInformation();

    public final Map<ClassName, MockingLevel> mocks;
    public final Map<ClassName, MockingLevel> mockStatics;
    public final Map<ClassName, MockingLevel> mockConstructions;

    /**
     * Special case for empty advice instances.
     */
    private TestingAdviceInformation() {
        this.mocks = Collections.emptyMap();
        this.mockStatics = Collections.emptyMap();
        this.mockConstructions = Collections.emptyMap();
    }

    private TestingAdviceInformation(final Builder builder) {
        // These are read-only views over the builder's LinkedHashMaps, so they keep the order in
        // which classes were added.
        mocks = Collections.unmodifiableMap(builder.mocks);
        mockStatics = Collections.unmodifiableMap(builder.mockStatics);
        mockConstructions = Collections.unmodifiableMap(builder.mockConstructions);
    }

    public final TestingAdviceInformation merge(final TestingAdviceInformation other) {
        // Shortcut for empty
        if (EMPTY.equals(this)) {
            return other;
        } else if (EMPTY.equals(other)) {
            return this;
        } else if (this.equals(other)) {
            // Shortcut for equality
            return this;
        } else {
            // Combine the maps wholesale, NOTE order matters, entries from other win
            final Builder builder = new Builder();
            builder.mocks.putAll(this.mocks);
            builder.mocks.putAll(other.mocks);
            builder.mockStatics.putAll(this.mockStatics);
            builder.mockStatics.putAll(other.mockStatics);
            builder.mockConstructions.putAll(this.mockConstructions);
            builder.mockConstructions.putAll(other.mockConstructions);
            return builder.build();
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The class-equality test means instances of different runtime classes never compare
        // equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TestingAdviceInformation that = (TestingAdviceInformation) o;
        if (!mocks.equals(that.mocks)) {
            return false;
        }
        if (!mockStatics.equals(that.mockStatics)) {
            return false;
        }
        return mockConstructions.equals(that.mockConstructions);
    }

    @Override
    public int hashCode() {
        // Combines the three map hashes with factor 31 in the same order equals compares them, so
        // equal advice hashes equally.
        int result = mocks.hashCode();
        result = 31 * result + mockStatics.hashCode();
        result = 31 * result + mockConstructions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TestingAdviceInformation{" +
            "mock=" + mocks +
            ", mockStatic=" + mockStatics +
            ", mockConstruction=" + mockConstructions +
            '}';
    }

    public static final class Builder {

        private final Map<ClassName, MockingLevel> mocks = new LinkedHashMap<>();
        private final Map<ClassName, MockingLevel> mockStatics = new LinkedHashMap<>();
        private final Map<ClassName, MockingLevel> mockConstructions = new LinkedHashMap<>();

        public final Builder addMock(final ClassName toMock, final MockingLevel level) {
            // Putting the same class again replaces its earlier level; the last call wins, and the
            // same holds for the two methods below.
            mocks.put(toMock, level);
            return this;
        }

        public final Builder addMockStatic(final ClassName toMockStatic,
                                           final MockingLevel level) {
            mockStatics.put(toMockStatic, level);
            return this;
        }

        public final Builder addMockConstruction(final ClassName toMockConstruction,
                                                 final MockingLevel level) {
            mockConstructions.put(toMockConstruction, level);
            return this;
        }

        public final TestingAdviceInformation build() {
            // An empty builder yields EMPTY rather than a new object, so merge can recognise empty
            // advice by equality.
            return mocks.isEmpty() && mockStatics.isEmpty() && mockConstructions.isEmpty()
                ? EMPTY
                : new TestingAdviceInformation(this);
        }
    }
}
