package com.zalviren.cover.commons.reflect;

/**
 * Options applied to one method.
 */
public enum MethodOptions {
    /** The options used unless configured otherwise. */
    DEFAULT
}
