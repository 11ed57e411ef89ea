package com.zalviren.testability;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.fuzz.bytecode.IncrementalUpdater;

import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Listener that is called when a method changes. A method currently classified as
 * should be tested or not valuable to test is reclassified as a private method
 * unless the wrapped predicate holds for it.
 */
public final class PrivateMethodReclassifier implements IncrementalUpdater.Listener {
  private BiPredicate<MethodReference, MethodInfo2> predicate;

  /**
   * Creates the reclassifier
   * @param predicate the predicate that, when it holds for a method, keeps the
   *                  method's current classification
   */
  public PrivateMethodReclassifier(
      final BiPredicate<MethodReference, MethodInfo2> predicate) {
    this.predicate = predicate;
  }

  @Override
  public final void onChanged(
      final MethodReference method,
      final MethodInfo2 methodInfo,
      final Map<MethodReference, MethodInfo2> changed) {

    final TestabilityMessage.Category category = methodInfo.testability.getCategory();
    if (!category.equals(TestabilityMessage.Category.SHOULD_BE_TESTED)
        && !category.equals(TestabilityMessage.Category.NOT_VALUABLE_TO_TEST)) {
      // proper status already
      return;
    }

    if (predicate.test(method, methodInfo)) {
      // predicate holds, so keep the current classification
      return;
    }

    // predicate did not hold, so mark as private method
    methodInfo.testability = TestabilityReason.PrivateMethod;
  }
}
