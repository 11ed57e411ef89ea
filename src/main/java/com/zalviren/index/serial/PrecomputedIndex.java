/*
 * Loads a gzip-compressed Kryo stream from EncryptedIndexLoader.openIndex into an unmodifiable map
 * from class name to ClassInfo2, through a supplier wrapped by Memoizer. The stream holds the
 * index name, an entry count, and then, for each entry, a class name followed by the data
 * IndexEntrySerializer.readEntry reads. If reading fails with an IOException, the shared EMPTY
 * index is returned.
 */
package com.zalviren.index.serial;

import com.zalviren.cover.commons.lazy.Memoizer;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.resources.EncryptedIndexLoader;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import javax.annotation.WillClose;

import org.slf4j.Logger;

public class PrecomputedIndex {
  private static Logger LOG = Loggers.getLogger(PrecomputedIndex.class);
  
  public static final Supplier<PrecomputedIndex> instanceSupplier =
    Memoizer.memoize(
      () -> load(EncryptedIndexLoader.openIndex()));

  private static PrecomputedIndex EMPTY = new PrecomputedIndex("Empty", Collections.emptyMap());

  private static PrecomputedIndex load(@WillClose InputStream inputStream) {
    // Try-with-resources closes the Kryo Input, which also closes the gzip stream and the stream
    // passed in, as @WillClose declares.
    try (Input input = new Input(new GZIPInputStream(inputStream))) {
      Kryo kryo = new Kryo();
      IndexEntrySerializer serializer = new IndexEntrySerializer();

      String name = input.readString();
      // LinkedHashMap keeps entries in stream order. A repeated class name replaces the earlier
      // entry.
      Map<String, ClassInfo2> entries = new LinkedHashMap<>();
      // The count is read once, before any entry. A count of zero yields an index with the
      // stream's name and no entries.
      IntStream.range(0, input.readInt()).forEach(idx -> {
        String className = input.readString();
        ClassInfo2 classInfo2 = serializer.readEntry(kryo, input);
        entries.put(className, classInfo2);
      });
      return new PrecomputedIndex(name, entries);
    } catch (IOException e) {
      LOG.debug("Failed to read precomputed index", e);
      return EMPTY;
    }
  }

  private final String name;
  private final Map<String, ClassInfo2> entries;

  private PrecomputedIndex(String name, Map<String, ClassInfo2> entries) {
    this.name = name;
    // Wrapping the map keeps callers of getEntries from changing it.
    this.entries = Collections.unmodifiableMap(entries);
  }

  public final Map<String, ClassInfo2> getEntries() {
    return entries;
  }
}
