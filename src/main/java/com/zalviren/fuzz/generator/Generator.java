/*
 * A value description that produces an Object when generate is given a visitor and context.
 */
package com.zalviren.fuzz.generator;

import com.zalviren.fuzztest.core.visit.Visitor;

public interface Generator {
    Object generate(Visitor visitor, Visitor.Context context);
}
