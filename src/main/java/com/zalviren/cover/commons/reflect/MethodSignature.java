package com.zalviren.cover.commons.reflect;

import java.util.Objects;

/**
 * A method name with its JVM descriptor, without the owning class. It identifies a method
 * within one class, so that the methods of a class and of its parents can be merged by key.
 */
public final class MethodSignature {
    public static final MethodSignature TO_STRING = of("toString", "()Ljava/lang/String;");
    public static final MethodSignature HASH_CODE = of("hashCode", "()I");
    public static final MethodSignature EQUALS = of("equals", "(Ljava/lang/Object;)Z");

    public final String name;
    public final String descriptor;

    private MethodSignature(final String name, final String descriptor) {
        this.name = Objects.requireNonNull(name);
        this.descriptor = Objects.requireNonNull(descriptor);
    }

    /**
     * @param name the method name.
     * @param descriptor the JVM method descriptor, e.g. {@code (I)V}.
     * @return the signature.
     */
    public static MethodSignature of(final String name, final String descriptor) {
        return new MethodSignature(name, descriptor);
    }

    /**
     * @return true for an instance initializer ({@code <init>}).
     */
    public boolean isConstructor() {
        return "<init>".equals(name);
    }

    /**
     * @return true for a class initializer ({@code <clinit>}).
     */
    public boolean isStaticInitializer() {
        return "<clinit>".equals(name);
    }

    /**
     * @param className the owning class, in dotted or internal form.
     * @return this method as a member of the given class.
     */
    public MethodReference inClass(final String className) {
        return MethodReference.of(className, name, descriptor);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodSignature)) {
            return false;
        }
        final MethodSignature that = (MethodSignature) o;
        return name.equals(that.name) && descriptor.equals(that.descriptor);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + descriptor.hashCode();
    }

    @Override
    public String toString() {
        return name + descriptor;
    }
}
