/*
 * Recognizes contains(Object) and remove(Object) calls on Collection subtypes and, when the probed
 * element is a literal, records it as a constant in a newly appended collection-element
 * constraint. The receiver is argument 0, which extract returns, and the probed value is argument
 * 1, which apply reads.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.expr.ValueExpression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionContainsRule implements Rule {

  private final ClassLoader loader;

  public CollectionContainsRule(final ClassLoader loader) {
    this.loader = loader;
  }

  @Override
  public final boolean matches(final MethodReference handle) {
    // isAssignable returns false when the class cannot be loaded or the name is null, so such
    // receivers never match.
    if (!Matcher2.isAssignable(loader, Collection.class, handle.className)) {
      return false;
    }
    // The descriptor pins the boolean-returning Object overloads, so List.remove(int), which
    // returns Object, does not match.
    if (!handle.getQualifiedSignature().endsWith(".contains:(Ljava/lang/Object;)Z")
        && !handle.getQualifiedSignature().endsWith(".remove:(Ljava/lang/Object;)Z")) {
      return false;
    }
    return true;
  }

  @Override
  public final Expression extract(final List<? extends Expression> arguments) {
    return arguments.get(0);
  }

  @Override
  public final void apply(final CompositeConstraint constraint,
                          final MethodReference handle,
                          final List<? extends Expression> arguments,
                          final Map<MethodReference, Set<String>> out) {
    Expression contained = arguments.get(1);
    // A computed argument adds nothing.
    if (contained instanceof ValueExpression) {
      constraint.forCollection().appendNew().addConstant(((ValueExpression) contained).value);
    }
  }

}
