/*
 * Three classes carrying Spring and JUnit annotations: a component, a controller that returns a
 * Reactor Mono, and an abstract class with an active profile and one test method.
 */
package com.zalviren.engine.session.input;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.ActiveProfiles;
import reactor.core.publisher.Mono;

@Component
public class Shop {
}

@Controller
class ShopController {
    public Mono<String> show() {
        return Mono.just("shop");
    }
}

@ActiveProfiles("dev")
abstract class ShopChecks {
    @Test
    void opens() {
    }
}
