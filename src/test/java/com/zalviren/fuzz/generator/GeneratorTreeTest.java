/*
 * Resolves methods of the Args input class in an analysis session and generates their argument
 * lists. The generator at position 1 of each list is turned into a plain Java value by the Values
 * visitor. Values reduces each generator kind to a predictable result, such as the first choice of
 * a one-of or a placeholder for an unconstrained value, so the expected map can be written out
 * literally.
 */
package com.zalviren.fuzz.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalviren.analysis.constraints.input.Args;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.engine.AnalysisExecutor;
import com.zalviren.fuzztest.core.visit.Visitor;
import com.zalviren.testing.Classes;
import com.zalviren.testing.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator trees of argument constraints, turned into values by a fuzzer's visitor. */
class GeneratorTreeTest {

    /** Builds a Java value from each generator, as a fuzzer would. */
    static final class Values implements Visitor, GeneratorVisitor<Object, Visitor.Context> {
        /**
         * Every nested generator goes back through here, with no context passed on.
         */
        Object of(final Generator generator) {
            return generator.generate(this, null);
        }

        public Object visitValue(final Object value, final Context c) {
            return value;
        }

        public Object visitAny(final boolean nullable, final Context c) {
            // A non-nullable unconstrained value becomes the placeholder "?", which is why the
            // expected values contain it.
            return nullable ? null : "?";
        }

        public Object visitCollection(final List<Generator> elements, final Context c) {
            return elements.stream().map(this::of).collect(Collectors.toList());
        }

        public Object visitTuple(final List<Generator> elements, final Context c) {
            return visitCollection(elements, c);
        }

        /**
         * Each field key must be a ValueExpression: its raw value becomes the map key, and the
         * LinkedHashMap keeps the fields in order.
         */
        public Object visitRecord(final List<Pair<Expression, Generator>> fields, final Context c) {
            final Map<Object, Object> map = new LinkedHashMap<>();
            fields.forEach(field -> map.put(((ValueExpression) field.first).value, of(field.second)));
            return map;
        }

        public Object visitAnyOfType(final String typeName, final Context c) {
            return typeName;
        }

        public Object visitObject(final String typeName, final Map<String, Generator> fields, final Context c) {
            return fields.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> of(e.getValue())));
        }

        /**
         * size indexes the enum's constants, which is how the ord case gives Args.Color.GREEN. A
         * class that can't be found becomes an IllegalStateException.
         */
        public Object visitSized(final String name, final int size, final Context c) {
            try {
                return Class.forName(name).getEnumConstants()[size];
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        public Object visitField(final FieldReference field, final Context c) {
            return field;
        }

        /**
         * Always taking the first choice keeps the output the same from run to run.
         */
        public Object visitOneOf(final List<Generator> choices, final Context c) {
            return of(choices.get(0));
        }

        public Object visitLiteral(final String expression, final Context c) {
            return expression;
        }
    }

    @Test
    void generatorsBuildTheArgumentValues(@TempDir final Path dir) throws Exception {
        try (AnalysisExecutor executor = AnalysisExecutor.create()) {
            // The Jackson classes bring their jars onto the project classpath next to the three
            // Args classes.
            final var index = executor.execute("p", Project.classpath(dir, new Class<?>[] {Args.class, Args.Color.class, Args.Dto.class},
                ObjectMapper.class, JsonFactory.class, JsonProperty.class), m -> Tristate.UNKNOWN).get();
            final Values fuzzer = new Values();
            final Map<String, List<Object>> values = new LinkedHashMap<>();
            for (final String name : List.of("key", "has", "arr", "ord", "num", "g")) {
                // Each method gets a new Limits, and the same object is used both to resolve and
                // to generate.
                final Limits limits = new Limits(1, 100_000, 100, 1_000, 10);
                index.resolveMethod(MethodReference.of(Args.class.getName(), name, Classes.method(Args.class, name).desc),
                        limits, m -> Optional.empty()).orElseThrow()
                    .generate(limits, Args.class.getClassLoader())
                    .forEach(arguments -> values.computeIfAbsent(name, k -> new ArrayList<>()).add(fuzzer.of(arguments.get(1))));
            }
            assertEquals(Map.of("key", List.of(Map.of("k", "?")), "has", List.of(List.of("y")), "arr", List.of(List.of("?", "z")),
                "ord", List.of(Args.Color.GREEN), "num", List.of(Map.of("value", 7)), "g", List.of(10, 11)), values);
        }
    }
}
