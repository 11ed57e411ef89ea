/*
 * Propagates the trivial-constructor flag from callees to a caller, as an IncrementalUpdater
 * listener. For a resolved caller, the flag survives only if every callee is flagged itself, is a
 * wrapper boxing or unboxing method, or is resolved and in a class that ReflectChecks.isTrusted
 * accepts. A surviving flag then sets the caller's testability reason to TrivialConstructor unless
 * its category is NOT_CALLABLE.
 */
package com.zalviren.constructor.trivial;

import com.zalviren.advice.MethodInfo2;
import com.zalviren.fuzz.bytecode.IncrementalUpdater;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ReflectChecks;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Listener for trivial state updater, listening for state changes and updating trivial flag
 */
public final class TrivialCallPropagator implements IncrementalUpdater.Listener {

  @Override
  public final void onChanged(
      MethodReference callerHandle, MethodInfo2 callerMethod,
      Map<MethodReference, MethodInfo2> calleeInfo) {

    // Unresolved callers keep both their flag and their testability.
    if (!callerHandle.isResolved()) {
      return;
    }
    // The flag only goes from true to false here. allMatch over an empty callee map is true, so a
    // caller with no callees keeps its flag. boxingHandles holds the eight wrapper valueOf
    // factories and the eight primitive-value accessors.
    callerMethod.locallyTrivialConstructor
        = callerMethod.locallyTrivialConstructor
        && calleeInfo.entrySet().stream().allMatch(
            calleeHandleAndInfo -> calleeHandleAndInfo.getValue().locallyTrivialConstructor
                || boxingHandles.contains(calleeHandleAndInfo.getKey())
                || calleeHandleAndInfo.getKey().isResolved()
                    && ReflectChecks.isTrusted(
                    calleeHandleAndInfo.getKey().className));
    // Testability is overwritten only when the flag held, and a NOT_CALLABLE reason is left in
    // place.
    if (callerMethod.locallyTrivialConstructor
        && !callerMethod.testability.getCategory().equals(
            TestabilityMessage.Category.NOT_CALLABLE)) {
      callerMethod.testability = TestabilityReason.TrivialConstructor;
    }
  }

  /** Set of trivial boxing handles (known a priori) */
  private static Set<MethodReference> boxingHandles =
      Stream.of(
              MethodReference.forMethod(Boolean.class, "valueOf", new Class[] {boolean.class}),
              MethodReference.forMethod(Double.class, "valueOf", new Class[] {double.class}),
              MethodReference.forMethod(Float.class, "valueOf", new Class[] {float.class}),
              MethodReference.forMethod(Long.class, "valueOf", new Class[] {long.class}),
              MethodReference.forMethod(Integer.class, "valueOf", new Class[] {int.class}),
              MethodReference.forMethod(Short.class, "valueOf", new Class[] {short.class}),
              MethodReference.forMethod(Byte.class, "valueOf", new Class[] {byte.class}),
              MethodReference.forMethod(Character.class, "valueOf", new Class[] {char.class}),
              MethodReference.forMethod(Boolean.class, "booleanValue", new Class[0]),
              MethodReference.forMethod(Double.class, "doubleValue", new Class[0]),
              MethodReference.forMethod(Float.class, "floatValue", new Class[0]),
              MethodReference.forMethod(Long.class, "longValue", new Class[0]),
              MethodReference.forMethod(Integer.class, "intValue", new Class[0]),
              MethodReference.forMethod(Short.class, "shortValue", new Class[0]),
              MethodReference.forMethod(Byte.class, "byteValue", new Class[0]),
              MethodReference.forMethod(Character.class, "charValue", new Class[0]))
          .collect(StreamCollectors.toSet());
}
