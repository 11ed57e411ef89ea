package com.zalviren.analysis.stack;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Finds static factory methods by statically analysing their stack frames.
 */
public class FactoryFinder {

  private static final Logger logger = Loggers.getLogger(FactoryFinder.class);

  /**
   * Find, if existent, the type of object the given method creates
   * when acting as a factory.
   *
   * <p>The method has to be static, not private, return an object type and
   * return a value obtained from {@code NEW} or from a static field.
   *
   * @param factory the method node being interrogated
   * @param factoryClassName the name of said method's class
   *
   * @return the class name of the returned type if the method acts as a factory.
   */
  public static Optional<String> findFactoryType(final MethodNode factory,
                                                 String factoryClassName) {
    final Type methodType = Type.getMethodType(factory.desc);
    final Type factoryResultType = methodType.getReturnType();
    return analyzeFactory(factory, factoryClassName, factoryResultType)
        .filter(SizeInterpreter::isNewReturned)
        .map(any -> ClassNames.toJavaName(factoryResultType.getInternalName()));
  }

  private static Optional<SizeInterpreter> analyzeFactory(
      MethodNode factoryMethod,
      String factoryClassName,
      Type factoryResultType) {
    if ((factoryMethod.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != Opcodes.ACC_STATIC) {
      return Optional.empty();
    }
    if (factoryResultType.getSort() != Type.OBJECT) {
      return Optional.empty();
    }
    final SizeInterpreter interpreter = new SizeInterpreter();
    Analyzer analyzer = new Analyzer(interpreter);
    try {
      analyzer.analyze(factoryClassName, factoryMethod);
    } catch (AnalyzerException any) {
      logger.debug(
        "factory analysis failed for {}.{}{}, reason: ",
        factoryClassName,
        factoryMethod.name,
        factoryMethod.desc,
        any);
      logger.info(
        Loggers.userMarker(),
        "{} seems to be invalid; in particular {} could not be analysed. "
        + "This is likely due to a broken jar file. "
        + "Try replacing this class with a valid version.",
        factoryClassName,
        MethodReference.of(ClassNames.toJavaName(factoryClassName), factoryMethod.name, factoryMethod.desc)
          .format(MethodReference.Format.UNQUALIFIED));
      return Optional.empty();
    }
    return Optional.of(interpreter);
  }
}
