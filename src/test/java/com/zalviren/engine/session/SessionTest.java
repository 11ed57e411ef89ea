/*
 * Builds one analysis session over a temporary classpath of the input classes before all tests,
 * then checks the ClassIndex answers a caller gets. Some of those answers are for JDK classes and
 * come from the precomputed library index. The executor and index live in static fields, and the
 * executor is closed after all tests; a few tests build their own oracle, executor or loaders
 * instead.
 */
package com.zalviren.engine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.message.testability.TrivialGetterMessage;
import com.zalviren.engine.AnalysisExecutor;
import com.zalviren.engine.ClassIndex;
import com.zalviren.engine.ClassKey;
import com.zalviren.engine.ClasspathLoaders;
import com.zalviren.engine.ReflectionOracle;
import com.zalviren.engine.session.input.Circle;
import com.zalviren.engine.session.input.Money;
import com.zalviren.engine.session.input.Person;
import com.zalviren.engine.session.input.Shape;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.testing.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One analysis session over the input classes, queried the way a caller does. */
class SessionTest {
    /**
     * Package prefix of the input classes, used to name Employee and Square, which are
     * package-private and so can't be referenced as classes here.
     */
    private static final String INPUT = "com.zalviren.engine.session.input.";
    private static final String MONEY = Money.class.getName();
    private static final String PERSON = Person.class.getName();
    private static final String SHAPE = Shape.class.getName();
    private static final MethodReference GET_CENTS = MethodReference.of(MONEY, "getCents", "()J");
    private static final MethodReference OF =
        MethodReference.of(MONEY, "of", "(Ljava/lang/String;)L" + MONEY.replace('.', '/') + ";");

    /**
     * JUnit fills this static temp directory once for the class, so the project classpath lasts
     * for every test.
     */
    @TempDir
    static Path dir;
    static Classpath classpath;
    static AnalysisExecutor executor;
    static ClassIndex index;

    @BeforeAll
    static void open() throws Exception {
        // Employee and Square are loaded by name. The builder is listed separately because it is
        // its own class file.
        classpath = Project.classpath(dir, new Class<?>[] {Money.class, Money.MoneyBuilder.class, Person.class,
            Class.forName(INPUT + "Employee"), Shape.class, Circle.class, Class.forName(INPUT + "Square")});
        executor = AnalysisExecutor.create();
        // get blocks until the session has finished building the index.
        index = executor.execute("project", classpath, method -> Tristate.UNKNOWN).get();
    }

    @AfterAll
    static void close() {
        executor.close();
    }

    @Test
    void sessionAnswersFromTheFactsOfEachClass() throws Exception {
        // Executing again with the same name and classpath returns the very same index, even
        // though the predicate is different.
        assertSame(index, executor.execute("project", classpath, method -> Tristate.NO).get());
        assertTrue(index.isClassIncluded(MONEY));
        assertFalse(index.isClassIncluded("java.lang.String"));
        // 0x31 is ACC_PUBLIC | ACC_FINAL | ACC_SUPER: Money is public and final, and the compiler
        // sets ACC_SUPER.
        assertEquals(0x31, index.getClassAccess(MONEY));
        assertEquals(Paths.get("com/zalviren/engine/session/input/Money.java"), index.getSourcePath(MONEY));
        assertInstanceOf(TrivialGetterMessage.class, index.getTestabilityMessage(GET_CENTS).orElseThrow());
        assertTrue(index.filterMethods(name -> name.startsWith(INPUT)).containsAll(List.of(GET_CENTS, OF)));
        // At depth 1, Money reaches java.lang.Long through the Long.parseLong call in of.
        assertEquals(Set.of(MONEY, "java.lang.Long"), Set.copyOf(index.findClassNames(MONEY, 1, name -> true)));
        assertTrue(index.callsAny(OF, method -> method.methodName.equals("parseLong")));
    }

    @Test
    void constantsOfAClassKeepTheirValues() {
        // The double constants come from isZero's comparisons with 0.0 and 1.0, in that order, and
        // the long comes from cents == 42.
        assertEquals(List.of(0.0, 1.0), index.getClassSummary(MONEY).valuesOf(double.class));
        assertEquals(List.of(42L), index.getClassSummary(MONEY).valuesOf(long.class));
    }

    @Test
    void methodRolesIncludeInheritedOnes() {
        // Employee declares no members, so each role expected below is inherited from Person.
        // afterPropertiesSet changes a field but is not expected among the setters.
        final String employee = INPUT + "Employee";
        final MethodSignature getName = MethodSignature.of("getName", "()Ljava/lang/String;");
        final Map<MethodSignature, String> setters = Map.of(MethodSignature.of("setName", "(Ljava/lang/String;)V"), "name");
        assertEquals(setters, index.getSetters(employee));
        assertEquals(Map.of(MethodSignature.of("addTag", "(Ljava/lang/String;)V"), "tags"),
            index.getAdders(employee));
        assertEquals(Map.of(getName, "name"), index.getGetters(employee));
        assertEquals(Set.of(getName), index.getObservers(employee));
        assertEquals(Set.of(getName), index.getMethodMembers(employee));
        assertEquals(setters, index.getPropertySetters(employee));
        // from the precomputed index of library classes
        assertTrue(index.getMethodMembers("java.util.ArrayList").contains(MethodSignature.of("size", "()I")));
    }

