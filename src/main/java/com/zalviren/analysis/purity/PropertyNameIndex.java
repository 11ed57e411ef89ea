package com.zalviren.analysis.purity;

import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassSource;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Naming index for property setters.  Namer functions
 * take a method reference and return a property name, if it is a suitable method.
 */
public final class PropertyNameIndex implements ClearableCloseable {
  /**
   * At most 200 classes are kept; an evicted class is indexed again when next requested.
   */
  private final Cache<String, Map<MethodSignature, String>> cache =
      CacheBuilder.newBuilder().concurrencyLevel(1).maximumSize(200).build();

  private final Function<MethodReference, String> setterNamer;
  private final Function<MethodReference, String> getterNamer;

  private final ClassSource classPath;

  /** Initializes the naming indexer with the setter and getter namers.*/
  public PropertyNameIndex(ClassSource classPath, Function<MethodReference, String> setterNamer,
      Function<MethodReference, String> getterNamer) {
    this.setterNamer = setterNamer;
    this.getterNamer = getterNamer;
    this.classPath = classPath;
  }

  @Override
  public final int clear() {
    long size = cache.size();
    cache.invalidateAll();

    // The cache holds at most 200 entries, so the cast cannot overflow.
    return (int) size;
  }

  @Override
  public final void close() {
    clear();
  }

  /** Gets setters that loosely model properties of {@code clazz} from cache or index. */
  public final Map<MethodSignature, String> forClass(String clazz) {
    // Only the requested class goes through the cache; its parents are indexed by indexClass
    // directly each time.
    return SafeExecutor.run(
        () -> cache.get(clazz, () -> indexClass(clazz)),
        AbsorbLinkageErrors::run,
        Collections.emptyMap()
    );
  }

  /** Index class by finding the sign and effect of setters. */
  private Map<MethodSignature, String> indexClass(String clazz) {
    Map<MethodSignature, String> setters = new LinkedHashMap<>();
    Optional<ClassHeaderNode> classNode = classPath.findClassNode(clazz);
    // A class that cannot be found gives no methods and no parents, so its map is empty.
    List<MethodNode> methods = classNode.map(classHeaderNode -> classHeaderNode.methods)
        .orElse(Collections.emptyList());

    for (MethodNode node : methods) {
      Optional<String> name = SetterAnalyzer.analyzeSetterWithNames(node, clazz,
          getterNamer, setterNamer);

      // Keyed by name and descriptor, so overloads stay separate. Parent entries are added later
      // with putIfAbsent, so a child's entry for the same signature wins, and among parents the
      // first one listed wins.
      name.ifPresent(field -> setters.put(MethodSignature.of(node.name, node.desc), field));
    }

    // children have higher prio than parents
    classNode.map(ClassHeaderNode::parentNames)
        .orElse(Stream.empty())
        .flatMap(parent -> indexClass(parent).entrySet().stream())
        .forEach(parent -> setters.putIfAbsent(parent.getKey(), parent.getValue()));

    return setters;
  }
}
