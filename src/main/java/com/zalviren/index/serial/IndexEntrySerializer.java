/*
 * Converts a class index entry to and from Kryo's binary form as one flat run of fields. The only
 * markers in the stream are the counts written before each collection. write emits the header
 * fields, inner classes, parents, dictionary, source file, methods and the trailing access data,
 * and readEntry consumes them in exactly that order, so the two methods must change together.
 * Nested parts are handled by the helper serializers held in fields.
 */
package com.zalviren.index.serial;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.nio.file.Paths;
import java.util.stream.IntStream;

public final class IndexEntrySerializer extends Serializer<ClassInfo2> {
  /**
   * The helper serializers are created once per instance and reused for every entry.
   */
  private final PrimitiveMapSerializer primitiveMaps = new PrimitiveMapSerializer();
  private final NameKeySerializer nameSerializer = new NameKeySerializer();
  private final MethodEntrySerializer methodSerializer = new MethodEntrySerializer();
  private final AccessMapsSerializer accessSerializer = new AccessMapsSerializer();

  public final ClassInfo2 readEntry(Kryo kryo, Input i) {
    ClassInfo2.ClassInfoBuilder builder = new ClassInfo2.ClassInfoBuilder();
    builder.setChecksum(i.readLong());
    builder.setAccess(i.readInt());
    builder.setRefcount(i.readInt());
    builder.setInAppClasspath(i.readBoolean());
    builder.setHasPackageConstructors(i.readBoolean());
    builder.setHasPublicConstructors(i.readBoolean());
    builder.setAnnotatedNoRepositoryBean(i.readBoolean());
    builder.setOuterClass(i.readString());
    // Each collection is prefixed by its size: the count is read first, then that many strings in
    // sequence, so a count of 0 gives an empty set.
    builder.setInnerClasses(IntStream.range(0, i.readInt())
      .mapToObj(idx -> i.readString())
      .collect(StreamCollectors.toSet()));
    builder.setParents(IntStream.range(0, i.readInt())
      .mapToObj(idx -> i.readString())
      .collect(StreamCollectors.toSet()));
    builder.setDictionary(primitiveMaps.readMap(i));
    // A null string marks an entry with no source file, matching the null that write emits in that
    // case.
    String sourceFile = i.readString();
    if (sourceFile != null) {
      builder.setSourceFile(Paths.get(sourceFile));
    }
    // Pair.of evaluates its arguments left to right, so each method's name is read before its
    // entry, the same order in which writeMethod writes them.
    builder.setMethods(IntStream.range(0, i.readInt())
      .mapToObj(idx -> Pair.of(
        nameSerializer.readName(i),
        methodSerializer.readEntry(kryo, i)))
      .collect(StreamCollectors.toMap(Pair::getFirst, Pair::getSecond)));
    // The access data comes last, mirroring the final call in write.
    builder.testingAdvice = accessSerializer.readAccess(i);
    return builder.build();
  }

  private void writeMethod(Kryo kryo, Output o, MethodSignature name, MethodInfo2 method) {
    nameSerializer.writeName(o, name);
    methodSerializer.writeEntry(kryo, o, method);
  }

  @Override
  public final ClassInfo2 read(Kryo kryo, Input i, Class<? extends ClassInfo2> aClass) {
    return readEntry(kryo, i);
  }

  @Override
  public final void write(Kryo kryo, Output o, ClassInfo2 entry) {
    o.writeLong(entry.checksum);
    o.writeInt(entry.access);
    o.writeInt(entry.refcount);
    o.writeBoolean(entry.inAppClasspath);
    o.writeBoolean(entry.hasPackageConstructors);
    o.writeBoolean(entry.hasPublicConstructors);
    o.writeBoolean(entry.annotatedNoRepositoryBean);
    o.writeString(entry.outerClass);
    // Sizes go before the elements so that the reader knows how many strings to consume.
    o.writeInt(entry.innerClasses.size());
    entry.innerClasses.forEach(o::writeString);
    o.writeInt(entry.parents.size());
    entry.parents.forEach(o::writeString);
    primitiveMaps.writeMap(kryo, o, entry.dictionary);
    o.writeString(entry.sourceFile != null? entry.sourceFile.toString(): null);
    o.writeInt(entry.methods.size());
    entry.methods.forEach((name, method) -> writeMethod(kryo, o, name, method));
    accessSerializer.writeAccess(o, entry.testingAdvice);
  }
}
