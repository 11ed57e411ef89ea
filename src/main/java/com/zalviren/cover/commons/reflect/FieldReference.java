package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;

/**
 * A field of a given class: the owning class and the field name.
 */
public final class FieldReference {
    private final ClassName owner;
    private final String fieldName;

    /**
     * @param owner the class declaring or inheriting the field.
     * @param fieldName the field name.
     */
    public FieldReference(final ClassName owner, final String fieldName) {
        this.owner = Objects.requireNonNull(owner);
        this.fieldName = Objects.requireNonNull(fieldName);
    }

    /**
     * @return the binary, dotted name of the owning class.
     */
    public String getClassName() {
        return owner.getQualifiedClassName();
    }

    /**
     * @return the owning class name without package and enclosing classes.
     */
    public String getSimpleClassName() {
        return owner.getSimpleClassName();
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Finds the reflected field, looking at the owning class, then its interfaces and superclasses.
     *
     * @param loader the class loader to load the owner with.
     * @return the field.
     * @throws ResolutionException if the class or the field cannot be found.
     */
    public Field resolve(final ClassLoader loader) {
        final Deque<Class<?>> pending = new ArrayDeque<>();
        try {
            pending.add(Class.forName(getClassName(), false, loader));
        } catch (ClassNotFoundException e) {
            throw new ResolutionException("Cannot load class " + getClassName(), e);
        }
        while (!pending.isEmpty()) {
            final Class<?> type = pending.poll();
            for (final Field candidate : type.getDeclaredFields()) {
                if (candidate.getName().equals(fieldName)) {
                    return candidate;
                }
            }
            pending.addAll(Arrays.asList(type.getInterfaces()));
            if (type.getSuperclass() != null) {
                pending.add(type.getSuperclass());
            }
        }
        throw new ResolutionException("Cannot find field " + this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldReference)) {
            return false;
        }
        final FieldReference that = (FieldReference) o;
        return owner.equals(that.owner) && fieldName.equals(that.fieldName);
    }

    @Override
    public int hashCode() {
        return 31 * owner.hashCode() + fieldName.hashCode();
    }

    /**
     * @return {@code owner.field}, e.g. {@code a.b.C.NAME}.
     */
    @Override
    public String toString() {
        return getClassName() + "." + fieldName;
    }
}
