/*
 * Indexes builder methods under the class each one builds, so callers can find every builder
 * method that produces a given class. The base index asks shouldIndex which classes to visit, then
 * turns each one into entries through indexClass, when an ASM class node is at hand, or through
 * indexEntry, when precomputed class info is used. Each entry is keyed by the builder method's
 * return type; the base index combines entries that share a key through merge, and getMethodsOf
 * reads the combined set.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassSource;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

public class BuilderMethodResolver extends AbstractMethodIndex<BuilderMethodResolver.ResolvedEntry> {

  public BuilderMethodResolver(Classpath classpath, PrecomputedIndex index) {
    super(classpath, index);
  }

  @Override
  protected final boolean shouldIndex(String className) {
    BuilderMethodMatcher matcher = BuilderMethodMatcher.getInstance();
    return matcher.isBuilderClass(className);
  }

  @Override
  protected Stream<ResolvedEntry> indexClass(ClassSource.ClassNodeSourceEntry entry) {
    final String builderClass = ClassNames.toJavaName(entry.getType().getClassName());
    BuilderMethodMatcher matcher = BuilderMethodMatcher.getInstance();
    final List<MethodNode> methodNodes = matcher.findBuilderMethodNodes(builderClass, entry.getClassNode());
    return methodNodes.stream()
        .map(methodNode -> {
          // The key is the Java name of the descriptor's return type, so a method with descriptor
          // "()Lcom/x/Foo;" is filed under "com.x.Foo".
          final String buildClass = Type.getMethodType(methodNode.desc).getReturnType().getClassName();
          final MethodReference method = MethodReference.of(builderClass, methodNode.name, methodNode.desc);
          return Optional.of(new ResolvedEntry(buildClass, method));
        })
      .filter(Optional::isPresent)
      .map(Optional::get);
  }

  @Override
  protected final Stream<ResolvedEntry> indexEntry(String className, ClassInfo2 classInfo) {
    final BuilderMethodMatcher matcher = BuilderMethodMatcher.getInstance();
    final List<MethodSignature> methodKeys = matcher.findBuilderCandidates(className, classInfo);
    return methodKeys.stream()
        .map(key -> {
          final MethodReference method = key.inClass(className);
          return Optional.of(Type.getMethodType(key.descriptor).getReturnType().getClassName())
              .map(constructedClass -> new ResolvedEntry(constructedClass, method));
        })
        .filter(Optional::isPresent)
        .map(Optional::get);
  }

  /**
   * Returns the entry's own set rather than a copy, or an immutable empty set when getEntry yields
   * null for the name.
   */
  public final SortedSet<MethodReference> getMethodsOf(String className) {
    return Optional.ofNullable(getEntry(className))
        .map(entry -> entry.methods)
        .orElseGet(Collections::emptySortedSet);
  }

  protected static final class ResolvedEntry implements CacheEntry {
    private final String className;
    /**
     * Sorted by MethodReference ordering, so entries that are merged together keep a stable order.
     */
    private SortedSet<MethodReference> methods;

    private ResolvedEntry(String className, MethodReference m) {
      this.className = className;
      methods = new TreeSet<>();
      methods.add(m);
    }

    @Override
    public final String getKey() {
      return className;
    }

    @Override
    public final CacheEntry merge(CacheEntry entry) {
      ResolvedEntry other = (ResolvedEntry) entry;
      assert this.className.equals(other.className):
          String.format("Expected (%s).equals(%s)", this.className, other.className);
      this.methods.addAll(other.methods);
      return this;
    }
  }
}
