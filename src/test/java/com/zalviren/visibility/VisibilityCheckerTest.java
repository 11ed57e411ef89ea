/*
 * Checks VisibilityChecker and EnclosingClassInfo against Pub, its nested and anonymous classes,
 * and the package-private Pkg, all read through the shared test class source. isVisibleFrom takes
 * a class name, a member modifier and the package the check is made from. The member checks take a
 * ClassInfo2 built by record and are expected to give the same answers as the name-based class
 * checks.
 */
package com.zalviren.visibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.advice.ClassInfo2;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.testing.Classes;
import java.lang.reflect.Modifier;
import org.junit.jupiter.api.Test;

class VisibilityCheckerTest {
  private static final String IN = "com.zalviren.visibility.input";
  private static final String HERE = "com.zalviren.visibility";

  private final VisibilityChecker checker = new VisibilityChecker(Classes.SOURCE::findClassNode);

  /** The class record as the class information cache builds it. */
  private static ClassInfo2 record(final String name) {
    // EnclosingClassInfo gives the outer class in slash-separated internal form, and toJavaName
    // converts it to the dotted name that the record holds.
    EnclosingClassInfo info = EnclosingClassInfo.forClassNode(Classes.SOURCE.findClassNode(name).orElseThrow());
    return new ClassInfo2.ClassInfoBuilder().setAccess(info.access)
        .setOuterClass(ClassNames.toJavaName(info.outerClassName)).build();
  }

  @Test
  void packagePrivateClassIsVisibleOnlyFromItsOwnPackage() {
    assertTrue(checker.isVisibleFrom(IN + ".Pub", Modifier.PUBLIC, HERE));
    // Pkg is package-private, so even a public member of it is not visible from the parent package
    // HERE.
    assertFalse(checker.isVisibleFrom(IN + ".Pkg", Modifier.PUBLIC, HERE));
    assertTrue(checker.isVisibleFrom(IN + ".Pkg", Modifier.PUBLIC, IN));
    // A private member stays hidden even from inside its own package.
    assertFalse(checker.isVisibleFrom(IN + ".Pkg", Modifier.PRIVATE, IN));
    // Priv is a private nested class, so a member with package access (modifier 0) is not visible
    // even in Pub's package.
    assertFalse(checker.isVisibleFrom(IN + ".Pub$Priv", 0, IN));
  }

  @Test
  void nestedClassIsAtMostAsVisibleAsItsOuterClass() {
    assertTrue(checker.isPublicClass(IN + ".Pub$Nested"));
    assertFalse(checker.isPublicClass(IN + ".Pkg$Inner"));
    assertTrue(checker.isNotPrivateClass(IN + ".Pkg$Inner"));
    assertFalse(checker.isNotPrivateClass(IN + ".Pub$Priv"));
    // Pub$1 is the anonymous class of ANON, and Missing is a name the source cannot find; the
    // checker answers false for both.
    assertFalse(checker.isNotPrivateClass(IN + ".Pub$1"));
    assertFalse(checker.isNotPrivateClass(IN + ".Missing"));

    assertTrue(checker.isPublicMember(record(IN + ".Pub$Nested")));
    // Inner is public but sits in the package-private Pkg, so it is not public.
    assertFalse(checker.isPublicMember(record(IN + ".Pkg$Inner")));
    assertTrue(checker.isNotPrivateMember(record(IN + ".Pkg$Inner")));
    assertFalse(checker.isNotPrivateMember(record(IN + ".Pub$Priv")));
  }

  @Test
  void directChildAndEnclosingInfo() {
    assertTrue(VisibilityChecker.isDirectChildOf(IN + ".Pkg$Inner", IN));
    // Pkg lies in the subpackage input, not directly in HERE.
    assertFalse(VisibilityChecker.isDirectChildOf(IN + ".Pkg", HERE));
    // The package "...inputx" is not the same package as "...input", even though the string starts
    // with it.
    assertFalse(VisibilityChecker.isDirectChildOf(IN + "x.Pkg", IN));
    // A top-level class with no dot is a direct child of the empty default package.
    assertTrue(VisibilityChecker.isDirectChildOf("Top", ""));

    EnclosingClassInfo priv = EnclosingClassInfo.forClassNode(Classes.SOURCE.findClassNode(IN + ".Pub$Priv").orElseThrow());
    assertEquals("com/zalviren/visibility/input/Pub", priv.outerClassName);
    // The access holds the nested class's own private and static flags.
    assertEquals(Modifier.PRIVATE | Modifier.STATIC, priv.access);
    // An anonymous class gets the marker "<unreachable>" as its outer class name, while a
    // top-level class gets null.
    assertEquals("<unreachable>",
        EnclosingClassInfo.forClassNode(Classes.SOURCE.findClassNode(IN + ".Pub$1").orElseThrow()).outerClassName);
    assertNull(EnclosingClassInfo.forClassNode(Classes.SOURCE.findClassNode(IN + ".Pub").orElseThrow()).outerClassName);
  }
}
