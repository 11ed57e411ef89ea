/*
 * Builds, per indexed class, an entry pairing its name with a set of field names gathered by
 * scanning its bytecode. The inherited indexing machinery asks shouldIndex which classes to
 * process, then collects entries from indexClass and indexEntry. Entries sharing a key are
 * combined through merge, which unions their name sets.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassSource;
import com.zalviren.analysis.fields.FieldWriteVisitor;
import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Index of the initialized private fields of each class.
 */

public final class ReferenceIndex extends AbstractMethodIndex<ReferenceIndex.ReferenceEntry> {

  /**
   * @return true if and only if this class should be indexed.
   */
  @Override
  protected final boolean shouldIndex(final String qualifiedClassName) {
    // Class selection is delegated entirely to the shared filter, so this index covers exactly the
    // classes it accepts.
    return ClassIndexFilter.isClassToBeIndexed(qualifiedClassName);
  }

  @Override
  protected final Stream<ReferenceEntry> indexEntry(
      final String name,
      final ClassInfo2 classInfo) {
    // The per-entry path contributes nothing, so every entry comes from indexClass.
    return Stream.empty();
  }

  @Override
  protected final Stream<ReferenceEntry> indexClass(
      final ClassSource.ClassNodeSourceEntry source) {
    final FieldWriteVisitor visitor = new FieldWriteVisitor(null);
    // The visitor fills its results during accept, so they must be read only after this traversal;
    // EXPAND_FRAMES hands it uncompressed stack map frames.
    source.getClassReader().accept(visitor, ClassReader.EXPAND_FRAMES);
    return Stream.of(
        new ReferenceEntry(
            ClassNames.toJavaName(source.getClassNode().name),
            visitor.getInitializedPrivateFields()
        )
    );
  }

  public ReferenceIndex(final Classpath classpath, final PrecomputedIndex index) {
    super(classpath, index);
  }

  public static final class ReferenceEntry implements CacheEntry {

    private final String name;

    private final Set<String> names;

    public ReferenceEntry(final String name, final Set<String> names) {
      this.name = name;
      // Copying into a private LinkedHashSet lets merge grow this set without altering the
      // caller's set, keeps insertion order and drops duplicates.
      this.names = new LinkedHashSet<>(names);
    }

    @Override
    public final String getKey() {
      return name;
    }

    public final Set<String> getNames() {
      // Read-only view of the live set, so later merges remain visible through it.
      return Collections.unmodifiableSet(names);
    }

    @Override
    public final CacheEntry merge(final CacheEntry other) {
      // Other entry types are ignored and this entry is returned unchanged; otherwise, names {a,b}
      // merged with {b,c} become {a,b,c}, in that order.
      if (other instanceof ReferenceEntry) {
        names.addAll(((ReferenceEntry) other).names);
      }
      return this;
    }
  }
}
