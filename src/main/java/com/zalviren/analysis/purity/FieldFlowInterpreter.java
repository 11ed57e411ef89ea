/*
 * Extends the field tracking analysis so that field reads, field writes and calls the namers map
 * produce values derived from the object they act on, using QualifiedValue.derive. getField and
 * invoke push these derived values on the frame. putField and setter calls then record an effect
 * under the qualified name, if derivation gives one.
 */
package com.zalviren.analysis.purity;

import com.zalviren.analysis.value.QualifiedValue;
import com.zalviren.analysis.value.TypedValue;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;
import java.util.function.Function;

/**
 * Field tracking interpreter that also follows values through fields and through methods
 * that the given namers map to property names.
 */
public final class FieldFlowInterpreter extends FieldTrackingInterpreter {
  /**
   * Each namer returns null for a method it does not map, and invoke relies on that null to fall
   * through.
   */
  private Function<MethodReference, String> setterNamer;
  private Function<MethodReference, String> getterNamer;

  /** Creates the field flow interpreter. */
  public FieldFlowInterpreter(Function<MethodReference, String> 
        getterNamer, Function<MethodReference, String> setterNamer) {
    this.getterNamer = getterNamer;
    this.setterNamer = setterNamer;
  }

  @Override
  protected final TypedValue putField(FieldInsnNode insn, TypedValue value) {
    // Here value is the object reference being written into, not the assigned value, so the effect
    // is named after the target object and field.
    value = QualifiedValue.derive(value, insn.name, Type.getType(insn.desc));

    if (value instanceof QualifiedValue) {
      recordEffect(((QualifiedValue) value).qualifiedName(),
                   TypedValue.ofType(Type.getType(insn.desc)));
    }

    return null;
  }

  @Override
  protected final TypedValue getField(FieldInsnNode insn, TypedValue value) {
    return QualifiedValue.derive(value, insn.name, Type.getType(insn.desc));
  }

  /** Propagates method invocations to the model properties instead. */
  @Override
  public final TypedValue invoke(AbstractInsnNode insn, List<? extends TypedValue> values) {
    if (insn instanceof MethodInsnNode) {
      MethodInsnNode methodInsn = (MethodInsnNode) insn;
      MethodReference source = MethodReference.of(ClassNames.toJavaName(methodInsn.owner),
          methodInsn.name, methodInsn.desc);

      // try to propagate using getterNamer
      String name = getterNamer.apply(source);

      // The getter namer is asked first, so a method both namers map is treated as a read. A
      // static call with no arguments has an empty list and is skipped.
      if (name != null && !values.isEmpty()) {
        return QualifiedValue.derive(values.get(0), name,
            Type.getMethodType(methodInsn.desc).getReturnType());
      }

      // try to record an effect using setterNamer
      name = setterNamer.apply(source);

      if (name != null && !values.isEmpty()) {
        TypedValue value =  QualifiedValue.derive(values.get(0), name,
          Type.getMethodType(methodInsn.desc).getReturnType());
        
        // Only a qualified result records an effect. The first value is passed as the alternate.
        if (value instanceof QualifiedValue) {
          recordEffectWithAlternate(((QualifiedValue) value).qualifiedName(), values.get(0),
            TypedValue.NO_TYPE);
        }
      }

      // Any method call, mapped or not, yields a value typed only by its return type.
      return TypedValue.ofType(Type.getMethodType(methodInsn.desc).getReturnType());
    }

    // Invokedynamic and other non-MethodInsnNode instructions keep the parent's handling.
    return super.invoke(insn, values);
  }

  @Override
  public TypedValue naryOperation(AbstractInsnNode insn, List values) {
    return invoke(insn, values);
  }
}
