/*
 * Checks constructor triviality at three levels. TrivialCtorVisitor judges a constructor's own
 * instructions, and ConstructorAnalyzer.isTrivialConstructor judges one constructor against its
 * class. LocalClassInformationCache combines that judgement with the constructors each constructor
 * calls, then sets its testability. The input classes cover empty bodies, field stores, method
 * calls, delegation through this and super, and an order of classes in which a called class is
 * still pending.
 */
package com.zalviren.constructor.trivial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.advice.MethodInfo2;
import com.zalviren.constructor.trivial.input.Base;
import com.zalviren.constructor.trivial.input.Ctors;
import com.zalviren.constructor.trivial.input.Empty;
import com.zalviren.constructor.trivial.input.Leaf;
import com.zalviren.constructor.trivial.input.Maker;
import com.zalviren.constructor.trivial.input.Sub;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.engine.ClassInfoScanner;
import com.zalviren.engine.ClasspathLoaders;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.methodlookup.LocalClassInformationCache;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.testing.Classes;
import com.zalviren.visibility.VisibilityChecker;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class TrivialConstructorTest {

  private static MethodNode ctor(final ClassNode node, final String desc) {
    // Picks a constructor by descriptor; orElseThrow fails the test if the class has none.
    return node.methods.stream().filter(m -> m.name.equals("<init>") && m.desc.equals(desc)).findFirst().orElseThrow();
  }

  private static boolean visitorSaysTrivial(final String desc) {
    TrivialCtorVisitor visitor = new TrivialCtorVisitor();
    // The visitor's answer is read only after the whole constructor has been visited.
    ctor(Classes.node(Empty.class), desc).accept(visitor);
    return visitor.isTrivial();
  }

  @Test
  void syntacticNoArgumentConstructor() {
    assertTrue(visitorSaysTrivial("()V"));
    // Empty(boolean) delegates to this() and then stores a constant, and is expected not to be
    // trivial.
    assertFalse(visitorSaysTrivial("(Z)V"));
  }

  @Test
  void locallyTrivialConstructors() {
    ClassNode node = Classes.node(Ctors.class);
    assertTrue(ConstructorAnalyzer.isTrivialConstructor(ctor(node, "(I)V"), node));
    // Ctors(long, long) stores b, read from local slot 3, because this takes slot 0 and each long
    // takes two slots.
    assertTrue(ConstructorAnalyzer.isTrivialConstructor(ctor(node, "(JJ)V"), node));
    // Ctors(String) calls length on its argument, and Ctors(String, int) delegates to it; neither
    // is trivial.
    assertFalse(ConstructorAnalyzer.isTrivialConstructor(ctor(node, "(Ljava/lang/String;)V"), node));
    assertFalse(ConstructorAnalyzer.isTrivialConstructor(ctor(node, "(Ljava/lang/String;I)V"), node));
    ClassNode base = Classes.node(Base.class);
    // Base() calls the static start method.
    assertFalse(ConstructorAnalyzer.isTrivialConstructor(ctor(base, "()V"), base));
    ClassNode sub = Classes.node(Sub.class);
    // Sub(int) is locally trivial although it runs Base(); Sub() calls reset and is not.
    assertTrue(ConstructorAnalyzer.isTrivialConstructor(ctor(sub, "(I)V"), sub));
    assertFalse(ConstructorAnalyzer.isTrivialConstructor(ctor(sub, "()V"), sub));
  }

  private static LocalClassInformationCache cache() throws Exception {
    // The classpath holds the one location the input classes were loaded from, found through the
    // protection domain's code source.
    Classpath cp = Classpath.buildClasspath()
        .withEntries(Paths.get(Ctors.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    return new LocalClassInformationCache(new ClassInfoScanner(new ClasspathLoaders(cp)),
        Classes.SOURCE, new VisibilityChecker(Classes.SOURCE::findClassNode), PrecomputedIndex.instanceSupplier.get(),
        m -> Tristate.YES);
  }

  @Test
  void trivialityPropagatesThroughTheCalledConstructors() throws Exception {
    LocalClassInformationCache cache = cache();
    MethodInfo2 own = cache.get(Ctors.class.getName()).methods.get(MethodSignature.of("<init>", "(I)V"));
    assertTrue(own.locallyTrivialConstructor);
    // Ctors(int) keeps the TrivialConstructor reason.
    assertEquals(TestabilityReason.TrivialConstructor, own.testability);
    MethodInfo2 sub = cache.get(Sub.class.getName()).methods.get(MethodSignature.of("<init>", "(I)V"));
    // ConstructorAnalyzer calls Sub(int) trivial, yet its record is not, because it calls Base();
    // it ends up ShouldBeTested.
    assertFalse(sub.locallyTrivialConstructor);
    assertEquals(TestabilityReason.ShouldBeTested, sub.testability);
  }

  @Test
  void aConstructorWaitsForACalledClassThatIsAlreadyPending() throws Exception {
    LocalClassInformationCache cache = cache();
    // Maker calls Leaf and then Sub, so Sub is pending when Leaf, which calls it, comes up
    cache.get(Maker.class.getName());
    MethodInfo2 leaf = cache.get(Leaf.class.getName()).methods.get(MethodSignature.of("<init>", "()V"));
    // Leaf() calls Sub(int), which calls Base(), so Leaf is not trivial either.
    assertFalse(leaf.locallyTrivialConstructor);
    assertEquals(TestabilityReason.ShouldBeTested, leaf.testability);
  }
}
