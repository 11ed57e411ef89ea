/*
 * Asks TrivialGetterChecker whether each method of the nested Getters class is a trivial getter,
 * passing the method node, the dotted owner name and the class's field nodes. According to the
 * expectations, a trivial getter returns a field of this or a constant. Its name must also look
 * like a getter or equal the returned field.
 */
package com.zalviren.analysis.getter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.testing.Classes;
import org.junit.jupiter.api.Test;

class TrivialGetterCheckerTest {

  private static boolean trivial(final String method) {
    return TrivialGetterChecker.isTrivialGetter(Classes.method(Getters.class, method), Getters.class.getName(),
        Classes.node(Getters.class).fields);
  }

  @Test
  void returnsOnlyAFieldOrAConstant() {
    assertTrue(trivial("getName"));
    assertTrue(trivial("getLimit"));
    assertTrue(trivial("name"));
    // toString concatenates, getOtherName reads through another instance, and getShortName
    // branches on null.
    assertFalse(trivial("toString"));
    assertFalse(trivial("getOtherName"));
    assertFalse(trivial("getShortName"));
  }

  @Test
  void nameMustLookLikeAGetterOrMatchTheReturnedField() {
    // label returns name but matches neither naming form, and count() returns size, not count.
    assertFalse(trivial("label"));
    assertFalse(trivial("count"));
  }

  static class Getters {
    String name;
    int count;
    int size;
    Getters other;

    String getName() {
      return name;
    }

    int getLimit() {
      return 42;
    }

    String name() {
      return name;
    }

    public String toString() {
      return "G" + name;
    }

    String getOtherName() {
      return other.name;
    }

    String getShortName() {
      return name == null ? "" : name;
    }

    String label() {
      return name;
    }

    int count() {
      return size;
    }
  }
}
