/*
 * Defines a visitor whose methods each receive the already split parts of one kind of expression
 * and return a value of the implementer's chosen type T. This lets one traversal produce different
 * results.
 */
package com.zalviren.expression.visitor;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.expr.Expression;
import com.zalviren.interpreter.ops.Negatable;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;

import java.util.List;

public interface Visitor<T> {
    /**
     * The raw ASM node is passed instead of a resolved method reference, so implementers read the
     * call-site name, descriptor and bootstrap details from it.
     */
    T visitInvokeDynamic(InvokeDynamicInsnNode node, List<? extends Expression> arguments);

    T visitMethodCall(MethodReference method, boolean isStatic, List<? extends Expression> arguments);

    T visitFieldAssignment(Expression target, FieldReference field, Expression value);

    T visitArrayAssignment(Expression target, Expression index, Expression value);

    T visitTypeCheck(Expression value, String typeName);

    T visitBinaryOperation(Expression left, Expression right, Negatable operator);
}
