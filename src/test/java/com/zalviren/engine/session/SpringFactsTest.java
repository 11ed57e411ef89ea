/*
 * Builds a project from three Spring-annotated input classes plus the jars of Spring, JUnit and
 * Reactor, runs the session on a thread the caller supplies, and checks the annotation facts in
 * the index. The properties file written first adds a second profile to the one declared by
 * annotation.
 */
package com.zalviren.engine.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodOptions;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodStrategy;
import com.zalviren.engine.ClassIndex;
import com.zalviren.engine.ExecutorFactory;
import com.zalviren.testing.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.ActiveProfiles;
import reactor.core.publisher.Mono;

/** Project-wide annotation facts, from a session opened in the background on the Spring and Reactor jars. */
class SpringFactsTest {
    private static final String INPUT = "com.zalviren.engine.session.input.";

    @Test
    void springFactsFromAnnotations(@TempDir final Path dir) throws Exception {
        final Class<?>[] classes = {Class.forName(INPUT + "Shop"), Class.forName(INPUT + "ShopController"),
            Class.forName(INPUT + "ShopChecks")};
        // The qa profile is expected to come from this file's name, next to dev from
        // @ActiveProfiles on ShopChecks.
        Files.writeString(dir.resolve("application-qa.properties"), "shop.name=qa");
        final ExecutorService threads = Executors.newSingleThreadExecutor();
        try (ExecutorFactory executor = ExecutorFactory.create(threads,
            method -> MethodOptions.DEFAULT, method -> MethodStrategy.DEFAULT)) {
            // The extra classes put the dependency jars that hold them on the project classpath.
            final ClassIndex index = executor.execute("shop", Project.classpath(dir, classes,
                Component.class, ActiveProfiles.class, Mono.class, Test.class), method -> Tristate.UNKNOWN).get();
            // Shop is a @Component, and ShopController is a @Controller, which Spring
            // meta-annotates with @Component; ShopChecks is neither.
            assertEquals(Set.of(INPUT + "Shop", INPUT + "ShopController"), Set.copyOf(index.getComponentClassNames()));
            assertEquals(Set.of(INPUT + "ShopController"), index.getClassNamesWithAnnotation(Controller.class.getName()));
            assertEquals(List.of("dev", "qa"), index.getActiveProfiles());
            // ShopController.show returns a Mono, which is what makes the controllers reactive
            // here.
            assertTrue(index.hasReactiveControllers());
            // Only ShopChecks.opens carries @Test.
            assertEquals(1, index.countTestMethods(ClassName.of(Test.class.getName())));
            // a factory method read from a dependency jar
            assertTrue(index.getConverters("java.lang.Object", Mono.class.getName())
                .contains(MethodReference.of(Mono.class.getName(), "just", "(Ljava/lang/Object;)Lreactor/core/publisher/Mono;")));
        } finally {
            // The pool is shut down in finally, so no thread is left running even when an
            // assertion fails.
            threads.shutdown();
        }
    }
}
