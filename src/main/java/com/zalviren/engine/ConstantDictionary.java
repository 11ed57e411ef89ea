/*
 * Collects the constant values that a class's methods load in bytecode, and keeps them as one
 * sorted list per value type, without duplicates. There are eight value types: seven primitive
 * types plus strings. The class-node constructor walks every instruction of every method. It keeps
 * a constant only when isValueUsed finds an instruction within the next ten that consumes it, then
 * turns each constant-loading opcode into one or more values through addValue. A dictionary can
 * also be built from a prepared map, which is checked and sorted, or left empty. Lookups go
 * through forClass, which maps a class to its ValueType key.
 */
package com.zalviren.engine;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.BIPUSH;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.CHECKCAST;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DCONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DCONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FCONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FCONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FCONST_2;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_2;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_3;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_4;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_5;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_M1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LCONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LCONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LDC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LOOKUPSWITCH;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.SIPUSH;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IntInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.TypeInsnNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Contains the constants found in the methods of a class, grouped by value type.
 */
public class ConstantDictionary {

  static {
    Loggers.getLogger(ConstantDictionary.class);
  }

  /**
   * Matches the primitive or the boxed class, so int.class and Integer.class both give INT.
   * String.class gives STRING through its unboxedType slot. Null or any other class gives null.
   */
  public static ValueType forClass(Class<?> clazz) {
    if (clazz == null) {
      return null;
    }
    for (ValueType valueType : ValueType.values()) {
      if ((valueType.boxedType == clazz) || (valueType.unboxedType == clazz)) {
        return valueType;
      }
    }
    return null;
  }

  /**
   * One list per value type, kept in natural sort order. Because the lists are always sorted, two
   * dictionaries with the same values have equal lists, which equals and hashCode depend on.
   */
  private final Map<ValueType, List<? extends Comparable>> valuesByType =
      new EnumMap<>(ValueType.class);

  public static ConstantDictionary create() {
    return new ConstantDictionary();
  }

  public static ConstantDictionary fromNode(@Nullable final ClassNode node) {
    // A null node yields the same result as create(): all eight types present, each with an empty
    // list.
    return (node == null) ? new ConstantDictionary() : new ConstantDictionary(node);
  }

