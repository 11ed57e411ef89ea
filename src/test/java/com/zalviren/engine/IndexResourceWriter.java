package com.zalviren.engine;

import com.zalviren.advice.ClassInfo2;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.index.serial.IndexEntrySerializer;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the precomputed index resource that {@code EncryptedIndexLoader} and
 * {@code PrecomputedIndex.load} read: AES/CBC/PKCS5 with the loader's key and IV (both
 * all zero bytes) over GZIP over a Kryo stream holding the index name, the entry count, then
 * each class name and its record as {@link IndexEntrySerializer} writes it. The records are
 * made by the library itself ({@link ReflectionOracle#lookupClass}) from the running JDK's classes.
 *
 * <p>Usage: {@code IndexResourceWriter OUTPUT_FILE CLASS_NAME...}
 */
public final class IndexResourceWriter {
    private IndexResourceWriter() {
    }

    public static void main(final String[] args) throws Exception {
        // The index being written cannot seed its own making: start from the loader's empty index.
        final Field emptyField = PrecomputedIndex.class.getDeclaredField("EMPTY");
        emptyField.setAccessible(true);
        final PrecomputedIndex empty = (PrecomputedIndex) emptyField.get(null);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"),
            new IvParameterSpec(new byte[cipher.getBlockSize()]));
        final Path file = Paths.get(args[0]);
        Files.createDirectories(file.getParent());
        try (ReflectionOracle oracle = new ReflectionOracle(Classpath.buildClasspath(),
                 method -> Tristate.UNKNOWN, empty, true);
             OutputStream raw = Files.newOutputStream(file);
             Output output = new Output(new GZIPOutputStream(new CipherOutputStream(raw, cipher)))) {
            // The index name records the feature release of the running JDK, for example jdk-17,
            // because the records are built from that JDK's classes.
            output.writeString("jdk-" + Runtime.version().feature());
            // The count leaves out the output-file argument. The reader uses it to know how many
            // name and record pairs follow.
            output.writeInt(args.length - 1);
            final IndexEntrySerializer serializer = new IndexEntrySerializer();
            for (int i = 1; i < args.length; i++) {
                final ClassInfo2 entry = oracle.lookupClass(args[i]);
                // Each name comes before its record, the order the reader expects.
                output.writeString(args[i]);
                serializer.write(new Kryo(), output, entry);
            }
        }
    }
}
