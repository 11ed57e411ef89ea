/*
 * Wraps a ResourceHandle in a JDK dynamic proxy that forwards each call to it while recording how
 * long the call took. create builds the proxy around a TimingInvocationHandler, which holds the
 * delegate and one TimingRegistry shared by all calls on that proxy. A no-argument getTimings call
 * returns that registry without being timed or forwarded. Every other call runs through
 * invokeTimed, which times it under a per-method timer and a total timer. After a no-argument
 * close call, even one that throws, the collected timings are written as a trace report.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.timing.TimeSegment;
import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.commons.timing.TimerScope;
import com.zalviren.cover.commons.timing.TimingRegistry;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.logging.LoggingPhase;
import com.zalviren.cover.logging.LoggingPhases;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public interface TimedProxy extends ResourceHandle {

  /** Timings collected for the calls made through this proxy; looked up by name in the handler. */
  TimingRegistry getTimings();

  static TimedProxy create(ResourceHandle delegate) {
    // The proxy implements only TimedProxy, so casting it to the delegate's concrete class fails;
    // the delegate's class loader defines the proxy class.
    return (TimedProxy) Proxy.newProxyInstance(
        delegate.getClass().getClassLoader(),
        new Class<?>[] {TimedProxy.class},
        new TimingInvocationHandler(delegate));
  }

  final class TimingInvocationHandler implements InvocationHandler {
    private final TimingRegistry timings = new TimingRegistry("TUCI");
    private final ResourceHandle delegate;

    public TimingInvocationHandler(ResourceHandle delegate) {
      this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object proxy, Method method, @Nullable Object[] args)
        throws NoSuchMethodException {
      try {
        // The proxy passes null args for no-argument methods, so the null check limits this to
        // getTimings() with no parameters.
        if (args == null
            && TimedProxy.class.getMethod("getTimings").getName().equals(method.getName())) {
          return timings;
        }
        return invokeTimed(method, args);
      } finally {
        // Placed in finally so the report is still written when close fails in the delegate.
        if (args == null && "close".equals(method.getName())) {
          logTimings();
        }
      }
    }

    @SneakyThrows
    private Object invokeTimed(Method method, @Nullable Object[] args) {
      // A call to close on a delegate of class Store is timed as "Store.close(..)", and overloads
      // of one name share a timer.
      final String timerName =
          delegate.getClass().getSimpleName() + "." + method.getName() + "(..)";
      try (TimerScope ignored =
              new TimerScope(
                  timings.getOrCreateTimer(timerName, () -> StopWatchTimer.getOrCreate(timerName)));
          TimerScope ignored2 = new TimerScope(timings.getTotalTimer())) {
        return method.invoke(delegate, args);
      } catch (InvocationTargetException e) {
        // Rethrows the delegate's own exception instead of the reflective wrapper; SneakyThrows
        // lets a checked cause pass without being declared.
        throw e.getCause();
      }
    }

    private void logTimings() {
      LoggingPhases.setPhase(LoggingPhase.REPORTING_PHASE);
      final Logger logger = Loggers.getLogger(ResourceHandle.class);
      if (logger.isTraceEnabled()) {
        final List<String> timerNames =
            timings.getTimeSegments().stream()
                .map(TimeSegment::getName)
                .collect(Collectors.toList());
        // Pads the name column to the longest timer name plus five, so a 20-character longest name
        // gives a 25-character column.
        final int nameFormatSize =
            timerNames.stream().mapToInt(String::length).max().getAsInt() + 5;
        final StringBuilder report = new StringBuilder();
        report.append(delegate).append(" method timings (min < avg < max):\n");
        for (String timerName : timerNames) {
          // Names come from the registry's own segments, so the failing supplier runs only if a
          // segment has no timer of that name.
          Timer timer =
              timings.getOrCreateTimer(
                  timerName,
                  () -> {
                    throw new AssertionError("timer " + timerName + "should already exist");
                  });
          if (timer instanceof StopWatchTimer) {
            StopWatchTimer stopWatchTimer = (StopWatchTimer) timer;
            report
                .append(StringUtils.leftPad(stopWatchTimer.getCalls() + " ", 6))
                .append("calls to ")
                .append(StringUtils.rightPad(timerName + "(..):", nameFormatSize))
                .append(StringUtils.leftPad(String.valueOf((int) stopWatchTimer.getAverageMillis()), 6))
                .append("ms < ")
                .append(StringUtils.leftPad(String.valueOf(stopWatchTimer.getMaxMillis()), 6))
                .append("ms totalling ")
                .append(StringUtils.leftPad(String.valueOf(stopWatchTimer.getTotalMillis()), 6))
                .append("ms\n");
          } else {
            // Other timers give only a total in nanoseconds, so the calls, average and max columns
            // are left blank and only the total, converted to milliseconds, is printed.
            report
                .append(StringUtils.leftPad("", 6))
                .append("calls to ")
                .append(StringUtils.rightPad(timerName + "(..):", nameFormatSize))
                .append(StringUtils.leftPad("", 11))
                .append(StringUtils.leftPad("", 9))
                .append("totalling ")
                .append(StringUtils.leftPad(
                    String.valueOf(TimeUnit.NANOSECONDS.toMillis(timer.getTotalNanos())), 6))
                .append("ms\n");
          }
        }
        logger.trace(report.toString());
      }
    }
  }
}
