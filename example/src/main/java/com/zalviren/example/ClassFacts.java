package com.zalviren.example;

import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.engine.AnalysisExecutor;
import com.zalviren.engine.ClassIndex;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A caller of the library: opens an analysis on a directory (or jar) of compiled classes, prints
 * for each class in it each method with its testability message and the getters, setters and
 * factory methods the index found, then closes the analysis.
 */
public final class ClassFacts {
    private ClassFacts() {
    }

    public static void main(final String[] args) throws Exception {
        // args[0] is the directory or jar of compiled classes; with no argument this throws before
        // any analysis is opened.
        final Path classes = Paths.get(args[0]);
        final Classpath classpath = Classpath.buildClasspath().withEntries(classes);
        // Try-with-resources closes the executor even when the analysis or the printing throws.
        try (AnalysisExecutor executor = AnalysisExecutor.create()) {
            // The specification answers UNKNOWN, never NO, so it rejects no method.
            final ClassIndex index = executor.execute(classes.toString(), classpath, method -> Tristate.UNKNOWN).get();
            // A TreeMap prints the classes in name order, and a filter that accepts every name
            // keeps all methods.
            final Map<String, List<MethodReference>> methodsByClass = index.filterMethods(name -> true).stream()
                .collect(Collectors.groupingBy(method -> method.className, TreeMap::new, Collectors.toList()));
            methodsByClass.forEach((className, methods) -> {
                System.out.println(className);
                for (final MethodReference method : methods) {
                    // "?" marks a method that has no testability message.
                    System.out.println("  " + method.format(MethodReference.Format.UNQUALIFIED) + ": "
                        + index.getTestabilityMessage(method).map(TestabilityMessage::getMessage).orElse("?"));
                }
                System.out.println("  getters:   " + index.getGetters(className));
                System.out.println("  setters:   " + index.getSetters(className));
                System.out.println("  factories: " + index.getFactoryMethods(className));
            });
        }
    }
}
