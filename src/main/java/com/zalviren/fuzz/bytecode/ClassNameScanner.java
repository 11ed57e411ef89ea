/*
 * Collects the name of every class the constant pool refers to, in pool order and without repeats,
 * turning internal names like java/util/List into java.util.List.
 */
package com.zalviren.fuzz.bytecode;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClassNameScanner {

    public static Set<String> collectClassNames(ClassReader reader) {
        // Constant pool indices start at 1.
        Set<String> classNames = new LinkedHashSet<>();
        for (int i = 1; i < reader.getItemCount(); i++) {
            final int classIndex;
            // The tag byte precedes each constant pool entry; 7 is CONSTANT_Class.
            if ((classIndex = reader.getItem(i)) != 0
                    && reader.readByte(classIndex - 1) == 7) {
                final int classNameIndex = reader.getItem(reader.readShort(classIndex));
                // 1 is CONSTANT_Utf8.
                assert reader.readByte(classNameIndex - 1) == 1
                        : "Unexpected constant pool entry";
                // A Utf8 entry's byte length is never less than its character count, so this
                // buffer is large enough.
                char[] buf = new char[reader.readShort(classNameIndex)];
                String thisName = reader.readUTF8(classIndex, buf);
                classNames.add(thisName.replace("/", "."));
            }
        }
        return classNames;
    }
}
