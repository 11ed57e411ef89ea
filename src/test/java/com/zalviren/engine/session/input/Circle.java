/*
 * Public concrete Shape with a public constructor, for the subtype tests.
 */
package com.zalviren.engine.session.input;

public class Circle implements Shape {
    public Circle() {
    }

    @Override
    public double area() {
        return 1.0;
    }
}