  public final boolean containsType(Class<?> clazz) {
    // An unsupported class maps to a null key, and the EnumMap reports false for it.
    return valuesByType.containsKey(forClass(clazz));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    final ConstantDictionary that = (ConstantDictionary) o;
    return Objects.equals(this.valuesByType, that.valuesByType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.valuesByType);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Dictionary {\n");
    // Types are printed in order of their key strings, so "byte" comes first and "str" comes last.
    valuesByType.keySet()
        .stream()
        .sorted(Comparator.comparing(ConstantDictionary::keyOf))
        .forEach(type -> {
          sb.append("    ").append(keyOf(type)).append(": [");
          boolean first = true;
          // Each string goes on its own indented, quoted line, with newline, carriage return and
          // tab escaped. Other types are printed inline, separated by commas.
          if (type == ValueType.STRING) {
            for (Object o : valuesByType.get(type)) {
              if (!first) {
                sb.append(",");
              } else {
                first = false;
              }
              final String escaped =
                  ((String) o).replace("\n", "\\n")
                              .replace("\r", "\\r")
                              .replace("\t", "\\t");
              sb.append("\n        \"").append(escaped).append("\"");
            }
            sb.append("\n    ");
          } else {
            for (Object o : valuesByType.get(type)) {
              if (!first) {
                sb.append(", ");
              } else {
                first = false;
              }
              sb.append(o);
            }
          }
          sb.append("]\n");
        });
    sb.append("}");
    return sb.toString();
  }

  /**
   * Returns the live list stored in the map, not a copy, so addValue can append to it. An
   * unsupported class returns null.
   */
  public final <T> List<T> valuesOf(final Class<T> clazz) {
    //noinspection unchecked
    return (List<T>) valuesByType.get(forClass(clazz));
  }

  /**
   * Every type starts with an empty list. As a result, containsType is true for all eight types
   * and valuesOf never returns null for them.
   */
  private ConstantDictionary() {
    for (ValueType valueType : ValueType.values()) {
      valuesByType.put(valueType, new ArrayList<>());
    }
  }

  @SuppressWarnings("unchecked")
  public ConstantDictionary(final EnumMap<ValueType, List<? extends Comparable>> valuesByType) {
    this();
    for (Map.Entry<ValueType, List<? extends Comparable>> entry : valuesByType.entrySet()) {
      final ValueType type = entry.getKey();
      List<? extends Comparable> value = entry.getValue();

      // STRING has no boxed type, so String.class is used in its place.
      final Class<?> expectedBoxedType = (type == ValueType.STRING) ? String.class : type.boxedType;
      assert expectedBoxedType != null : "Expected non-null type";
      // The check needs the exact class. For example, a Long inside the INT list fails and throws
      // "Bad values for int". An empty list passes.
      if (!value.stream().allMatch(e -> {
        if (e.getClass() == expectedBoxedType) {
          return true;
        }
        return false;
      })) {
        throw new IllegalArgumentException("Bad values for " + keyOf(type));
      }
      this.valuesByType.put(type,
          value.stream().sorted().collect(Collectors.toList()));
    }
  }

  @SuppressWarnings("unchecked")
  private ConstantDictionary(final ClassNode classNode) {
    this();
    final List<MethodNode> methods =
        classNode.methods;
    for (MethodNode method : methods) {
      // The instruction at index i is checked only for whether its value is consumed nearby.
      // Constants that are not consumed nearby are skipped entirely.
      for (int i = 0; i != method.instructions.size(); ++i) {
        if (isValueUsed(i, method)) {
          AbstractInsnNode abstractInsnNode = method.instructions.get(i);
          switch (abstractInsnNode.getOpcode()) {
            case ICONST_M1:
              addValue(-1);
              break;
            case ICONST_0:
              addValue(0);
              break;
            case ICONST_1:
              addValue(1);
              break;
            case ICONST_2:
              addValue(2);
              break;
            case ICONST_3:
              addValue(3);
              break;
            case ICONST_4:
              addValue(4);
              break;
            case ICONST_5:
              addValue(5);
              break;
            case LCONST_0:
              addValue(0L);
              break;
            case LCONST_1:
              addValue(1L);
              break;
            case FCONST_0:
              addValue(0.0f);
              break;
            case FCONST_1:
              addValue(1.0f);
              break;
            case FCONST_2:
              addValue(2.0f);
              break;
            case DCONST_0:
              addValue(0.0d);
              break;
            case DCONST_1:
              addValue(1.0d);
              break;
            // A BIPUSH operand always fits in a byte, so int, byte and short are always recorded.
            // A char is added only inside the printable ASCII range, from space through tilde. For
            // example, BIPUSH 10 gives int, byte and short 10, but no char.
            case BIPUSH: {
              final int intValue = ((IntInsnNode) abstractInsnNode).operand;
              addValue(intValue);
              if ((intValue >= Byte.MIN_VALUE) && (intValue <= Byte.MAX_VALUE)) {
                addValue((byte) intValue);
              }
              if ((intValue >= (int) ' ') && (intValue <= 0x7E)) {
                addValue((char) intValue);
              }
              if ((intValue >= Short.MIN_VALUE) && (intValue <= Short.MAX_VALUE)) {
                addValue((short) intValue);
              }
              break;
            }
            // SIPUSH records the operand as an int and as a short, but not as a byte or char.
            case SIPUSH:
              addValue(((IntInsnNode) abstractInsnNode).operand);
              addValue(((Integer) ((IntInsnNode) abstractInsnNode).operand).shortValue());
              break;
            // LDC Integer, Long, Float, Double and String constants are stored under their own
            // type. A Type constant is stored as its dotted class name string.
            case LDC: {
              final Object cst = ((LdcInsnNode) abstractInsnNode).cst;
              if (cst instanceof Comparable) {
                final Comparable comparable = (Comparable) cst;
                boolean isLegitimate = true;
                if (comparable instanceof String) {
                  final String string = (String) comparable;
                  // Strings that contain a space, tab, newline or carriage return are dropped, and
                  // so is the exact text "<set-?>".
                  isLegitimate = !(string.contains(" ")
                          || string.contains("\t")
                          || string.contains("\n")
                          || string.contains("\r")
                          || "<set-?>".equals(string));
                }
                if (isLegitimate) {
                  //noinspection unchecked
                  addValue(comparable);
                }
              } else if (cst instanceof Type) {
                addValue(((Type) cst).getClassName());
              }
              break;
            }
            case LOOKUPSWITCH:
              // Every case key of the switch is recorded as an int, whatever value is being
              // switched on.
              for (Integer key : ((LookupSwitchInsnNode) abstractInsnNode).keys) {
                addValue(key);
              }
              break;
            // The cast target is recorded as a dotted class name, so java/lang/String becomes
            // "java.lang.String".
            case CHECKCAST:
              final String typeName = ((TypeInsnNode) abstractInsnNode).desc;
              addValue(Type.getObjectType(typeName).getClassName());
              break;
          }
        }
      }
    }
  }

  /**
   * Scans up to ten instructions starting at index i for one that uses the value
   * (a branch, switch, return, field write, allocation or a qualifying call);
   * a throw ends the scan with false.
   */
  private boolean isValueUsed(int i, MethodNode method) {
    // The window includes the instruction at i itself. A LOOKUPSWITCH at i therefore counts as
    // used at once.
    boolean isUsed = false;

    // The scan stops after ten instructions, at the end of the method, or at the first use found,
    // whichever comes first.
    for (int j = 0; (j < 10)
            && ((method.instructions.size() > i + j))
            && !isUsed; j += 1) {
      final AbstractInsnNode abstractInsnNode = method.instructions.get(i + j);

      switch (abstractInsnNode.getOpcode()) {
        case Opcodes.IFEQ:
        case Opcodes.IFNE:
        case Opcodes.IFLT:
        case Opcodes.IFGE:
        case Opcodes.IFGT:
        case Opcodes.IFLE:
        case Opcodes.IF_ICMPEQ:
        case Opcodes.IF_ICMPNE:
        case Opcodes.IF_ICMPLT:
        case Opcodes.IF_ICMPGE:
        case Opcodes.IF_ICMPGT:
        case Opcodes.IF_ICMPLE:
        case Opcodes.IF_ACMPEQ:
        case Opcodes.IF_ACMPNE:
        case Opcodes.LOOKUPSWITCH:
        case Opcodes.RETURN:
        case Opcodes.PUTFIELD:
        case Opcodes.NEW:
        case Opcodes.NEWARRAY:
          isUsed = true;
          break;
        case Opcodes.INVOKEVIRTUAL:
        case Opcodes.INVOKESTATIC:
        case Opcodes.INVOKESPECIAL:
        case Opcodes.INVOKEINTERFACE: {
          final MethodInsnNode methodInsnNode = (MethodInsnNode) abstractInsnNode;
          // A call counts as a use when it returns boolean (the descriptor ends in Z), or when it
          // is a constructor whose owner name does not contain "exception" in any letter case.
          if (methodInsnNode.desc.endsWith("Z")
              || (methodInsnNode.name.contains("<init>")
              && !methodInsnNode.owner.toLowerCase().contains("exception"))) {
            isUsed = true;
          }
          break;
        }
        case Opcodes.INVOKEDYNAMIC: {
          final InvokeDynamicInsnNode dyn = (InvokeDynamicInsnNode) abstractInsnNode;
          // This condition matches the one for method calls, but here the exception text is looked
          // for in the call-site name.
          if (dyn.desc.endsWith("Z")
              || (dyn.name.contains("<init>")
              && !dyn.name.toLowerCase().contains("exception"))) {
            isUsed = true;
          }
        }
        break;
        case Opcodes.ATHROW:
          // A throw reached before any use makes the whole check false, so constants used only to
          // build a thrown exception are left out.
          return false;
        default:
          break;
      }
    }
    return isUsed;
  }

  private <T extends Comparable<T>> ConstantDictionary addValue(final T value) {
    // Null is rejected before getClass, which would otherwise throw later with a less clear error.
    Objects.requireNonNull(value);

    // The value is stored under the list for its boxed class. A repeated value is ignored. A new
    // value is appended, and then the whole list is re-sorted so that it stays in natural order.
    if (containsType(value.getClass())) {
      final List values = valuesOf(value.getClass());
      if (!values.contains(value)) {
        values.add(value);
        Collections.sort(values);
      }
    } else {
      // This runs only when no list exists yet for the value's type, and it stores a new list
      // holding just this value.
      final ArrayList<T> list = new ArrayList<>();
      list.add(value);
      valuesByType.put(forClass(value.getClass()), list);
    }
    return this;

  }

  public enum ValueType {
    BYTE("byte", byte.class, Byte.class),
    CHAR("char", char.class, Character.class),
    SHORT("short", short.class, Short.class),
    INT("int", int.class, Integer.class),
    LONG("long", long.class, Long.class),
    FLOAT("float", float.class, Float.class),
    DOUBLE("double", double.class, Double.class),
    /**
     * STRING puts String.class in the unboxed slot and has no boxed type. The constructor that
     * takes a map depends on this and uses String.class in place of the boxed type.
     */
    STRING("str", String.class, null);

    /**
     * The short name used as the label in toString output and in the "Bad values" error message.
     */
    public final String key;
    public final @Nullable Class<?> boxedType;
    public final Class<?> unboxedType;

    ValueType(final String key,
              final Class<?> unboxedType,
              final @Nullable Class<?> boxedType) {
      this.key = key;
      this.boxedType = boxedType;
      this.unboxedType = unboxedType;
    }
  }

  /**
   * Each converter below casts its argument to Number, so a non-numeric argument throws
   * ClassCastException.
   */
  private static Double toDouble(final Object o) {
    return ((Number) o).doubleValue();
  }

  private static Float toFloat(final Object o) {
    return ((Number) o).floatValue();
  }

  private static Long toLong(final Object o) {
    return ((Number) o).longValue();
  }

  private static Integer toInteger(final Object o) {
    return ((Number) o).intValue();
  }

  private static Short toShort(final Object o) {
    return ((Number) o).shortValue();
  }

  /**
   * The number is widened to long before it is narrowed to char, so only its low 16 bits are kept.
   * For example, 65601 becomes 65.
   */
  private static Character toCharacter(final Object o) {
    return (char) ((Number) o).longValue();
  }

  private static Byte toByte(final Object o) {
    return ((Number) o).byteValue();
  }


  /**
   * Used as the sort key in toString and to name the type in error messages.
   */
  private static String keyOf(final ValueType type) {
    return type.key;
  }


}
