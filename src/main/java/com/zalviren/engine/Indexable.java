/*
 * Marker type with no members; it declares no behavior.
 */
package com.zalviren.engine;

public interface Indexable {
}
