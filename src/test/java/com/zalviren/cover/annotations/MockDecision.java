package com.zalviren.cover.annotations;

/** Test stand-in of the decision values MockAnnotationReader reads. */
public enum MockDecision {
    /**
     * Annotation values store enum constants by name, so renaming a constant breaks the match.
     */
    REQUIRED, RECOMMENDED, ALLOWED, FORBIDDEN
}
