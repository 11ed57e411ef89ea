package com.zalviren.rules.builtin;

/** Empty class. */
public final class Marker {

}
