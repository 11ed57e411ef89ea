package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodRef;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Rule {
  boolean matches(MethodRef handle);
  Expression extract(List<? extends Expression> arguments);
  void apply(CompositeConstraint entry,
             MethodRef handle,
             List<? extends Expression> arguments,
             Map<MethodRef, Set<String>> outParameters);

}
