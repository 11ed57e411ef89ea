package com.zalviren.advice;

/**
 * Represents the different levels at which mocking may be applied.
 */
public enum MockingLevel {
    /**
     * Mocking is required.
     */
    MOCKING_REQUIRED {
        @Override
        public final boolean shouldMock(boolean mockable) {
            return true;
        }
        @Override
        public final boolean mustMock() {
            return true;
        }
    },

    /**
     * Mocking is recommended.
     */
    MOCKING_RECOMMENDED {
        @Override
        public final boolean shouldMock(boolean mockable) {
            return true;
        }
    },

    /**
     * Mocking is done only if it is possible.
     */
    MOCKING_ALLOWED {
        @Override
        public final boolean shouldMock(boolean mockable) {
            return mockable;
        }
    },
    /**
     * Mocking is forbidden.
     */
    MOCKING_FORBIDDEN {
        @Override
        public final boolean shouldMock(boolean mockable) {
            return false;
        }
    };

    public abstract boolean shouldMock(boolean mockable);

    public boolean mustMock() {
        return false;
    }
}
