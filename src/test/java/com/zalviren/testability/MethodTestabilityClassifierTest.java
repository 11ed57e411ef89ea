/*
 * Checks how MethodTestabilityClassifier maps each method signature of a class node to a
 * TestabilityReason, using the input classes Person, Rules and Privates and the nested Hidden and
 * Setters. The classify helper runs the classifier on one class alone, and reason picks an entry
 * by method name only. Other tests cover the helpers that the reasons rest on: the Spring callback
 * matcher, the trivial setter check and external visibility. The last test sets the standalone
 * result beside the one that a LocalClassInformationCache stores.
 */
package com.zalviren.testability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.advice.ClassInfo2;
import com.zalviren.analysis.interfaces.SpringCallbackMatcher;
import com.zalviren.analysis.purity.TrivialSetterCheck;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.message.testability.TrivialGetterMessage;
import com.zalviren.engine.ClassInfoScanner;
import com.zalviren.engine.ClasspathLoaders;
import com.zalviren.engine.ReflectionOracle;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.methodlookup.LocalClassInformationCache;
import com.zalviren.testability.input.Person;
import com.zalviren.testability.input.Privates;
import com.zalviren.testability.input.Rules;
import com.zalviren.testing.Classes;
import com.zalviren.visibility.VisibilityChecker;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MethodTestabilityClassifierTest {

  private static Map<MethodSignature, TestabilityReason> classify(final Class<?> type) {
    return new MethodTestabilityClassifier(type.getName(), Classes.node(type)).classifyMethods();
  }

  private static TestabilityReason reason(final Map<MethodSignature, TestabilityReason> r, final String name) {
    // Only the first entry with a matching name is taken, so overloads are not told apart, and a
    // name with no entry throws NoSuchElementException.
    return r.entrySet().stream().filter(e -> e.getKey().name.equals(name)).findFirst().orElseThrow().getValue();
  }

  @Test
  void classifiesEachMethodOfPerson() {
    Map<MethodSignature, TestabilityReason> r = classify(Person.class);
    assertEquals(TestabilityReason.TrivialConstructor, r.get(MethodSignature.of("<init>", "()V")));
    assertEquals(TestabilityReason.TrivialGetter, r.get(MethodSignature.of("getName", "()Ljava/lang/String;")));
    assertEquals(TestabilityReason.TrivialSetter, r.get(MethodSignature.of("setName", "(Ljava/lang/String;)V")));
    assertEquals(TestabilityReason.OtherTrivialMethod, r.get(MethodSignature.of("toString", "()Ljava/lang/String;")));
    assertEquals(TestabilityReason.ShouldBeTested, r.get(MethodSignature.of("score", "(I)I")));
    assertInstanceOf(TrivialGetterMessage.class, r.get(MethodSignature.of("getName", "()Ljava/lang/String;"))
        .getTestabilityException());
  }

  @Test
  void everyReasonHasItsOwnMessage() {
    Set<Class<?>> messages = new HashSet<>();
    for (TestabilityReason reason : TestabilityReason.values()) {
      // Set.add returns false for a class it already holds, so two reasons sharing one message
      // class fail with the later reason's name.
      assertTrue(messages.add(reason.getTestabilityException().getClass()), reason.name());
    }
  }

  @Test
  void appliesTheRulesInOrder() throws Exception {
    Map<MethodSignature, TestabilityReason> rules = classify(Rules.class);
    // main has an empty body but is expected as MainMethod, not EmptyMethod, so the main rule is
    // checked first.
    assertEquals(TestabilityReason.MainMethod, reason(rules, "main"));
    assertEquals(TestabilityReason.EmptyMethod, reason(rules, "noop"));
    // afterPropertiesSet implements InitializingBean, and that puts the framework callback reason
    // ahead of any other check on its body.
    assertEquals(TestabilityReason.FrameworkConfigCallback, reason(rules, "afterPropertiesSet"));
    // builder is a static method returning a new Builder, and it counts as a trivial constructor.
    assertEquals(TestabilityReason.TrivialConstructor, reason(rules, "builder"));
    assertEquals(TestabilityReason.ShouldBeTested, reason(rules, "describe"));
    assertEquals(TestabilityReason.SyntheticMethod, reason(rules, "lambda$task$0"));
    // Rules$1 is the anonymous Object subclass created in anon(), classified on its own class
    // node.
    assertEquals(TestabilityReason.AnonInnerClass,
        reason(classify(Class.forName(Rules.class.getName() + "$1")), "toString"));

    Map<MethodSignature, TestabilityReason> privates = classify(Privates.class);
    // run is a concrete public method of an abstract class.
    assertEquals(TestabilityReason.NonAbstractMethodInAbstractClass, reason(privates, "run"));
    assertEquals(TestabilityReason.PrivateMethod, reason(privates, "twice"));
    // unused is private and no method calls it, while twice is called from run.
    assertEquals(TestabilityReason.DeadPrivateMethod, reason(privates, "unused"));
    assertEquals(TestabilityReason.AbstractOrInterfaceMethod, reason(privates, "hook"));
    // work is public, but its class Hidden is private.
    assertEquals(TestabilityReason.PrivateMethod, reason(classify(Hidden.class), "work"));
  }

  @Test
  void checksTheClassifierRestsOn() {
    // Rules implements InitializingBean, so afterPropertiesSet matches and the empty noop does
    // not.
    assertTrue(SpringCallbackMatcher.isSpringCallback(Classes.method(Rules.class, "afterPropertiesSet"),
        Classes.node(Rules.class)));
    assertFalse(SpringCallbackMatcher.isSpringCallback(Classes.method(Rules.class, "noop"), Classes.node(Rules.class)));
    // These three accept a plain store of the parameter, a store of a constant, and a store
    // through Objects.requireNonNull.
    for (String name : new String[] {"setName", "reset", "setNick"}) {
      assertTrue(TrivialSetterCheck.isTrivialSetter(Classes.method(Setters.class, name), Setters.class.getName()), name);
    }
    // These three are expected to be rejected: one writes two fields, one stores only under a
    // condition, and one stores a value computed from the parameter.
    for (String name : new String[] {"setBoth", "setIfPositive", "setLength"}) {
      assertFalse(TrivialSetterCheck.isTrivialSetter(Classes.method(Setters.class, name), Setters.class.getName()), name);
    }
  }

  @Test
  void externallyVisibleMethods() {
    assertTrue(ReflectionOracle.isExternallyVisible(Classes.node(Person.class), Classes.method(Person.class, "score")));
    assertTrue(ReflectionOracle.isExternallyVisible(Classes.node(Privates.class), Classes.method(Privates.class, "run")));
    assertFalse(ReflectionOracle.isExternallyVisible(Classes.node(Privates.class), Classes.method(Privates.class, "hook")));
    assertFalse(ReflectionOracle.isExternallyVisible(Classes.node(Privates.class), Classes.method(Privates.class, "twice")));
    // The lambda body is compiled to a private synthetic method.
    assertFalse(ReflectionOracle.isExternallyVisible(Classes.node(Rules.class), Classes.method(Rules.class, "lambda$task$0")));
    assertFalse(ReflectionOracle.isExternallyVisible(Classes.node(Hidden.class), Classes.method(Hidden.class, "work")));
  }

  @Test
  void publicMethodOfAClassInsideAPrivateClassEndsAsPrivateMethod() throws Exception {
    // The classpath entry is the location that holds Person's class file, that is, the compiled
    // test classes.
    Classpath cp = Classpath.buildClasspath()
        .withEntries(Paths.get(Person.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    // The cache is given a scanner over that classpath, the shared class source, a visibility
    // checker over that source, the precomputed index and a function that answers Tristate.YES for
    // every method.
    LocalClassInformationCache cache = new LocalClassInformationCache(new ClassInfoScanner(new ClasspathLoaders(cp)),
        Classes.SOURCE, new VisibilityChecker(Classes.SOURCE::findClassNode), PrecomputedIndex.instanceSupplier.get(),
        m -> Tristate.YES);
    // On its own class node, Inner.work is ShouldBeTested, but the cache stores PrivateMethod
    // because Inner is nested inside the private class Hidden.
    assertEquals(TestabilityReason.ShouldBeTested, reason(classify(Hidden.Inner.class), "work"));
    ClassInfo2 inner = cache.get(Hidden.Inner.class.getName());
    assertEquals(TestabilityReason.PrivateMethod, inner.methods.get(MethodSignature.of("work", "(I)I")).testability);
    ClassInfo2 person = cache.get(Person.class.getName());
    assertEquals(TestabilityReason.ShouldBeTested, person.methods.get(MethodSignature.of("score", "(I)I")).testability);
  }

  /**
   * Each method is a separate setter shape, checked by name in checksTheClassifierRestsOn.
   */
  static class Setters {
    String name;
    int count;

    void setName(final String n) {
      name = n;
    }

    void reset() {
      count = 0;
    }

    void setNick(final String n) {
      name = java.util.Objects.requireNonNull(n);
    }

    void setBoth(final int c) {
      count = c;
      name = null;
    }

    void setIfPositive(final int c) {
      if (c > 0) {
        count = c;
      }
    }

    void setLength(final String n) {
      count = n.length();
    }
  }

  /**
   * Inner is public and static, yet it is reachable only through this private class.
   */
  private static class Hidden {
    public int work(final int x) {
      return x > 0 ? x : -x;
    }

    public static class Inner {
      public int work(final int x) {
        return x > 0 ? x : -x;
      }
    }
  }
}
