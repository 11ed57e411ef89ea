/*
 * Interface with a public implementation elsewhere and a package-private abstract one here.
 */
package com.zalviren.engine.session.input;

public interface Shape {
    double area();
}

abstract class Square implements Shape {
}
