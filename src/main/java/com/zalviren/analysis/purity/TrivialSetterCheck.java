/*
 * Classifies a method by first rejecting private methods, methods taking more than one argument
 * and methods whose name MethodNames.isSpecial flags, then running ASM's data-flow Analyzer with a
 * PurityInterpreter over the bytecode and returning that interpreter's verdict. When the analysis
 * throws, the method logs the cause at debug level and a user-facing warning, and then answers
 * false.
 */
package com.zalviren.analysis.purity;

import com.zalviren.cover.commons.reflect.MethodNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import org.slf4j.Logger;

/**
 * Class to make the decision on whether a method represents a trivial setter or not, using a
 * {@link PurityInterpreter} on non-private methods with at most one argument.
 */
public class TrivialSetterCheck {

  private static final Logger log = Loggers.getLogger(TrivialSetterCheck.class);

  public static boolean isTrivialSetter(MethodNode method, String name) {
    if ((method.access & Opcodes.ACC_PRIVATE) != 0 || Type.getArgumentTypes(method.desc).length > 1 
        || MethodNames.isSpecial(method.name)) {
      return false;
    }

    // The interpreter is created fresh on each call because isPure reports what was recorded
    // during this one analysis.
    PurityInterpreter interpreter = new PurityInterpreter();
    Analyzer analyzer = new Analyzer(interpreter);

    try {
      // The name is passed as the owning class's internal name.
      analyzer.analyze(name, method);

      return interpreter.isPure();
    } catch (AnalyzerException e) {
      log.debug(
          "trivial setter analysis failed on {}.{}{}, reason: ", 
          name,
          method.name, 
          method.desc, 
          e);
    }

    // This is reached only after an AnalyzerException, since a completed analysis has already
    // returned.
    log.info(
        Loggers.userMarker(),
        "{} seems to be invalid; in particular {} could not be "
            + "analysed. This is likely due to a broken jar file. Try replacing this"
            + " class with a valid version.",
        name,
        MethodReference.of(
            ClassNames.toJavaName(name), 
            method.name,
            method.desc).format(MethodReference.Format.UNQUALIFIED));

    // Bytecode that cannot be analysed is treated as not a trivial setter.
    return false;
  }
}
