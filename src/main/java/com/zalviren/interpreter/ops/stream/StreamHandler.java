package com.zalviren.interpreter.ops.stream;

import com.zalviren.analysis.provenance.ProvenanceValue;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;
import java.util.Set;

/**
 * One modelled stream method. StreamInterpreter uses the first implementation whose matches
 * returns true, so overlapping matchers depend on list position. values carries the receiver
 * first.
 */
public interface StreamHandler {

  /**
   * Does the handler semantics of the provided call.
   *
   * @param method The call to be intercepted.
   * @return Should this handler be called.
   */
  boolean matches(MethodReference method);

  /**
   * Evaluate the result of the method call applied to a list of values.
   *
   * @param values The values to apply to the method.
   * @return The post evaluation values.
   */
  ProvenanceValue evaluate(List<? extends ProvenanceValue> values);

  /**
   * Evaluate the side effects of this call.
   *
   * @param values The values the symbolic function is called against.
   * @return The side effects.
   */
  Set<Visitable> effects(List<? extends ProvenanceValue> values);
}
