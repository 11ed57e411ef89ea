package com.zalviren.testability;

import com.zalviren.cover.message.testability.AbstractOrInterfaceMethodMessage;
import com.zalviren.cover.message.testability.AnonInnerClassMessage;
import com.zalviren.cover.message.testability.DeadPrivateMethodMessage;
import com.zalviren.cover.message.testability.EmptyMethodMessage;
import com.zalviren.cover.message.testability.ExcludedMethodMessage;
import com.zalviren.cover.message.testability.FrameworkConfigCallbackMessage;
import com.zalviren.cover.message.testability.MainMethodMessage;
import com.zalviren.cover.message.testability.MutMustBeMockedMessage;
import com.zalviren.cover.message.testability.NonAbstractMethodInAbstractClassMessage;
import com.zalviren.cover.message.testability.OtherTrivialMethodMessage;
import com.zalviren.cover.message.testability.PrivateMethodMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.SyntheticMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.message.testability.TrivialGetterMessage;
import com.zalviren.cover.message.testability.TrivialSetterMessage;
import com.zalviren.cover.message.testability.UnknownMessage;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Enum that records the Reason a Method was or was not considered suitable for testing.
 *
 * <p>This wraps an implementation of a {@link com.zalviren.cover.message.testability.TestabilityMessage}
 * as the payload for each individual enum value.
 */
public enum TestabilityReason {
  PrivateMethod(PrivateMethodMessage.class),
  DeadPrivateMethod(DeadPrivateMethodMessage.class),
  AnonInnerClass(AnonInnerClassMessage.class),
  NonAbstractMethodInAbstractClass(NonAbstractMethodInAbstractClassMessage.class),
  TrivialConstructor(TrivialConstructorMessage.class),
  TrivialGetter(TrivialGetterMessage.class),
  TrivialSetter(TrivialSetterMessage.class),
  OtherTrivialMethod(OtherTrivialMethodMessage.class),
  FrameworkConfigCallback(FrameworkConfigCallbackMessage.class),
  MainMethod(MainMethodMessage.class),
  AbstractOrInterfaceMethod(AbstractOrInterfaceMethodMessage.class),
  EmptyMethod(EmptyMethodMessage.class),
  ShouldBeTested(ShouldBeTestedMessage.class),
  MustBeMocked(MutMustBeMockedMessage.class),
  SyntheticMethod(SyntheticMethodMessage.class),
  Unknown(UnknownMessage.class),
  Excluded(ExcludedMethodMessage.class);

  private static final Logger logger = LoggerFactory.getLogger(TestabilityReason.class);
  private final Class<? extends TestabilityMessage> implementation;

  /**
   * Constructor for an enum value.
   * @param implementation The class providing the implementation for an enum value.
   */
  private TestabilityReason(final Class<? extends TestabilityMessage> implementation) {
    this.implementation = implementation;
  }

  private TestabilityMessage getInstance()
      throws IllegalAccessException,
          InstantiationException,
          NoSuchMethodException,
          InvocationTargetException {
    return implementation.getDeclaredConstructor().newInstance();
  }

  /**
   * Returns the high level {@link TestabilityMessage.Category} for the reason
   */
  public final TestabilityMessage.Category getCategory() {
    return getTestabilityException().category();
  }

  /**
   * Returns the specific {@link TestabilityMessage} for this reason, or a
   * {@link ShouldBeTestedMessage} when the message cannot be instantiated.
   */
  public final TestabilityMessage getTestabilityException() {
    try {
      return getInstance();
    } catch (InstantiationException
        | IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException e) {
      name();
    }

    return new ShouldBeTestedMessage();
  }

}
