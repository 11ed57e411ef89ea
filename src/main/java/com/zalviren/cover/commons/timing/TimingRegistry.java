package com.zalviren.cover.commons.timing;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Named timers, kept in the order they were first asked for, plus one timer for the total time. The
 * total timer is registered under the registry's own name.
 */
public final class TimingRegistry {

    private final Map<String, Timer> timers = new ConcurrentHashMap<>();
    private final List<TimeSegment> segments = new CopyOnWriteArrayList<>();
    private final Timer totalTimer;

    /**
     * @param name the name of the registry and of its total timer.
     */
    public TimingRegistry(final String name) {
        this.totalTimer = getOrCreateTimer(name, TotalTimer::new);
    }

    /**
     * @param name    the name of the timer.
     * @param factory creates the timer if none has that name yet.
     * @return the timer registered under {@code name}.
     */
    public Timer getOrCreateTimer(final String name, final Supplier<? extends Timer> factory) {
        return timers.computeIfAbsent(name, key -> {
            final Timer timer = factory.get();
            segments.add(new TimeSegment(key));
            return timer;
        });
    }

    /**
     * @return the timer for the total time.
     */
    public Timer getTotalTimer() {
        return totalTimer;
    }

    /**
     * @return one segment per registered timer, in the order they were registered.
     */
    public List<TimeSegment> getTimeSegments() {
        return Collections.unmodifiableList(segments);
    }

    /** Adds up the time of each run; runs on different threads may overlap. */
    private static final class TotalTimer implements Timer {

        private final ThreadLocal<Long> started = new ThreadLocal<>();
        private final AtomicLong totalNanos = new AtomicLong();

        @Override
        public void start() {
            started.set(System.nanoTime());
        }

        @Override
        public void stop() {
            totalNanos.addAndGet(System.nanoTime() - started.get());
            started.remove();
        }

        @Override
        public long getTotalNanos() {
            return totalNanos.get();
        }
    }
}