    @Test
    void waysToGetAnInstance() {
        // Money's constructor is private, so of is its only factory and also its converter from
        // String.
        assertEquals(Set.of(OF), index.getFactoryMethods(MONEY));
        assertEquals(Set.of(OF), index.getConverters("java.lang.String", MONEY));
        assertEquals(Set.of(MethodReference.of(MONEY + "$MoneyBuilder", "build", "()L" + MONEY.replace('.', '/') + ";")),
            index.getBuilderMethods(MONEY));
        // from the precomputed index of library classes
        assertTrue(index.getFactoryMethods("java.lang.String")
            .contains(MethodReference.of("java.lang.Integer", "toString", "(I)Ljava/lang/String;")));
        assertTrue(index.getConverters("java.lang.String", "java.lang.Integer")
            .contains(MethodReference.of("java.lang.Integer", "valueOf", "(Ljava/lang/String;)Ljava/lang/Integer;")));
    }

    @Test
    void privateFieldsSetAfterProperties() {
        // ready is the only field set in afterPropertiesSet; name is set by a setter and tags when
        // the object is built.
        assertEquals(Set.of("ready"), index.getInitializedPrivateFields(PERSON));
    }

    @Test
    void subtypesVisibleFromATestPackage() {
        assertEquals(Set.of(Circle.class.getName(), INPUT + "Square"), Set.copyOf(index.getSubclassNames(SHAPE)));
        // From a foreign package, Square is package-private and abstract and Shape is an
        // interface, so only Circle can be instantiated, while the visible set still holds Shape.
        assertEquals(Set.of(Circle.class.getName()), names(index.getInstantiableSubtypes(SHAPE, "com.test")));
        assertEquals(Set.of(SHAPE, Circle.class.getName()), names(index.getVisibleSubtypes(SHAPE, "com.test")));
        assertEquals(Set.of(SHAPE, Circle.class.getName()), index.getVisibleSubtypeNames(SHAPE, "com.test"));
        // From Shape's own package, the package-private Square is visible.
        assertTrue(index.getVisibleSubtypeNames(SHAPE, Shape.class.getPackageName()).contains(INPUT + "Square"));
        assertTrue(index.isMethodVisibleFrom(GET_CENTS, "com.test"));
        // Money's constructor is private, so another package can't see it.
        assertFalse(index.isMethodVisibleFrom(MethodReference.of(MONEY, "<init>", "(J)V"), "com.test"));
        assertTrue(index.isAccessibleFrom(Money[].class, "com.test"));
    }

    @Test
    void lineNumbersAreNeverNull() {
        // Shape.area is abstract with no code, and the JDK method comes from the precomputed
        // index; both give an empty list, not null.
        assertEquals(List.of(), index.getLineNumbers(MethodReference.of(SHAPE, "area", "()D")));
        assertEquals(List.of(),
            index.getLineNumbers(MethodReference.of("java.lang.Integer", "toString", "(I)Ljava/lang/String;")));
    }

    @Test
    void failuresReachTheCallerAsThrown() {
        // A null package name surfaces as a NullPointerException at the caller, not as a default
        // answer.
        assertThrows(NullPointerException.class, () -> index.isAccessibleFrom(Money.class, null));
    }

    @Test
    void anOracleThatKeepsNothingSeesARemovedClass(@TempDir final Path own) throws Exception {
        // This oracle has its own classpath holding only Money. With the last argument false, the
        // test expects no answer to be kept, so deleting the class file changes isClassIncluded.
        try (ReflectionOracle oracle = new ReflectionOracle(Project.classpath(own, new Class<?>[] {Money.class}),
                method -> Tristate.UNKNOWN, PrecomputedIndex.instanceSupplier.get(), false)) {
            assertTrue(oracle.isClassIncluded(MONEY));
            Files.delete(own.resolve(MONEY.replace('.', '/') + ".class"));
            assertFalse(oracle.isClassIncluded(MONEY));
        }
    }

    @Test
    void scansLeaveNoWorkerThreadsBehind() throws Exception {
        // Threads alive before the scan are left out, so only ClassGraph workers started by this
        // executor are checked.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        try (AnalysisExecutor own = AnalysisExecutor.create()) {
            own.execute("scan", classpath, method -> Tristate.UNKNOWN).get().getActiveProfiles();
        }
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("ClassGraph-worker-")) {
                // Each new worker gets up to five seconds to end after the executor closes, or the
                // test fails.
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void closingTheLoadersClosesTheCodeUnderTestLoader() {
        final String file = MONEY.replace('.', '/') + ".class";
        final ClasspathLoaders loaders = new ClasspathLoaders(classpath);
        final ClassLoader loader = loaders.getCodeUnderTestLoader();
        assertNotNull(loader.getResource(file));
        loaders.close();
        assertNull(loader.getResource(file));
    }

    /**
     * Turns class keys into names so the results can be compared with plain string sets.
     */
    private static Set<String> names(final Set<ClassKey> keys) {
        return keys.stream().map(key -> key.name).collect(Collectors.toSet());
    }
}
