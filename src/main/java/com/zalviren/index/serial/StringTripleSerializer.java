/*
 * Writes a method reference as three consecutive strings (class name, method name and descriptor)
 * and reads them back in that order. The static methods let other serializers use the format
 * without going through Kryo's hooks.
 */
package com.zalviren.index.serial;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

public final class StringTripleSerializer extends Serializer<MethodReference> {
  public static void writeTriple(Output o, MethodReference t) {
    o.writeString(t.className);
    o.writeString(t.methodName);
    o.writeString(t.descriptor);
  }

  public static MethodReference readTriple(Input i) {
    // Java evaluates arguments left to right, so the three reads match the order of the writes in
    // writeTriple.
    return MethodReference.of(i.readString(), i.readString(), i.readString());
  }

  @Override
  public final MethodReference read(Kryo kryo, Input i, Class<? extends MethodReference> aClass) {
    return readTriple(i);
  }

  @Override
  public final void write(Kryo kryo, Output o, MethodReference reference) {
    writeTriple(o, reference);
  }
}
