package com.zalviren.methodlookup;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.engine.ConstantDictionary;
import com.zalviren.engine.MemoizingMap;
import com.zalviren.engine.StopWatchTimer;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.index.serial.PrecomputedIndex;

import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Given the name of a class, look up the {@link ConstantDictionary} we have computed for
 * the class.
 */
public class DictionaryLookupCache implements ClearableCloseable {
  private static final Logger logger = Loggers.getLogger(DictionaryLookupCache.class);
  private final MemoizingMap<String, ConstantDictionary> cache
    = new MemoizingMap<>();
  private final Function<String, ClassInfo2> classInfoLookup;
  private final PrecomputedIndex classInfoSource;

  /**
   * Constructor for the class.
   *
   * @param classInfoLookup callback to fetch class information
   * @param classInfoSource the precomputed class information used to prepopulate the cache.
   */
  public DictionaryLookupCache(final Function<String, ClassInfo2> classInfoLookup,
                               final PrecomputedIndex classInfoSource) {
    this.classInfoLookup = classInfoLookup;
    this.classInfoSource = classInfoSource;

    populate();
  }

  /**
   * Get the dictionary entry for the given class.
   *
   * @param className the name of the class to require a dictionary for
   * @return the computed dictionary entry for the given class
   */
  public final ConstantDictionary get(final String className) {
    final StopWatchTimer stopwatch;

    stopwatch = StopWatchTimer.getOrCreate("DictionaryLookupCache.get(..)");

    return stopwatch.timeSupplier(() -> {
      return cache.getOrCompute(className, this::lookup);
    });
  }

  private ConstantDictionary lookup(final String className) {
    final StopWatchTimer stopwatch;

    stopwatch = StopWatchTimer.getOrCreate("DictionaryLookupCache.lookup(..)");

    return stopwatch.timeSupplier(() -> {
      final ClassInfo2 classInfo;

      if ((classInfo = classInfoLookup.apply(className)) != null) {
        return classInfo.dictionary;
      }
      // There is no dictionary entry for the given class.
      return ConstantDictionary.create();
    });
  }

  @Override
  public int clear() {
    final int rv;

    rv = cache.clear();

    populate();

    return rv;
  }

  private void populate() {
    /*
     * Prepopulate from precomputed index.
     */
    classInfoSource.getEntries().forEach((className, classInfo) -> {
      cache.getOrCompute(className, (name) -> classInfo.dictionary);
    });
  }
}
