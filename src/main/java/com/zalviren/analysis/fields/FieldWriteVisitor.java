/*
 * Records, while ASM visits a class, which fields are private and non-static and which of them are
 * assigned on this inside afterPropertiesSet()V, then reports the names that pass both tests.
 * visitField and the write callback given to the method adapter update one shared map of per-field
 * flags, so fields and methods may arrive in either order. getInitializedPrivateFields gives a
 * complete answer only after the whole class has been visited.
 */
package com.zalviren.analysis.fields;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Collects the private instance fields of a class that are assigned on {@code this}
 * within its initialization methods ({@code afterPropertiesSet()}).
 */
public final class FieldWriteVisitor extends ClassVisitor {

  /**
   * Methods are matched by name and descriptor together, so an afterPropertiesSet overload that
   * takes arguments or returns a value is not treated as an initializer.
   */
  private static final List<MethodSignature> initMethods =
          Collections.singletonList(
            MethodSignature.of("afterPropertiesSet", "()V")
          );

  /**
   * Set in visit, which ASM calls before any field or method, so it is already set when the
   * adapter is built.
   */
  private String className;

  static final class FieldFlags {
    boolean privateField;
    boolean assignedInInit;
  }

  /**
   * Keyed by field name; LinkedHashMap keeps the order in which names were first seen.
   */
  private Map<String, FieldFlags> fieldFlags = new LinkedHashMap<>();

  public FieldWriteVisitor(@Nullable ClassVisitor classVisitor) {
    super(Opcodes.ASM9, classVisitor);
  }

  @Override
  public final void visit(
      int version,
      int access,
      String classNameArg,
      String signature,
      String superName,
      String[] interfaces) {
    this.className = classNameArg;
    super.visit(version, access, classNameArg, signature, superName, interfaces);
  }

  @Override
  public final FieldVisitor visitField(
      final int access, final String name, final String desc, String signature, Object value) {

    // only private, non-static fields are flagged

    final FieldFlags flags = fieldFlags.computeIfAbsent(name, key -> new FieldFlags());
    // Example: private static gives PRIVATE|STATIC, which is not equal to PRIVATE, so the flag is
    // false; a plain private field gives PRIVATE, so it is true.
    flags.privateField =
        (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == Opcodes.ACC_PRIVATE;
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public final MethodVisitor visitMethod(
      int access, final String name, final String desc, String signature, String[] exceptions) {
    final MethodVisitor methodVisitor =
        super.visitMethod(access, name, desc, signature, exceptions);

    if (initMethods.contains(MethodSignature.of(name, desc))) {
      return new ThisFieldWriteAdapter(
          className,
          access,
          name,
          desc,
          methodVisitor,
        fieldName -> fieldFlags.computeIfAbsent(fieldName, key -> new FieldFlags())
                .assignedInInit = true);
    }
    return methodVisitor;
  }

  /**
   * @return A set of names of private instance fields that are assigned in the
   *      known initialization methods.
   */
  public final Set<String> getInitializedPrivateFields() {
    return fieldFlags.entrySet().stream()
        .filter(
            entry -> {
              final FieldFlags value = entry.getValue();
              // A field written in the initializer but never passed to visitField keeps
              // privateField false and is left out.
              if (value.privateField && value.assignedInInit) {
                return true;
              }
              return false;
            })
        .map(Map.Entry::getKey)
        .collect(StreamCollectors.toSet());
  }
}
