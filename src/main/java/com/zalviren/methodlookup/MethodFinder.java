package com.zalviren.methodlookup;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.engine.MemoizingMap;
import com.zalviren.engine.StopWatchTimer;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.visibility.VisibilityChecker;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Helper class that finds method names that satisfy some extraction criteria.
 *
 * @param <R> the type of relationship information
 */
public abstract class MethodFinder<R> implements ClearableCloseable {
  private static final Logger logger = Loggers.getLogger(MethodFinder.class);
  private final MemoizingMap<String, Map<MethodSignature, R>> cache
    = new MemoizingMap<>();
  private final Function<String, ClassInfo2> classInfoFunction;
    
  /**
   * Constructor for a methodfinder. The class information is used in order to perform
   * the lookups.
   *
   * @param classInfoFunction the callback to lookup class information
   */
  public MethodFinder(final Function<String, ClassInfo2> classInfoFunction) {
    this.classInfoFunction = classInfoFunction;
  }

  @Override
  public int clear() {
    return cache.clear();
  }
  
  /**
   * Abstract method that takes some class information, bundled in a {@code ClassInfo} and creates
   * a mapping from method identifier to some value. The result is aggregated with the results for
   * the parent types of the given class.
   *
   * @param classInfo the class info used to produce the result
   * @return the method identifiers satisfying some criteria
   */
  protected abstract Map<MethodSignature, R> extractMethods(
      final ClassInfo2 classInfo);

  /**
   * Walk the super types of the given class using the given predicate to extract
   * matching methods.
   *
   * @param className the name of the class to lookup.
   * @param resMap the current results map.
   * @param pack the package we are interested in (if available).
   *
   * @see #extractMethods(ClassInfo2)
   */
  private void collectMethods(final String className,
                              final Map<MethodSignature, R> resMap,
                              final String pack) {
    final ClassInfo2 classInfo;

    classInfo = classInfoFunction.apply(className);
    // Stop at Object, Enum and classes without information.
    if (className.equals(Object.class.getName()) ||
        className.equals(Enum.class.getName()) ||
        (classInfo == null)) {
      return;
    }

    VisibilityChecker.isDirectChildOf(className, pack);

    final Map<MethodSignature, R> results = extractMethods(classInfo);
    
    for (final Map.Entry<MethodSignature, R> value : results.entrySet()) {
      if (!resMap.containsKey(value.getKey())) {
        /* If already in the map then the child's entry wins */
        resMap.put(value.getKey(), value.getValue());
      }
    }

    for (final String cl : classInfo.parents) {
        collectMethods(cl, resMap, pack);
    }
  }

  /**
   * For a given fully qualified class name, return a map of method identifiers to R for all
   * the methods satisfying some predicate, including those of the parent types.
   *
   * @param name the name of the class to retrieve.
   * @param pack the package the lookup is done for
   * @return map from method identifier to the extracted value.
   * @see #extractMethods(ClassInfo2)
   */
  public final Map<MethodSignature, R> findMethods(final String name,
                                                      final String pack) {
    final StopWatchTimer watch;
    
    watch = StopWatchTimer.getOrCreate(this.getClass().getSimpleName() + ".methodFinder(..)");
    
    return watch.timeSupplier(() -> {
      final Function<String, Map<MethodSignature, R>> collector = (unused) -> {
        if (classInfoFunction.apply(name) == null) {
          return Collections.emptyMap();
        }
        
        final Map<MethodSignature, R> collected;
        
        collected = new LinkedHashMap<>();
        collectMethods(name, collected, pack);

        return collected;
      };
      
      return cache.getOrCompute(name + "@" + pack, collector);
    });
  }
}
