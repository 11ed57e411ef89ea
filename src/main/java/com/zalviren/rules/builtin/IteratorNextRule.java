/*
 * Matches Iterator.next() and traces the iterator back to the Iterable whose iterator() call
 * produced it. extract returns that Iterable receiver, or null when the iterator came from
 * anything else. rewrite then constrains the value that next() returns as entry 0 of the
 * collection constraint.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.MethodCallExpression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;

public final class IteratorNextRule implements Matcher2 {

  private final ClassLoader loader;

  private static String iteratorNextSignature
      = "java.util.Iterator.next:()Ljava/lang/Object;";
  private static String iteratorSuffix
      = ".iterator:()Ljava/util/Iterator;";

  public IteratorNextRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    // Exact equality means a next() recorded against any declaring type other than
    // java.util.Iterator does not match.
    return handle.getQualifiedSignature().equals(iteratorNextSignature);
  }

  @Override
  public final Expression extract(final List<? extends Expression> arguments) {
    Expression expression = arguments.get(0);
    // Argument 0 is the iterator, and it can only be traced when it is the direct result of a call
    // whose signature ends in iterator() returning Iterator.
    if (expression instanceof MethodCallExpression) {
      MethodCallExpression call = (MethodCallExpression) expression;
      MethodReference iteratorCall = call.handle;
      if (Matcher2.isAssignable(loader, Iterable.class, iteratorCall.className)
          && iteratorCall.getQualifiedSignature().endsWith(iteratorSuffix)) {
        return call.arguments.get(0);
      }
    }
    return null;
  }

  @Override
  public final CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                                           MethodReference handle,
                                           List<? extends Expression> arguments) {
    return newlyCreated.forCollection().constraintAt(0);
  }

}
