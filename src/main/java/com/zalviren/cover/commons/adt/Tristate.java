package com.zalviren.cover.commons.adt;

/**
 * A three-valued answer: yes, no, or not known.
 */
public enum Tristate {
    YES,
    NO,
    UNKNOWN
}
