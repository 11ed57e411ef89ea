/*
 * Contract for a method-call rule: matches selects calls by their handle, extract picks the
 * argument expression the rule concerns, and apply adds constraints to the given composite.
 */
package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Rule {
  boolean matches(MethodReference handle);
  Expression extract(List<? extends Expression> arguments);
  void apply(CompositeConstraint entry,
             MethodReference handle,
             List<? extends Expression> arguments,
             Map<MethodReference, Set<String>> outParameters);

}
