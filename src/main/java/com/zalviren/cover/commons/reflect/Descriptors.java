package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers on JVM method descriptors.
 */
public final class Descriptors {
    private Descriptors() {
    }

    /**
     * @param methodDescriptor a method descriptor, e.g. {@code (ILjava/lang/String;)La/b/C;}.
     * @return the field descriptor of the return type, e.g. {@code La/b/C;}.
     */
    public static String returnTypeOf(final String methodDescriptor) {
        return Type.getReturnType(methodDescriptor).getDescriptor();
    }

    /**
     * @param methodDescriptor a method descriptor, e.g. {@code (ILjava/lang/String;)V}.
     * @return the field descriptors of the parameter types, in order.
     */
    public static List<String> parameterTypesOf(final String methodDescriptor) {
        return Arrays.stream(Type.getArgumentTypes(methodDescriptor))
                .map(Type::getDescriptor)
                .collect(Collectors.toList());
    }
}
