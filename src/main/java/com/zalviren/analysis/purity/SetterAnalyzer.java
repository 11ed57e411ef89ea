package com.zalviren.analysis.purity;

import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.utils.Prefixes;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Tries to infer the field that a setter method sets.
 */
public class SetterAnalyzer {

  private static final Logger log = Loggers.getLogger(SetterAnalyzer.class);

  /**
   * Also read by FieldTrackingInterpreter to spot set and with calls on fields of this.
   */
  static final List<String> setPrefixes = Arrays.asList(
      "set",
      "with"
  );
  
  /**
   * Name prefixes of methods that are not treated as setters.
   */
  private static final List<String> excludedPrefixes = Arrays.asList(
      "get",
      "is",
      "has",
      "clone",
      "duplicate",
      "find",
      "search",
      "lookup",
      "iter",
      "contains",
      "comprise",
      "compare",
      "equal",
      "add",
      "remove",
      "put",
      "$$_hibernate_"
  );

  /**
   * Methods that match this pattern convert the object from one type to another. These should not
   * be treated as setters. The pattern matches names starting with {@code to[A-Z]} to avoid
   * rejecting {@code total...} methods.
   */
  private static final Pattern toMethodPattern = Pattern.compile("^to\\p{javaUpperCase}");

  /**
   * Methods whose lower-cased name starts with {@code check}, unless followed by {@code set} or
   * {@code update}, are not treated as setters.
   */
  private static final Pattern checkPattern = Pattern.compile("^check(?!(?:set|update))");


  /**
   * Try to infer the field set by a setter method.
   */
  public static Optional<String> analyzeSetter(MethodNode methodNode, String name) {
    // Methods that fail the name and shape filters are never analyzed and give empty.
    if (isSetterCandidate(methodNode)) {
      FieldTrackingInterpreter interpreter = new FieldTrackingInterpreter();
      Analyzer analyzer = new Analyzer(interpreter);

      try {
        analyzer.analyze(name, methodNode);

        return interpreter.getSoleEffect();

      } catch (AnalyzerException e) {
        // A method the analyzer rejects gives empty instead of failing the whole class.
        logFailure(name, methodNode, e);
      }
    }

    return Optional.empty();
  }

  private static void logFailure(String name, MethodNode methodNode, AnalyzerException e) {
    // The trailing exception has no placeholder, so SLF4J logs it with its stack trace.
    log.debug(
        "setter analysis failed on {}.{}{}, reason: ",
        name,
        methodNode.name,
        methodNode.desc,
        e);

    log.info(
        Loggers.userMarker(),
        "{} seems to be invalid; in particular {} could not be "
            + "analysed. This is likely due to a broken jar file. Try replacing this"
            + " class with a valid version.",
        name,
        MethodReference.of(
            ClassNames.toJavaName(name),
            methodNode.name,
            methodNode.desc).format(MethodReference.Format.UNQUALIFIED));
  }

  private static boolean isSetterCandidate(MethodNode methodNode) {
    // toMethodPattern is checked against the name as written, so toString is rejected and total is
    // kept. checkPattern is checked against the lower-cased name, so checkSetX is kept and
    // checkValid is rejected.
    return ClassIndexFilter.isInstanceMethod(methodNode)
        && (methodNode.access & Opcodes.ACC_PRIVATE) == 0
        && !methodNode.name.equals("hashCode") 
        && !toMethodPattern.asPredicate().test(methodNode.name)
        && !Prefixes.matchesAny(excludedPrefixes, methodNode.name)
        && !checkPattern.asPredicate().test(methodNode.name.toLowerCase())
        && !isNoArgQuery(methodNode);
  }

  /**
   * Like {@link #analyzeSetter(MethodNode, String)}, but also follows values through methods
   * that the namers map to property names.
   */
  public static Optional<String> analyzeSetterWithNames(MethodNode methodNode, String name, 
      Function<MethodReference, String> getterNamer,
      Function<MethodReference, String> setterNamer) {
    if (isSetterCandidate(methodNode)) {
      // Same as analyzeSetter, but with FieldFlowInterpreter, which also follows values through
      // getters and setters that the namers recognise.
      FieldTrackingInterpreter interpreter = new FieldFlowInterpreter(getterNamer, setterNamer);
      Analyzer analyzer = new Analyzer(interpreter);

      try {
        analyzer.analyze(name, methodNode);
        
        return interpreter.getSoleEffect();

      } catch (AnalyzerException e) {
        logFailure(name, methodNode, e);
      }
    }

    return Optional.empty();
  }

  private static boolean isNoArgQuery(MethodNode methodNode) {
    // A method taking no arguments is a query unless its lower-cased name contains update or
    // compute, e.g. recompute() is kept.
    if (methodNode.desc.startsWith("()") 
        && !methodNode.name.toLowerCase().contains("update")
        && !methodNode.name.toLowerCase().contains("compute")) {

      return true;
    }
    
    return false;
  }
}
