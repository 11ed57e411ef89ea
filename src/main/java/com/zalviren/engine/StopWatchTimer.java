/*
 * Times named sections of work and keeps running statistics about them in nanoseconds. Timers are
 * shared by name, so each caller asking for the same name gets the same instance and adds to its
 * totals. Each start and stop pair records one sample. Time and timeSupplier wrap this pair around
 * a task, and the millisecond getters and toString report the totals.
 */
package com.zalviren.engine;

import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.logging.Loggers;

import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/** A named timer, shared by name, that keeps statistics over the timed calls. */
public class StopWatchTimer implements Timer {

  private static final Logger LOGGER = Loggers.getLogger(StopWatchTimer.class);

  private static final Map<String, StopWatchTimer> REGISTRY =
      new ConcurrentHashMap<>();

  public static StopWatchTimer getOrCreate(String name) {
    // Creates the timer only the first time a name is asked for and returns that same instance on
    // every later call.
    return REGISTRY.computeIfAbsent(name, StopWatchTimer::new);
  }

  private final LongSummaryStatistics stats = new LongSummaryStatistics();
  private final StopWatch stopWatch;
  /**
   * Holds the duration of the first recorded sample, which toString prints as "1st".
   */
  private long firstMillis = 0;
  private long startCount = 0;

  private StopWatchTimer(String name) {
    this.stopWatch = new StopWatch(name);
  }

  public final long getCalls() {
    return stats.getCount();
  }

  public final long getMaxMillis() {
    return NANOSECONDS.toMillis(stats.getMax());
  }

  public final long getAverageMillis() {
    // The average is a double and is truncated toward zero before conversion: samples of 1,500,000
    // and 2,600,000 ns average 2,050,000 ns, which gives 2 ms.
    return NANOSECONDS.toMillis((long) stats.getAverage());
  }

  public final long getTotalMillis() {
    return NANOSECONDS.toMillis(stats.getSum());
  }

  public final void start() {
    // The commons-lang StopWatch throws IllegalStateException when start is called on a watch that
    // is already running; that exception is caught here, so the running interval keeps going.
    try {
      stopWatch.start();
    } catch (IllegalStateException e) {
      stopWatch.getMessage();
    }
  }

  public final void stop() {
    // Reset is needed after each sample because a stopped StopWatch cannot be started again until
    // it has been reset. A stop with no matching start throws before record and adds no sample.
    try {
      stopWatch.stop();
      record(stopWatch.getNanoTime());
      stopWatch.reset();
    } catch (IllegalStateException e) {
      stopWatch.getMessage();
    }
  }

  @Override
  public final long getTotalNanos() {
    return stats.getSum();
  }

  public final void time(Runnable r) {
    start();
    try {
      r.run();
    } finally {
      stop();
    }
  }

  public final <T> T timeSupplier(Supplier<T> supplier) {
    start();
    try {
      return supplier.get();
    } finally {
      stop();
    }
  }

  public final void record(long nanos) {
    if (stats.getCount() == 0) {
      firstMillis = NANOSECONDS.toMillis(nanos);
    }
    stats.accept(nanos);
  }

  @Override
  public String toString() {
    // Prints the total, first, average, call count and the StopWatch message, which is the timer's
    // name, with thousands separators and each number padded to width 8.
    return format(
        "%1$,8dms agg %2$,8dms 1st %3$,8dms avg %4$,8dx %5$s",
        getTotalMillis(), firstMillis, getAverageMillis(), stats.getCount(), stopWatch.getMessage());
  }
}
