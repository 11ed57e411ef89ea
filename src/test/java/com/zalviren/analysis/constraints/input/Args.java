/*
 * Input methods for ConstraintsTest. Each holds one comparison or library call whose argument
 * values the constraint analysis must work out: numeric and string comparisons, null checks, a
 * lambda, map, list, array, collection and enum queries, a boxed value, a getter on another
 * instance, and Jackson reading and writing. Dto gives the Jackson calls a concrete target.
 */
package com.zalviren.analysis.constraints.input;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Args {
    public enum Color { RED, GREEN }

    public static class Dto {
        @JsonProperty("n")
        public int n;
    }

    /**
     * Read only through getSize, which the test's resolver maps to this field.
     */
    private int size;

    public int getSize() {
        return size;
    }

    public int g(int x) {
        if (x > 10) {
            return 1;
        }
        return 0;
    }

    public boolean abc(String s) {
        return "abc".equals(s);
    }

    public boolean isNull(String s) {
        return s == null;
    }

    public boolean same(String a, String b) {
        return a.equals(b);
    }

    public boolean lam(String s) {
        Function<String, Boolean> f = t -> t.isEmpty();
        return f.apply(s);
    }

    public boolean key(Map<String, Integer> m) {
        return m.containsKey("k");
    }

    public boolean empty(String s) {
        return s.isEmpty();
    }

    public boolean idx(List<String> l) {
        // The comparison with 2 forces "x" to sit at index 2.
        return l.indexOf("x") == 2;
    }

    public boolean arr(String[] a) {
        return "z".equals(a[1]);
    }

    public boolean has(Collection<String> c) {
        return c.contains("y");
    }

    public boolean ord(Color c) {
        return c.ordinal() == 1;
    }

    public boolean num(Integer i) {
        return i.intValue() == 7;
    }

    public boolean getter(Args a) {
        return a.getSize() == 3;
    }

    public boolean read(ObjectMapper m, String s) throws IOException {
        // readValue targets Object, so only the instanceof check ties the string to Dto.
        return m.readValue(s, Object.class) instanceof Dto;
    }

    public String write(ObjectMapper m, Dto d) throws IOException {
        return m.writeValueAsString(d);
    }
}
