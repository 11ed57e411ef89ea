/*
 * Runs one analysis session over a classpath made from Args, its nested types and the Jackson
 * classes. The tests then ask the resulting index for the argument constraints of each Args method
 * and compare the distinct generated values, as text, with the expected ones. The executor and
 * index are created once before all tests and the executor is closed after them, so every test
 * shares one index. constraints resolves a method by dotted owner, name and descriptor, treats
 * getSize as the accessor of the size field, and fails if nothing resolves.
 */
package com.zalviren.analysis.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalviren.analysis.constraints.input.Args;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.engine.AnalysisExecutor;
import com.zalviren.engine.ClassIndex;
import com.zalviren.testing.Classes;
import com.zalviren.testing.Project;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Argument constraints of the methods of {@link Args}, asked of an analysis session. */
class ConstraintsTest {
    /**
     * Static because JUnit's BeforeAll and AfterAll methods must be static under the default
     * per-method lifecycle.
     */
    static AnalysisExecutor executor;
    static ClassIndex index;

    @BeforeAll
    static void open(@TempDir final Path dir) throws Exception {
        executor = AnalysisExecutor.create();
        // get waits for the analysis to finish, so every test sees a complete index.
        index = executor.execute("p", Project.classpath(dir, new Class<?>[] {Args.class, Args.Color.class, Args.Dto.class},
            ObjectMapper.class, JsonFactory.class, JsonProperty.class), m -> Tristate.UNKNOWN).get();
    }

    @AfterAll
    static void close() {
        executor.close();
    }

    static Constraints constraints(final String method) {
        // The resolver maps only methods named getSize to this field, which is how the getter test
        // ends up with {size : 3}.
        final FieldReference size = new FieldReference(ClassName.of(Args.class.getName()), "size");
        return index.resolveMethod(MethodReference.of(Args.class.getName(), method, Classes.method(Args.class, method).desc),
            limits(), m -> m.methodName.equals("getSize") ? Optional.of(size) : Optional.empty()).orElseThrow();
    }

    static Limits limits() {
        // The same limits serve both resolving and generating, so both steps work within the same
        // bounds.
        return new Limits(1, 100_000, 100, 1_000, 10);
    }

    /** @return the distinct generators of one argument, as text. */
    static List<String> values(final String method, final int argument) {
        // Argument positions start at 1 for the first parameter: g's only parameter x is asked for
        // as argument 1.
        return constraints(method).generate(limits(), Args.class.getClassLoader())
            .map(generators -> String.valueOf(generators.get(argument))).distinct().collect(Collectors.toList());
    }

    @Test
    void argumentValuesFromComparisons() {
        // The test x > 10 yields one value on each side of the boundary: 10 and 11.
        assertEquals(List.of("10", "11"), values("g", 1));
        // Comparing with the constant "abc" yields that constant.
        assertEquals(List.of("abc"), values("abc", 1));
        // A null check yields null and a non-null placeholder.
        assertEquals(List.of("null", "(any non-null)"), values("isNull", 1));
    }

    @Test
    void equalsBetweenTwoArgumentsAddsNoConstant() {
        // a.equals(b) compares two parameters, so b gets only its type placeholder and no
        // constant.
        assertEquals(List.of("(any java.lang.String)"), values("same", 2));
    }

    @Test
    void lambdaCalledThroughItsInterfaceGetsTheCallArguments() {
        // The isEmpty call inside the lambda, reached through Function.apply, still constrains s.
        assertEquals(List.of(""), values("lam", 1));
    }

    @Test
    void libraryCallsConstrainTheValuesTheyAreCalledWith() {
        // containsKey("k") yields a map with key k and any non-null value.
        assertEquals(List.of("[(\"k\", (any non-null))]"), values("key", 1));
        assertEquals(List.of(""), values("empty", 1));
        // indexOf("x") == 2 yields a list with x at index 2, after two non-null fillers.
        assertEquals(List.of("[(any non-null), (any non-null), x]"), values("idx", 1));
        // contains("y") yields a collection holding y.
        assertEquals(List.of("(collection of y)"), values("has", 1));
        // ordinal() == 1 selects GREEN, the second constant, shown as the enum name with {1}.
        assertEquals(List.of(Args.Color.class.getName() + "{1}"), values("ord", 1));
        // intValue() == 7 yields a boxed Integer holding 7.
        assertEquals(List.of("{value : 7}"), values("num", 1));
        // getSize() == 3 goes through the resolver above and sets size to 3 on the argument.
        assertEquals(List.of("{size : 3}"), values("getter", 1));
        // The string is described as serialized Dto data, linked through the instanceof test on
        // readValue's result.
        assertTrue(constraints("read").get(2).describe().stream()
            .anyMatch(line -> line.startsWith("Serialized object of Class") && line.endsWith("Args$Dto")));
        // writeValueAsString puts no constraint on d beyond its type.
        assertEquals(List.of("(any " + Args.Dto.class.getName() + ")"), values("write", 2));
    }
}
