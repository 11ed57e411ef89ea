/*
 * Repeatable annotation that holds a list of classes and a MockDecision defaulting to RECOMMENDED.
 * The compiler wraps repeated uses in the nested container, and CLASS retention keeps both out of
 * runtime reflection.
 */
package com.zalviren.cover.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Test stand-in of the annotation MockAnnotationReader reads. */
@Retention(RetentionPolicy.CLASS)
@java.lang.annotation.Repeatable(InTestsMockConstruction.Repeatable.class)
public @interface InTestsMockConstruction {
    Class<?>[] value();

    MockDecision decision() default MockDecision.RECOMMENDED;

    /** The repeatable container. */
    @Retention(RetentionPolicy.CLASS)
    @interface Repeatable {
        InTestsMockConstruction[] value();
    }
}
