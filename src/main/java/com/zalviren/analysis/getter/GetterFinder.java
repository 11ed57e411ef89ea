package com.zalviren.analysis.getter;

import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.analysis.value.TypedValue;
import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Find getters by analysing their stack frames, in order to find out
 * which field, if any, their returned value comes from.
 */
public class GetterFinder {

  private static final Logger logger = Loggers.getLogger(GetterFinder.class);

  /**
   * @param method the node of the method being analysed
   * @param methodClassName the name of the method's node class
   * @return the field the method likely uses, if it's a simple getter, or {@code Optional.empty}
   */
  public static Optional<String> findGetterField(final MethodNode method,
                                                 String methodClassName) {
    if (!ClassIndexFilter.isInstanceMethod(method)) {
      return Optional.empty();
    }
    if ((method.access & Opcodes.ACC_PRIVATE) != 0) {
      return Optional.empty();
    }
    String methodName = method.name;
    final String desc = method.desc;
    if (!desc.startsWith("()") || Type.getType(desc).getReturnType().equals(Type.VOID_TYPE)) {
      return Optional.empty();
    }
    if (!looksLikeGetterName(methodClassName, methodName)) {
      return Optional.empty();
    }
    final SideEffectInterpreter interpreter = new GetterInterpreter();
    final Analyzer analyzer = new Analyzer(interpreter);
    try {
      analyzer.analyze(methodClassName, method);
      if (interpreter.getReturnValue() == null) {
        return Optional.empty();
      }
      return ((TypedValue) interpreter.getReturnValue()).name;
    } catch (AnalyzerException any) {
      logger.debug(
          "getter analysis failed on {}.{}{}, reason: ",
          methodClassName,
          method.name,
          method.desc,
          any);
      logger.info(
        Loggers.userMarker(),
        "{} seems to be invalid; in particular {} could not be analysed. "
        + "This is likely due to a broken jar file. "
        + "Try replacing this class with a valid version.",
        methodClassName,
        MethodReference.of(ClassNames.toJavaName(methodClassName), method.name, method.desc)
            .format(MethodReference.Format.UNQUALIFIED));
      return Optional.empty();
    }
  }

  /**
   * Whether the name of a zero-input method resembles a getter name. Useful for eliminating
   * cases early.
   * @param methodClass the name of the method's class holder
   * @param methodName the name of the method itself
   * @return true if the method's name resemble a getter name.
   */
  public static boolean looksLikeGetterName(String methodClass, String methodName) {
    if (!Arrays.asList("size", "get", "find", "toString").contains(methodName)
          && !MethodNames.startsWithAny(methodName, new String[] {"get", "find", "to", "is", "has"})) {
      return false;
    }
    // Enum.toString() is not treated as a getter
    if (methodClass.equals("java/lang/Enum") && "toString".equals(methodName)) {
      return false;
    }
    return true;
  }
}
