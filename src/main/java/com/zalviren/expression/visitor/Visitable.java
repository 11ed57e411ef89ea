/*
 * Double-dispatch hook: accept hands a node's parts to the matching Visitor method.
 */
package com.zalviren.expression.visitor;

public interface Visitable {
    <T> T accept(Visitor<T> visitor);
}
