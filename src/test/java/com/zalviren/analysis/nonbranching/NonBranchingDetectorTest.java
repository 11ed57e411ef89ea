/*
 * Asks NonBranchingDetector whether each method of the nested Shapes class runs straight through,
 * given its node and the dotted owner name. toString only concatenates and calls length, so it is
 * expected to be non-branching. max and orEmpty hold conditional expressions and pick holds a
 * switch, so each counts as a branch.
 */
package com.zalviren.analysis.nonbranching;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.testing.Classes;
import org.junit.jupiter.api.Test;

class NonBranchingDetectorTest {

  private static boolean nonBranching(final String method) {
    return NonBranchingDetector.isNonBranching(Classes.method(Shapes.class, method), Shapes.class.getName());
  }

  @Test
  void anyConditionalJumpOrSwitchIsABranch() {
    assertTrue(nonBranching("toString"));
    assertFalse(nonBranching("max"));
    assertFalse(nonBranching("orEmpty"));
    assertFalse(nonBranching("pick"));
  }

  static class Shapes {
    String name;

    public String toString() {
      return "Shape(" + name + ", " + name.length() + ")";
    }

    int max(final int a, final int b) {
      return a > b ? a : b;
    }

    String orEmpty() {
      return name == null ? "" : name;
    }

    int pick(final int k) {
      switch (k) {
        case 1:
          return 10;
        case 2:
          return 20;
        default:
          return 0;
      }
    }
  }
}
