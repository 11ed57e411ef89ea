package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.Type;

/**
 * The name of one class, compared by value. The name is kept in its binary, dotted form
 * (as returned by {@link Class#getName()}).
 */
public final class ClassName {
    private final String name;

    private ClassName(final String name) {
        this.name = name;
    }

    /**
     * @param name a class name in dotted or internal form; its {@link #toString()} form is accepted too.
     * @return the class name.
     */
    public static ClassName of(final String name) {
        return new ClassName(ClassNames.toJavaName(name));
    }

    /**
     * @param descriptor a field descriptor, e.g. {@code Ljava/lang/String;}.
     * @return the name of the described type; primitive and array types give names no class has.
     */
    public static ClassName fromDescriptor(final String descriptor) {
        return new ClassName(Type.getType(descriptor).getClassName());
    }

    /**
     * @return the binary, dotted name, e.g. {@code a.b.Outer$Inner}.
     */
    public String getQualifiedClassName() {
        return name;
    }

    /**
     * @return the internal, slash-separated name, e.g. {@code a/b/Outer$Inner}.
     */
    public String getRawName() {
        return ClassNames.toInternalName(name);
    }

    /**
     * @return the name without package and enclosing classes, e.g. {@code Inner}.
     */
    public String getSimpleClassName() {
        final String withoutPackage = name.substring(name.lastIndexOf('.') + 1);
        return withoutPackage.substring(withoutPackage.lastIndexOf('$') + 1);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof ClassName && name.equals(((ClassName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * @return the binary, dotted name; {@link #of(String)} reads it back.
     */
    @Override
    public String toString() {
        return name;
    }
}
