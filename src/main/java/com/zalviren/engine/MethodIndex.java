package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassSource;
import com.zalviren.analysis.stack.FactoryFinder;
import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.index.serial.PrecomputedIndex;

import java.util.Collections;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Index of method signatures, keyed by the factory type found for each method.
 */
public class MethodIndex extends AbstractMethodIndex<MethodIndex.MethodEntry> {

  static {
    Loggers.getLogger(MethodIndex.class);
  }

  public MethodIndex(final Classpath classpath, final PrecomputedIndex index) {
    super(classpath, index);
  }

  @Override
  protected final boolean shouldIndex(final String name) {
    return ClassIndexFilter.isClassToBeIndexed(name);
  }

  @Override
  protected final Stream<MethodEntry> indexEntry(final String name, final ClassInfo2 classInfo) {
    return classInfo.methods.entrySet().stream().map(nameAndSig -> {
      final MethodReference m = nameAndSig.getKey().inClass(name);
      return nameAndSig.getValue().factoryFor.map(f -> new MethodEntry(f, m));
    }).filter(Optional::isPresent).map(Optional::get);
  }

  @Override
  protected Stream<MethodEntry> indexClass(
      final ClassSource.ClassNodeSourceEntry source) {
    final String className = ClassNames.toJavaName(source.getClassReader().getClassName());
    return source.getClassNode().methods.stream().map(method -> FactoryFinder.findFactoryType(method, className)
            .map(factory -> new MethodEntry(factory, MethodReference.of(className, method.name, method.desc))))
                   .filter(Optional::isPresent)
                   .map(Optional::get);
  }

  /**
   * Returns the method signatures indexed under the given class name.
   *
   * @param qualifiedClassName the qualified name of the class
   *
   * @return the signatures indexed under the class, or an empty set if there are none
   */
  final public SortedSet<MethodReference> signaturesOf(final String qualifiedClassName) {
    return Optional.ofNullable(getEntry(qualifiedClassName)).map(e -> e.methods)
                   .orElseGet(Collections::emptySortedSet);
  }

  /**
   * Groups method signatures under a class name.
   */
  protected static final class MethodEntry implements CacheEntry {

    /**
     * The name of the class this entry refers to.
     */
    private final String className;

    /**
     * The methods indexed under the class name.
     */
    private final SortedSet<MethodReference> methods = new TreeSet<>();

    /**
     * Create a method entry containing an initial value.
     *
     * @param className the name of the class
     * @param method the method that is to be added
     */
    private MethodEntry(final String className,
                         final MethodReference method) {
      this.className = className;
      this.methods.add(method);
    }

    @Override
    public final String getKey() {
      return className;
    }

    @Override
    public final CacheEntry merge(final CacheEntry other) {
      assert this.className.equals(((MethodEntry) other).className)
	      : String.format("Expected (%s).equals(%s)", this.className, ((MethodEntry)other).className);
      this.methods.addAll(((MethodEntry) other).methods);
      return this;
    }
  }
}
