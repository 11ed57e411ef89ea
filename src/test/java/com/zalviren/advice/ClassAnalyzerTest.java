/*
 * Builds a ClassAnalyzer over the compiled Person class and checks the per-method facts that
 * methodInfos reports, keyed by method name and descriptor. The analyzer gets the slash-separated
 * internal name, the class node, false for the non-public flag, a specification that answers YES
 * for every method, and an annotation reader over the same class source. The single test visits
 * each kind of Person method (getter, setter, adder, factory, constructor and an annotated
 * method), then checks the parent list and the constructor flags.
 */
package com.zalviren.advice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.advice.input.Person;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.testing.Classes;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ClassAnalyzerTest {

    @Test
    void recordsTheFactsOfEachMethod() {
        final ClassAnalyzer analyzer = new ClassAnalyzer("com/zalviren/advice/input/Person",
            Classes.node(Person.class), false, m -> Tristate.YES, Classes.SOURCE,
            new MockAnnotationReader(Classes.SOURCE));
        final Map<MethodSignature, MethodInfo2> infos = analyzer.methodInfos();

        final MethodInfo2 getName = infos.get(MethodSignature.of("getName", "()Ljava/lang/String;"));
        // getName only returns the name field, so it is expected to be its getter and an observer,
        // with a non-empty line-number table.
        assertEquals(Optional.of("name"), getName.getterFor);
        assertTrue(getName.observer);
        assertFalse(getName.lineNumbers.isEmpty());
        // setName writes the field, so it is a setter and not an observer.
        final MethodInfo2 setName = infos.get(MethodSignature.of("setName", "(Ljava/lang/String;)V"));
        assertEquals(Optional.of("name"), setName.setterFor);
        assertFalse(setName.observer);
        // The recorded call keeps the declaring interface List as owner, in dotted form, with the
        // erased descriptor of add.
        final MethodInfo2 adder = infos.get(MethodSignature.of("addNickname", "(Ljava/lang/String;)V"));
        assertEquals(Optional.of("nicknames"), adder.adderFor);
        assertTrue(adder.calledMethods.contains(
            MethodReference.of("java.util.List", "add", "(Ljava/lang/Object;)Z")));
        // factoryFor holds the dotted name of the class whose new instance create returns.
        assertEquals(Optional.of("com.zalviren.advice.input.Person"),
            infos.get(MethodSignature.of("create", "()Lcom/zalviren/advice/input/Person;")).factoryFor);
        assertTrue(infos.get(MethodSignature.of("<init>", "()V")).locallyTrivialConstructor);
        // the package-private constructor is left out without includeNonPublic
        assertFalse(infos.containsKey(MethodSignature.of("<init>", "(Ljava/lang/String;)V")));
        // The method-level REQUIRED on greeter wins over the class-level List annotation.
        assertEquals(MockingLevel.MOCKING_REQUIRED, infos.get(MethodSignature.of("greeter",
            "()Ljava/lang/Runnable;")).testingAdvice.mocks.get(ClassName.of("java.util.List")));

        // The superclass comes first, then the implemented interface, all as dotted names.
        assertEquals(List.of("java.lang.Object", "java.io.Serializable"), analyzer.getParents());
        assertTrue(analyzer.hasPublicConstructor());
        // This stays true even though the package-private constructor is left out of methodInfos.
        assertTrue(analyzer.hasPackageConstructor());
    }
}
