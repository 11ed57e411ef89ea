/*
 * Serializes the three mocking maps of a TestingAdviceInformation (instance mocks, static mocks
 * and construction mocks) to a Kryo stream and rebuilds the object through its Builder. The stream
 * carries no map names or tags, so writeAccess and readAccess must visit the maps in the same
 * order. The Kryo read and write overrides only delegate to these static methods.
 */
package com.zalviren.index.serial;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.advice.MockingLevel;
import com.zalviren.advice.TestingAdviceInformation;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public final class AccessMapsSerializer extends Serializer<TestingAdviceInformation> {
  private final StringTripleSerializer tripleSerializer = new StringTripleSerializer();

  public static void
  writeAccess(Output o, TestingAdviceInformation value) {
    // The order here (mocks, statics, constructions) must match the order of the builder calls in
    // readAccess.
    writeMapEntries(o, value.mocks);
    writeMapEntries(o, value.mockStatics);
    writeMapEntries(o, value.mockConstructions);
  }

  // Each map is stored as its size followed by (type name, level ordinal) pairs.
  private static void writeMapEntries(
    Output o, Map<ClassName, MockingLevel> mocks) {
    Set<Map.Entry<ClassName, MockingLevel>> entrySet = mocks.entrySet();
    o.writeInt(entrySet.size());
    for (Map.Entry<ClassName, MockingLevel> entry : entrySet) {
      o.writeString(entry.getKey().toString());
      // The level is stored by ordinal, so reordering the MockingLevel constants changes the
      // meaning of data that is already written.
      o.writeInt(entry.getValue().ordinal());
    }
  }

  public static TestingAdviceInformation
  readAccess(Input i) {
    TestingAdviceInformation.Builder builder =
      new TestingAdviceInformation.Builder();
    readMapEntries(i, builder::addMock);
    readMapEntries(i, builder::addMockStatic);
    readMapEntries(i, builder::addMockConstruction);
    return builder.build();
  }

  private static void readMapEntries(Input i, BiConsumer<ClassName, MockingLevel> consumer) {
    int entryCount = i.readInt();
    for (int j = 0; j < entryCount; j++) {
      // Java evaluates arguments left to right, so the name string is read before the ordinal,
      // matching writeMapEntries. An ordinal outside MockingLevel.values() throws
      // ArrayIndexOutOfBoundsException.
      consumer.accept(
        ClassName.of(i.readString()),
        MockingLevel.values()[i.readInt()]);
    }
  }

  @Override
  public final TestingAdviceInformation read(Kryo kryo, Input i, Class<? extends TestingAdviceInformation> aClass) {
    return readAccess(i);
  }

  @Override
  public final void write(Kryo kryo, Output o, TestingAdviceInformation b) {
    writeAccess(o, b);
  }
}
