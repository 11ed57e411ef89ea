/*
 * Encodes a method's index entry as a fixed run of fields: modifiers, four flags, a testability
 * reason, four optional target names, the called-method references and the access data. writeEntry
 * and readEntry must follow the same field order. The Kryo read and write hooks just delegate to
 * them, and called methods are written as string triples by StringTripleSerializer.
 */
package com.zalviren.index.serial;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.util.Optional;
import java.util.stream.IntStream;

public final class MethodEntrySerializer extends Serializer<MethodInfo2> {
  private final StringTripleSerializer signatureSerializer = new StringTripleSerializer();
  private final AccessMapsSerializer accessSerializer = new AccessMapsSerializer();

  public final void writeEntry(Kryo kryo, Output o, MethodInfo2 methodInfo2) {
    o.writeInt(methodInfo2.modifiers);
    o.writeBoolean(methodInfo2.observer);
    o.writeBoolean(methodInfo2.locallyTrivialConstructor);
    o.writeBoolean(methodInfo2.isMutator);
    o.writeBoolean(methodInfo2.isRecordComponentAccessor);
    // The testability reason is stored by its enum ordinal, so reordering or inserting
    // TestabilityReason constants changes how existing data decodes.
    o.writeInt(methodInfo2.testability.ordinal());
    // An empty Optional is written as a null string, and readEntry turns that null back into
    // Optional.empty through ofNullable.
    o.writeString(methodInfo2.getterFor.orElse(null));
    o.writeString(methodInfo2.setterFor.orElse(null));
    o.writeString(methodInfo2.adderFor.orElse(null));
    o.writeString(methodInfo2.factoryFor.orElse(null));
    o.writeInt(methodInfo2.calledMethods.size());
    methodInfo2.calledMethods.forEach(c -> writeSignature(kryo, o, c));
    accessSerializer.writeAccess(o, methodInfo2.testingAdvice);
  }

  public final MethodInfo2 readEntry(Kryo kryo, Input i) {
    MethodInfo2.MethodInfoBuilder builder = new MethodInfo2.MethodInfoBuilder();
    builder.setModifiers(i.readInt());
    builder.setObserver(i.readBoolean());
    builder.setLocallyTrivialConstructor(i.readBoolean());
    builder.setMutator(i.readBoolean());
    builder.setRecordComponentAccessor(i.readBoolean());
    // The stored ordinal indexes values() directly, so a number outside its range throws
    // ArrayIndexOutOfBoundsException.
    builder.setTestability(
      TestabilityReason.values()[i.readInt()]);
    builder.setGetterFor(Optional.ofNullable(i.readString()));
    builder.setSetterFor(Optional.ofNullable(i.readString()));
    builder.setAdderFor(Optional.ofNullable(i.readString()));
    builder.setFactoryFor(Optional.ofNullable(i.readString()));
    // The reference count is read first, then that many triples one after another, and the results
    // are gathered into a set.
    builder.setCalledMethods(IntStream.range(0, i.readInt())
      .mapToObj(idx -> readSignature(kryo, i, idx))
      .collect(StreamCollectors.toSet()));
    builder.setTestingAdvice(accessSerializer.readAccess(i));
    return builder.build();
  }

  @Override
  public final MethodInfo2 read(Kryo kryo, Input i, Class<? extends MethodInfo2> aClass) {
    return readEntry(kryo, i);
  }

  @Override
  public final void write(Kryo kryo, Output o, MethodInfo2 t) {
    writeEntry(kryo, o, t);
  }

  /**
   * Reads one reference as three consecutive strings through the shared triple format.
   */
  private MethodReference
  readSignature(Kryo kryo, Input i, int idx) {
    return signatureSerializer.readTriple(i);
  }

  private void
  writeSignature(Kryo kryo, Output o, MethodReference triple) {
    signatureSerializer.writeTriple(o, triple);
  }
}
