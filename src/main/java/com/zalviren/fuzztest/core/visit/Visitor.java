package com.zalviren.fuzztest.core.visit;

/**
 * Visitor handed to {@code Generator.generate}; generators cast it to the
 * visitor they dispatch to.
 */
public interface Visitor {

    /**
     * State passed along with the visitor to each generator.
     */
    interface Context {
    }
}
