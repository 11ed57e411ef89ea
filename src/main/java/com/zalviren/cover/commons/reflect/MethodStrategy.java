package com.zalviren.cover.commons.reflect;

/**
 * Strategy applied to one method.
 */
public enum MethodStrategy {
    /** The strategy used unless configured otherwise. */
    DEFAULT
}
