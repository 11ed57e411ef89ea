/*
 * Node wrapping an ASM InvokeDynamicInsnNode together with the argument expressions for that call
 * site; both must be non-null, and accept passes them to visitInvokeDynamic.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.expr.Expression;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.List;
import java.util.Objects;

public final class InvokeDynamic implements Visitable {

    private InvokeDynamicInsnNode node;
    private List<? extends Expression> arguments;

    public InvokeDynamic(InvokeDynamicInsnNode node,
                         List<? extends Expression> arguments) {
        this.node = Objects.requireNonNull(node);
        // The list reference is stored as given, not copied, so later changes the caller makes to
        // it show through in equals, hashCode and toString.
        this.arguments = Objects.requireNonNull(arguments);
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof InvokeDynamic)) {
            return false;
        }

        InvokeDynamic other = (InvokeDynamic)o;
        if (this.node.equals(other.node) && this.arguments.equals(other.arguments)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.node, this.arguments);
    }

    @Override
    public final String toString() {
        // The instruction node is shown by its identity hash in hex, so a hash of 255 with
        // arguments a and b prints INVOKEDYNAMIC@ff with [a, b].
        return String.format("INVOKEDYNAMIC@%x with %s",
                System.identityHashCode(this.node), this.arguments);
    }

    @Override
    public final <T> T accept(Visitor<T> visitor) {
        return visitor.visitInvokeDynamic(node, arguments);
    }
}
