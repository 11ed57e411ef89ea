/*
 * Loads the index shipped with the library once for the class and checks its entries and their
 * order. It also checks one factory record, and that IndexEntrySerializer reads a record back
 * exactly as it wrote it.
 */
package com.zalviren.index.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.advice.ClassInfo2;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PrecomputedIndexTest {
    private static final Map<String, ClassInfo2> ENTRIES = PrecomputedIndex.instanceSupplier.get().getEntries();

    @Test
    void shippedIndexLoadsTheLibraryRecords() {
        // List.copyOf over the key set also compares order, so the map must keep the order the
        // entries were written in.
        assertEquals(List.of("java.lang.Object", "java.lang.String", "java.lang.Integer", "java.util.ArrayList"),
            List.copyOf(ENTRIES.keySet()));
        // Integer.toString(int) is recorded as a factory for String.
        assertEquals(Optional.of("java.lang.String"), ENTRIES.get("java.lang.Integer")
            .methods.get(MethodSignature.of("toString", "(I)Ljava/lang/String;")).factoryFor);
    }

    @Test
    void recordReadsBackAsWritten() {
        final IndexEntrySerializer serializer = new IndexEntrySerializer();
        // A Kryo buffer that starts at 4096 bytes and has no upper size limit.
        final Output output = new Output(4096, -1);
        serializer.write(new Kryo(), output, ENTRIES.get("java.util.ArrayList"));
        final ClassInfo2 read = serializer.readEntry(new Kryo(), new Input(output.toBytes()));
        // The round trip passes only if ClassInfo2 equality covers everything the serializer
        // writes.
        assertEquals(ENTRIES.get("java.util.ArrayList"), read);
    }
}
