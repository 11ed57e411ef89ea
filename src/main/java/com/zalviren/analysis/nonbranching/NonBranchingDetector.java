/*
 * Runs ASM's Analyzer over one method with a NonBranchingInterpreter and answers true only when
 * the analysis completes with no effects recorded.
 */
package com.zalviren.analysis.nonbranching;

import com.zalviren.analysis.value.SideEffectInterpreter;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import org.slf4j.Logger;

/**
 * Determines whether methods are entirely non-branching.
 */
public class NonBranchingDetector {
  private static final Logger logger = Loggers.getLogger(NonBranchingDetector.class);

  public static boolean isNonBranching(MethodNode method, String className) {
    SideEffectInterpreter interpreter = new NonBranchingInterpreter();
    // A fresh interpreter per call keeps effects seen in one method out of another method's
    // verdict.
    Analyzer analyzer = new Analyzer(interpreter);
    try {
      analyzer.analyze(className, method);
      // The Analyzer passes every reachable instruction through the interpreter, so one effect
      // anywhere yields false.
      if (!interpreter.hasEffects()) {
        return true;
      }
    } catch (AnalyzerException exception) {
      // Rejected bytecode counts as not non-branching; the stack trace goes to debug and users get
      // a short message.
      logger.debug("non-branching methods analysis failed on {}.{}{}, reason: ",
          className, method.name, method.desc,
          exception);
      logger.info(
          Loggers.userMarker(),
          "{} seems to be invalid; in particular {} could not be analysed. This is likely due to a broken jar file. "
              + "Try replacing this class with a valid version.",
          className,
          MethodReference.of(ClassNames.toJavaName(className), method.name, method.desc)
            .format(MethodReference.Format.UNQUALIFIED));
    }
    // Reached after found effects or a failed analysis.
    return false;
  }
}
