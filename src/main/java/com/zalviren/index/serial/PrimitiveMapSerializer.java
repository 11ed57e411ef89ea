/*
 * Converts a ConstantDictionary to and from a Kryo stream as eight count-prefixed lists in a fixed
 * order: byte, short, int, long, float, double, char, then String. writeMap looks up each list by
 * Java class through valuesOf. readMap fills an EnumMap keyed by ValueType in the same order, so
 * the two methods must change together. The Kryo read and write overrides only delegate to them.
 */
package com.zalviren.index.serial;

import com.zalviren.engine.ConstantDictionary;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PrimitiveMapSerializer extends Serializer<ConstantDictionary> {
  public PrimitiveMapSerializer() {
    // The assertion runs only when assertions are enabled. It ties the fixed eight-list layout to
    // the number of ValueType constants, so adding a type without extending both methods fails
    // when this serializer is constructed.
    assert ConstantDictionary.ValueType.values().length == 8
      : "Set of supported types has changed";
  }

  private static <T>
  void writeList(Output output, ConstantDictionary t, Class<T> c, Consumer<T> writer) {
    List<T> values;
    // When valuesOf returns null, a count of 0 is written. The reader then builds an empty list,
    // so a missing list and an empty list read back the same way.
    if ((values = t.valuesOf(c)) == null) {
      output.writeInt(0);
    } else {
      output.writeInt(values.size());
      values.forEach(writer);
    }
  }

  public final void writeMap(Kryo kryo, Output output, ConstantDictionary t) {
    writeList(output, t, byte.class, output::writeByte);
    writeList(output, t, short.class, x -> output.writeShort(x));
    writeList(output, t, int.class, output::writeInt);
    writeList(output, t, long.class, output::writeLong);
    writeList(output, t, float.class, output::writeFloat);
    writeList(output, t, double.class, output::writeDouble);
    writeList(output, t, char.class, output::writeChar);
    // Strings come last here, and readMap reads STRING last as well.
    writeList(output, t, String.class, output::writeString);
  }

  public static ConstantDictionary
    readMap(Input input) {
      EnumMap<ConstantDictionary.ValueType, List<? extends Comparable>> result =
        new EnumMap<>(ConstantDictionary.ValueType.class);
      // The count passed to IntStream.range is read before any element is mapped, and the
      // sequential stream reads the elements in order. For example, bytes [3, 7] are written as
      // int 2, byte 3, byte 7, and range(0, 2) rebuilds [3, 7].
      result.put(ConstantDictionary.ValueType.BYTE,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readByte())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.SHORT,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readShort())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.INT,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readInt())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.LONG,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readLong())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.FLOAT,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readFloat())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.DOUBLE,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readDouble())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.CHAR,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readChar())
          .collect(Collectors.toList()));
      result.put(ConstantDictionary.ValueType.STRING,
        IntStream.range(0, input.readInt())
          .mapToObj(i -> input.readString())
          .collect(Collectors.toList()));
    // Every ValueType gets a list, including empty ones, so a dictionary read back always has all
    // eight keys.
    return new ConstantDictionary(result);
  }

  @Override
  public ConstantDictionary read(Kryo kryo, Input i, Class<? extends ConstantDictionary> aClass) {
    return readMap(i);
  }

  @Override
  public void write(Kryo kryo, Output o, ConstantDictionary constantDictionary) {
    writeMap(kryo, o, constantDictionary);
  }
}
