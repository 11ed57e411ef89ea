package com.zalviren.index.serial;

import com.zalviren.cover.commons.reflect.MethodKey;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

public final class NameKeySerializer
  extends Serializer<MethodKey> {
  public static void writeName(Output o, MethodKey t) {
    o.writeString(t.name);
    o.writeString(t.descriptor);
  }

  public static MethodKey readName(Input i) {
    return MethodKey.of(i.readString(), i.readString());
  }

  @Override
  public final MethodKey read(Kryo kryo, Input i, Class<? extends MethodKey> aClass) {
    return readName(i);
  }

  @Override
  public final void write(Kryo kryo, Output o, MethodKey key) {
    writeName(o, key);
  }
}
