package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A method of a given class: the owning class, the method name and the JVM method descriptor.
 * The owner is always kept as a binary, dotted class name (as returned by {@link Class#getName()}).
 */
public final class MethodReference implements Comparable<MethodReference> {
    private static final String CONSTRUCTOR_NAME = "<init>";
    private static final Comparator<MethodReference> ORDER =
            Comparator.<MethodReference, String>comparing(m -> m.className)
                    .thenComparing(m -> m.methodName)
                    .thenComparing(m -> m.descriptor);

    /** How {@link #format(Format)} writes the class and parameter type names. */
    public enum Format {
        /** Simple names, e.g. {@code Owner.method(int, String)}. */
        UNQUALIFIED,
        /** Qualified names, e.g. {@code a.b.Owner.method(int, java.lang.String)}. */
        FULLY_QUALIFIED
    }

    public final String className;
    public final String methodName;
    public final String descriptor;

    private MethodReference(final String className, final String methodName, final String descriptor) {
        this.className = Objects.requireNonNull(className);
        this.methodName = Objects.requireNonNull(methodName);
        this.descriptor = Objects.requireNonNull(descriptor);
    }

    /**
     * @param className the owning class, in dotted or internal form.
     * @param methodName the method name.
     * @param descriptor the JVM method descriptor, e.g. {@code (I)V}.
     * @return the method reference.
     */
    public static MethodReference of(final String className, final String methodName, final String descriptor) {
        return new MethodReference(ClassNames.toJavaName(className), methodName, descriptor);
    }

    /**
     * Reads the form written by {@link #getQualifiedSignature()}, e.g.
     * {@code java.util.Objects.requireNonNull:(Ljava/lang/Object;)Ljava/lang/Object;}.
     *
     * @param qualifiedSignature the qualified signature.
     * @return the method reference.
     */
    public static MethodReference parse(final String qualifiedSignature) {
        final int colon = qualifiedSignature.indexOf(':');
        final int dot = qualifiedSignature.lastIndexOf('.', colon);
        return of(qualifiedSignature.substring(0, dot),
                qualifiedSignature.substring(dot + 1, colon),
                qualifiedSignature.substring(colon + 1));
    }

    /**
     * @param executable a reflected method or constructor.
     * @return the reference to it; constructors are named {@code <init>}.
     */
    public static MethodReference forExecutable(final Executable executable) {
        if (executable instanceof Constructor) {
            return of(executable.getDeclaringClass().getName(), CONSTRUCTOR_NAME,
                    Type.getConstructorDescriptor((Constructor<?>) executable));
        }
        return of(executable.getDeclaringClass().getName(), executable.getName(),
                Type.getMethodDescriptor((Method) executable));
    }

    /**
     * @param owner the class declaring the method.
     * @param name the method name.
     * @param parameterTypes the parameter types of the method.
     * @return the reference to the declared method, with its return type.
     * @throws ResolutionException if the class declares no such method.
     */
    public static MethodReference forMethod(final Class<?> owner, final String name, final Class<?>[] parameterTypes) {
        try {
            return forExecutable(owner.getDeclaredMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            throw new ResolutionException("No method " + name + " in " + owner.getName(), e);
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /**
     * @return the name and descriptor of this method, without the owner.
     */
    public MethodSignature signature() {
        return MethodSignature.of(methodName, descriptor);
    }

    /**
     * @return {@code owner.name:descriptor}, e.g. {@code java.util.Iterator.next:()Ljava/lang/Object;}.
     */
    public String getQualifiedSignature() {
        return className + "." + methodName + ":" + descriptor;
    }

    /**
     * @return the owning class as a {@link ClassName}.
     */
    public ClassName getClassNameAsClassName() {
        return ClassName.of(className);
    }

    /**
     * @return the package of the owning class, or the empty string for the default package.
     */
    public String getPackage() {
        return ClassNames.packageOf(className);
    }

    /**
     * @return false if the owner is an array type (for example {@code clone()} on an array), which
     *     declares no methods of its own; true if the owner is a class or interface.
     */
    public boolean isResolved() {
        return !className.startsWith("[");
    }

    /**
     * @param format whether to qualify the class and parameter type names.
     * @return a readable form, e.g. {@code Owner.method(int, String)}.
     */
    public String format(final Format format) {
        final boolean qualified = format == Format.FULLY_QUALIFIED;
        final String parameters = Arrays.stream(Type.getArgumentTypes(descriptor))
                .map(type -> typeName(type.getClassName(), qualified))
                .collect(Collectors.joining(", "));
        return typeName(className, qualified) + "." + methodName + "(" + parameters + ")";
    }

    private static String typeName(final String name, final boolean qualified) {
        return qualified ? name : ClassName.of(name).getSimpleClassName();
    }

    /**
     * Loads the owning class, without initializing it.
     *
     * @param loader the class loader to load with.
     * @return the owning class.
     * @throws ResolutionException if the class cannot be found.
     */
    public Class<?> getClass(final ClassLoader loader) {
        try {
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            throw new ResolutionException("Cannot load class " + className, e);
        }
    }

    /**
     * Finds the reflected method or constructor as the JVM resolves it: in the owning class and
     * its superclasses first, then in their interfaces.
     *
     * @param loader the class loader to load with.
     * @return the method, or the constructor for {@code <init>}.
     * @throws ResolutionException if the class or the method cannot be found.
     */
    public Executable resolve(final ClassLoader loader) {
        final Class<?> owner = getClass(loader);
        final Executable found = CONSTRUCTOR_NAME.equals(methodName)
                ? findDeclared(owner.getDeclaredConstructors())
                : findMethod(owner);
        if (found == null) {
            throw new ResolutionException("Cannot find method " + getQualifiedSignature());
        }
        return found;
    }

    /** Searches the class and its superclasses, then their interfaces. */
    @Nullable
    private Executable findMethod(final Class<?> owner) {
        final Deque<Class<?>> interfaces = new ArrayDeque<>();
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            final Executable found = findDeclared(type.getDeclaredMethods());
            if (found != null) {
                return found;
            }
            interfaces.addAll(Arrays.asList(type.getInterfaces()));
        }
        while (!interfaces.isEmpty()) {
            final Class<?> type = interfaces.poll();
            final Executable found = findDeclared(type.getDeclaredMethods());
            if (found != null) {
                return found;
            }
            interfaces.addAll(Arrays.asList(type.getInterfaces()));
        }
        return null;
    }

    /** Returns the candidate with this name and descriptor, or null if there is none. */
    @Nullable
    private Executable findDeclared(final Executable[] candidates) {
        for (final Executable candidate : candidates) {
            final MethodReference declared = forExecutable(candidate);
            if (declared.methodName.equals(methodName) && declared.descriptor.equals(descriptor)) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public int compareTo(final MethodReference other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodReference)) {
            return false;
        }
        final MethodReference that = (MethodReference) o;
        return className.equals(that.className)
                && methodName.equals(that.methodName)
                && descriptor.equals(that.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, descriptor);
    }

    /**
     * @return the qualified signature, which {@link #parse(String)} reads back.
     */
    @Override
    public String toString() {
        return getQualifiedSignature();
    }
}
