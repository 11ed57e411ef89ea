/*
 * Node for a method invocation that exposes the method reference, a static flag and the argument
 * expressions as public final fields. equals and hashCode cover all three, toString renders a
 * readable call, and accept passes the three to visitMethodCall.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.expr.Expression;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MethodCall implements Visitable {

    public final MethodReference method;
    public final boolean isStatic;
    public final List<? extends Expression> arguments;

    public MethodCall(MethodReference method, boolean isStatic, List<? extends Expression> arguments) {
        this.method = Objects.requireNonNull(method);
        this.isStatic = isStatic;
        // The list is wrapped in a read-only view rather than copied: callers cannot change it
        // through this field, but later changes to the original list still show, and a null list
        // makes unmodifiableList throw NullPointerException.
        this.arguments = Collections.unmodifiableList(arguments);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodCall)) {
            return false;
        }

        MethodCall other = (MethodCall)o;
        if (this.method.equals(other.method) &&
                this.isStatic == other.isStatic &&
                this.arguments.equals(other.arguments)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.method, this.isStatic, this.arguments);
    }

    @Override
    public String toString() {
        // A static call gets the prefix "static " and the class appears as getSimpleClassName
        // returns it; a static call named max with arguments a and b on class C prints static
        // C.max(a, b).
        if (arguments.isEmpty()) {
            return String.format("%s%s.%s()",
                    isStatic ? "static " : "",
                    method.getClassNameAsClassName().getSimpleClassName(),
                    method.methodName);
        }
        else {
            return String.format("%s%s.%s(%s)",
                    isStatic ? "static " : "",
                    method.getClassNameAsClassName().getSimpleClassName(),
                    method.methodName,
                    arguments.stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(", ")));
        }
    }

    @Override
    public final <T> T accept(Visitor<T> visitor) {
        return visitor.visitMethodCall(method, isStatic, arguments);
    }
}
