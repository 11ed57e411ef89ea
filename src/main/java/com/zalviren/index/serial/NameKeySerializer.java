/*
 * Writes a MethodSignature as two strings, its name and then its descriptor, and reads them back
 * in that order through MethodSignature.of.
 */
package com.zalviren.index.serial;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

public final class NameKeySerializer
  extends Serializer<MethodSignature> {
  public static void writeName(Output o, MethodSignature t) {
    o.writeString(t.name);
    o.writeString(t.descriptor);
  }

  public static MethodSignature readName(Input i) {
    // Arguments are evaluated left to right, so the first string read becomes the name, as
    // writeName wrote it.
    return MethodSignature.of(i.readString(), i.readString());
  }

  @Override
  public final MethodSignature read(Kryo kryo, Input i, Class<? extends MethodSignature> aClass) {
    return readName(i);
  }

  @Override
  public final void write(Kryo kryo, Output o, MethodSignature key) {
    writeName(o, key);
  }
}
