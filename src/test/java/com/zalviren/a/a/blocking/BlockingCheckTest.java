/*
 * Tests two blocking detectors against small nested classes. InterruptedCallDetector should flag
 * methods that reach a call declaring InterruptedException, such as Thread.sleep, within a nesting
 * limit. ReactiveSubscribeDetector is built with one class's internal name and should flag block
 * calls in some methods but not others.
 */
package com.zalviren.a.a.blocking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.testing.Classes;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

class BlockingCheckTest {
  static class Worker {
    Mono<byte[]> body;
    int size;

    void pause() {
      try {
        // Thread.sleep declares InterruptedException, which makes pause, and outer through it, the
        // positive case. The catch restores the interrupt flag.
        Thread.sleep(1);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    void outer() {
      pause();
    }

    void middle() {
      outer();
    }

    void plain() {
      Thread.yield();
    }

    byte[] getResponseBodyContent() {
      return body.block();
    }

    byte[] getRequestBodyContent() {
      size = Math.max(size, 1);
      return body.block();
    }

    byte[] read() {
      return body.block();
    }
  }

  static class Walker {
    Mono<byte[]> body;

    void walk(final int n) {
      if (n > 0) {
        walk(n - 1);
      }
    }

    byte[] getResponseBodyContent() {
      walk(3);
      return body.block();
    }
  }

  @Test
  void callsOfMethodsDeclaringInterruptedExceptionAreBlocking() {
    InterruptedCallDetector detector = new InterruptedCallDetector(Classes.SOURCE);
    assertTrue(detector.isBlocking(Classes.method(Worker.class, "outer")));
    assertTrue(detector.isBlocking(Classes.method(Worker.class, "pause")));
    assertFalse(detector.isBlocking(Classes.method(Worker.class, "plain")));
  }

  @Test
  void callsCutOffByTheNestingLimitAreAskedAgain() {
    InterruptedCallDetector detector = new InterruptedCallDetector(Classes.SOURCE);
    // middle reaches Thread.sleep one call deeper than outer, so the limit is expected to cut it
    // off. The next lines expect that answer not to change the results for outer and pause.
    assertFalse(detector.isBlocking(Classes.method(Worker.class, "middle")));
    assertTrue(detector.isBlocking(Classes.method(Worker.class, "outer")));
    assertTrue(detector.isBlocking(Classes.method(Worker.class, "pause")));
  }

  @Test
  void reachableSubscribeIsBlockingOnlyInScannedMethods() {
    // Internal name with slashes, e.g. com/zalviren/a/a/blocking/BlockingCheckTest$Worker for this
    // nested class.
    String worker = Worker.class.getName().replace('.', '/');
    assertTrue(new ReactiveSubscribeDetector(worker, Classes.SOURCE)
        .isBlocking(Classes.method(Worker.class, "getResponseBodyContent")));
    assertTrue(new ReactiveSubscribeDetector(worker, Classes.SOURCE)
        .isBlocking(Classes.method(Worker.class, "getRequestBodyContent")));
    // read calls the same block as the two getters, yet is expected not to be blocking.
    assertFalse(new ReactiveSubscribeDetector(worker, Classes.SOURCE)
        .isBlocking(Classes.method(Worker.class, "read")));
    assertTrue(new ReactiveSubscribeDetector("reactor/core/publisher/Flux", Classes.SOURCE)
        .isBlocking(Classes.method(Flux.class, "blockFirst")));
    String walker = Walker.class.getName().replace('.', '/');
    // The recursion in walk before block is expected not to hide the call.
    assertTrue(new ReactiveSubscribeDetector(walker, Classes.SOURCE)
        .isBlocking(Classes.method(Walker.class, "getResponseBodyContent")));
  }
}
