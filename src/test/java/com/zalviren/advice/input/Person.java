/*
 * Gives the advice tests a public and a package-private constructor, a getter and setter pair, an
 * adder on nicknames, a static factory and a lambda-returning method to classify. The class-level
 * List annotation carries no decision, while greeter's own annotation asks for REQUIRED.
 */
package com.zalviren.advice.input;

import com.zalviren.cover.annotations.InTestsMock;
import com.zalviren.cover.annotations.MockDecision;

import java.io.Serializable;
import java.util.List;

/** A small class with one method of each kind. */
@InTestsMock(List.class)
public class Person implements Serializable {
    private String name;
    private List<String> nicknames;

    public Person() {
    }

    /**
     * Package-private, so it is dropped when non-public members are excluded but still makes
     * hasPackageConstructor true.
     */
    Person(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void addNickname(final String nickname) {
        nicknames.add(nickname);
    }

    public static Person create() {
        return new Person();
    }

    @InTestsMock(value = List.class, decision = MockDecision.REQUIRED)
    public Runnable greeter() {
        return () -> System.out.println(name);
    }
}
