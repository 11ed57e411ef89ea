/*
 * Small methods for the dataflow tests: a ternary driven by a comparison, narrowing casts of a
 * constant, a String call on an argument, and two stream pipelines with lambdas.
 */
package com.zalviren.dataflow.input;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public class Flow {
    public static int f(int x) {
        return x > 5 ? 1 : 0;
    }

    public static int narrow(boolean negate) {
        int x = 200;
        return negate ? -(byte) x : (byte) (char) x;
    }

    public boolean empty(String s) {
        return s.isEmpty();
    }

    public boolean any(List<String> list) {
        return list.stream().anyMatch(s -> s.isEmpty());
    }

    public Optional<Integer> first(Set<String> set) {
        return set.stream().filter(s -> s.isEmpty()).map(s -> s.length()).findFirst();
    }
}
