package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Field;

/**
 * Reads fields reflectively.
 */
public final class FieldAccess {
    private FieldAccess() {
    }

    /**
     * @param field a static field.
     * @return the current value of the field, read even if it is not accessible.
     * @throws IllegalAccessException if the field cannot be made accessible.
     */
    public static Object getStaticValue(final Field field) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(null);
    }
}
