package com.zalviren.constructor.trivial;

import com.zalviren.advice.MethodInfo2;
import com.zalviren.fuzz.bytecode.IncrementalUpdater;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.cover.commons.reflect.MethodId;
import com.zalviren.cover.commons.reflect.ReflectChecks;
import com.zalviren.cover.commons.streams.SetCollectors;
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
      MethodId calleeHandle, MethodInfo2 calleeMethod,
      Map<MethodId, MethodInfo2> callerInfo) {

    if (!calleeHandle.isResolved()) {
      return;
    }
    calleeMethod.locallyTrivialConstructor
        = calleeMethod.locallyTrivialConstructor
        && callerInfo.entrySet().stream().allMatch(
            callerHandleAndInfo -> callerHandleAndInfo.getValue().locallyTrivialConstructor
                || boxingHandles.contains(callerHandleAndInfo.getKey())
                || callerHandleAndInfo.getKey().isResolved()
                    && ReflectChecks.isTrusted(
                    callerHandleAndInfo.getKey().owner));
    if (calleeMethod.locallyTrivialConstructor
        && !calleeMethod.testability.getCategory().equals(
            TestabilityMessage.Category.NOT_CALLABLE)) {
      calleeMethod.testability = TestabilityReason.TrivialConstructor;
    }
  }

  /** Set of trivial boxing handles (known a priori) */
  private static Set<MethodId> boxingHandles =
      Stream.of(
              MethodId.forMethod(Boolean.class, "valueOf", new Class[] {boolean.class}),
              MethodId.forMethod(Double.class, "valueOf", new Class[] {double.class}),
              MethodId.forMethod(Float.class, "valueOf", new Class[] {float.class}),
              MethodId.forMethod(Long.class, "valueOf", new Class[] {long.class}),
              MethodId.forMethod(Integer.class, "valueOf", new Class[] {int.class}),
              MethodId.forMethod(Short.class, "valueOf", new Class[] {short.class}),
              MethodId.forMethod(Byte.class, "valueOf", new Class[] {byte.class}),
              MethodId.forMethod(Character.class, "valueOf", new Class[] {char.class}),
              MethodId.forMethod(Boolean.class, "booleanValue", new Class[0]),
              MethodId.forMethod(Double.class, "doubleValue", new Class[0]),
              MethodId.forMethod(Float.class, "floatValue", new Class[0]),
              MethodId.forMethod(Long.class, "longValue", new Class[0]),
              MethodId.forMethod(Integer.class, "intValue", new Class[0]),
              MethodId.forMethod(Short.class, "shortValue", new Class[0]),
              MethodId.forMethod(Byte.class, "byteValue", new Class[0]),
              MethodId.forMethod(Character.class, "charValue", new Class[0]))
          .collect(SetCollectors.toSet());
}
