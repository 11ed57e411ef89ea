/*
 * Bean with a setter, a getter, a list adder and an afterPropertiesSet hook, plus a
 * package-private subclass that inherits them all and declares nothing.
 */
package com.zalviren.engine.session.input;

import java.util.ArrayList;
import java.util.List;

public class Person {
    private String name;
    private final List<String> tags = new ArrayList<>();
    private boolean ready;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void addTag(final String tag) {
        tags.add(tag);
    }

    public void afterPropertiesSet() {
        ready = true;
    }
}

class Employee extends Person {
}
