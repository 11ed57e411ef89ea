package com.zalviren.analysis.getter;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodNames;
import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AnnotationNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * The trivial getter orchestrator which will evaluate a MethodNode and its stack frames
 * and decide whether it looks like a trivial getter.
 *
 * <p>A method is not seen as a trivial getter if it is private, takes arguments,
 * returns nothing or carries the ignored getter annotation.
 */
public class TrivialGetterChecker {

  private static final Logger logger = Loggers.getLogger(TrivialGetterChecker.class);

  /**
   * Interrogates the given method node to determine whether it constitutes a trivial getter.
   *
   * @param method the MethodNode of the method being analysed.
   * @param methodClassName the method's class name holder.
   * @param fields the fields of the method's class.
   * @return true if the method is a trivial getter.
   */
  public static boolean isTrivialGetter(final MethodNode method,
                                        String methodClassName,
                                        List<FieldNode> fields) {
    if (((method.access) & Opcodes.ACC_PRIVATE) != 0) {
      return false;
    }

    Type[] arguments = Type.getArgumentTypes(method.desc);
    if (arguments.length > 0) {
      // this is not a getter if it takes an argument
      return false;
    }

    if (Type.getType(method.desc).getReturnType().equals(Type.VOID_TYPE)) {
      return false;
    }

    List<AnnotationNode> annotations = method.visibleAnnotations;

    if (
        annotations != null
            && annotations.stream()
              .anyMatch(
                annotationNode ->
                  Type.getType(annotationNode.desc)
                      .getClassName()
                      .equals(KnownTypes.Annotations.ignoredGetterAnnotation().getQualifiedClassName()))) {
      return false;
    }

    boolean nameMatches =
        Arrays.asList("size", "get", "find", "toString").contains(method.name)
            || MethodNames.startsWithAny(
                method.name, new String[] {"get", "find", "to", "is", "has"});

    // only looked up when the name does not match
    boolean fieldExistsWithSameName =
        !nameMatches
            && fields.stream().map(fieldNode -> fieldNode.name).anyMatch(name -> name.equals(method.name));

    if (!nameMatches && !fieldExistsWithSameName) {
      return false;
    }
    final ValueInterpreter interpreter = new ValueInterpreter();
    final Analyzer analyzer = new Analyzer(interpreter);
    try {
      analyzer.analyze(methodClassName, method);
      if (fieldExistsWithSameName && interpreter.isConstantOrField()) {
        FieldInsnNode lastField = interpreter.getLastFieldNode();

        if (lastField == null
            || !lastField.name.equals(method.name)
            || !lastField.owner.equals(methodClassName.replace(".", "/"))) {
          return false;
        }
        return true;
      }
      return interpreter.isConstantOrField();
    } catch (AnalyzerException any) {
      logger.info(
        Loggers.userMarker(),
        "Failed to analyse potential trivial getter method (corrupt class?): {}",
          MethodReference.of(ClassNames.toJavaName(methodClassName), method.name, method.desc)
              .format(MethodReference.Format.FULLY_QUALIFIED));
      return false;
    }
  }
}
