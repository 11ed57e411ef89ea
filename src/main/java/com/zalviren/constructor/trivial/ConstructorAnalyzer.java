/*
 * Decides whether a constructor's bytecode only calls a superclass or trivial same-class
 * constructor and stores simple values into fields of its own class. isTrivialConstructor drives a
 * fresh analyzer over the method with accept. Each visit callback either updates a simulated
 * operand stack of StackEntry records or sets the sticky failed flag. Each accepted field store or
 * constructor call clears the stack, so every statement must begin with this at the bottom. A
 * static in-progress set, shared by nested calls, makes recursive analysis of same-class
 * constructors answer false instead of looping.
 */
package com.zalviren.constructor.trivial;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Bytecode visitor deciding whether a constructor only assigns constants,
 * parameters, static constants, fields or newly constructed objects to fields
 * of its own class.
 */
public final class ConstructorAnalyzer extends MethodVisitor {

  /** Whether the specified analyzed constructor is trivial with respect to bytecode */
  public static boolean isTrivialConstructor(MethodNode m, ClassNode cn) {
    MethodReference key = methodKey(m, cn);
    // A constructor that reaches itself through this(...) calls arrives here while its key is
    // still registered, so the cycle counts as non-trivial.
    if (inProgress.contains(key)) {
      // Already being analyzed: treat as not trivial to avoid recursion
      return false;
    }
    if (!m.name.equals("<init>")) {
      return false;
    }
    // The key is removed in finally, so a later query on the same constructor is analyzed afresh
    // even if a visit throws.
    try {
      inProgress.add(key);
      ConstructorAnalyzer analyzer = new ConstructorAnalyzer(m, cn);
      // accept replays every instruction and try-catch entry into the callbacks below; the verdict
      // is the failed flag after the whole replay.
      m.accept(analyzer);
      return !analyzer.failed;
    } finally {
      inProgress.remove(key);
    }
  }

  private static MethodReference methodKey(MethodNode m, ClassNode cn) {
    return memberKey(ClassNames.toJavaName(cn.name), m.name, m.desc);
  }

  private static MethodReference memberKey(String owner, String name, String descriptor) {
    return MethodReference.of(ClassNames.toJavaName(owner), name, descriptor);
  }

  private static final Logger logger = Loggers.getLogger(ConstructorAnalyzer.class);
  /**
   * Keys of the constructors now on the analysis chain.
   */
  private static final Set<MethodReference> inProgress = new LinkedHashSet<>();
  /**
   * Wrapper valueOf factories, and below them the wrapper primitive-value accessors, both accepted
   * as pass-through calls.
   */
  private static final Set<MethodReference> boxingMethods = new LinkedHashSet<>();
  private static final Set<MethodReference> unboxingMethods = new LinkedHashSet<>();
  /**
   * Descriptors GETSTATIC may load: the eight primitive descriptors and their eight wrapper class
   * descriptors.
   */
  private static final Set<String> boxedDescriptors = new LinkedHashSet<>();

  static {
    boxingMethods.add(memberKey("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;"));
    boxingMethods.add(memberKey("java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"));
    boxingMethods.add(memberKey("java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"));
    boxingMethods.add(memberKey("java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"));
    boxingMethods.add(memberKey("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"));
    boxingMethods.add(memberKey("java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"));
    boxingMethods.add(memberKey("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"));
    boxingMethods.add(memberKey("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"));
    unboxingMethods.add(memberKey("java/lang/Boolean", "booleanValue", "()Z"));
    unboxingMethods.add(memberKey("java/lang/Byte", "byteValue", "()B"));
    unboxingMethods.add(memberKey("java/lang/Character", "charValue", "()C"));
    unboxingMethods.add(memberKey("java/lang/Short", "shortValue", "()S"));
    unboxingMethods.add(memberKey("java/lang/Integer", "intValue", "()I"));
    unboxingMethods.add(memberKey("java/lang/Long", "longValue", "()J"));
    unboxingMethods.add(memberKey("java/lang/Float", "floatValue", "()F"));
    unboxingMethods.add(memberKey("java/lang/Double", "doubleValue", "()D"));
    boxedDescriptors.add("Z");
    boxedDescriptors.add("B");
    boxedDescriptors.add("C");
    boxedDescriptors.add("S");
    boxedDescriptors.add("I");
    boxedDescriptors.add("J");
    boxedDescriptors.add("F");
    boxedDescriptors.add("D");
    boxedDescriptors.add("Ljava/lang/Boolean;");
    boxedDescriptors.add("Ljava/lang/Byte;");
    boxedDescriptors.add("Ljava/lang/Character;");
    boxedDescriptors.add("Ljava/lang/Short;");
    boxedDescriptors.add("Ljava/lang/Integer;");
    boxedDescriptors.add("Ljava/lang/Long;");
    boxedDescriptors.add("Ljava/lang/Float;");
    boxedDescriptors.add("Ljava/lang/Double;");
  }

  /** Kinds of entries on the simulated stack */
  static final class LoadKind {
    /**
     * Pushed only for ALOAD of slot 0.
     */
    public static final int LOAD_THIS = 1;

    public static final int LOAD_CONST = 2;

    /**
     * Slots 1 to argCount; with argCount 3, ILOAD 2 is a parameter and ILOAD 4 a local.
     */
    public static final int LOAD_PARAM = 3;

    /**
     * PUTFIELD never accepts this kind, so storing a local into a field fails.
     */
    public static final int LOAD_LOCAL = 4;

    public static final int LOAD_FIELD = 5;

    public static final int LOAD_STATIC = 6;

    /**
     * Stands for a new JDK object once its no-argument constructor has run.
     */
    public static final int CALL_CTOR = 7;
  }

  /**
   * value holds a BIPUSH/SIPUSH operand, an LDC constant, a slot index or a field name, or null;
   * only field names are read back, by the self-assignment check in visitFieldInsn.
   */
  private static final class StackEntry {
    /** Make stack entry */
    static StackEntry of(int kind, Object value) {
      return new StackEntry(kind, value);
    }

    /** Construct stack entry */
    private StackEntry(int kind, Object value) {
      this.kind = kind;
      this.value = value;
    }

    /** Kind: this/const/field/etc */
    int kind;

    /** Constant value, variable index or field name */
    Object value;
  }

  /** Constructor */
  private ConstructorAnalyzer(MethodNode m, ClassNode cn) {
    super(ASM9);
    method = m;
    owner = cn;
    // getArgumentsAndReturnSizes packs argument slots, counting the implicit this, above two bits
    // of return size; shifting and subtracting one leaves the parameter slot count. For (IJ)V:
    // 1+1+2 = 4, so argCount is 3 and slots 1 to 3 are parameters, the long taking two.
    argCount = (Type.getArgumentsAndReturnSizes(m.desc) >> 2) - 1;
    stack = new ArrayList<>();
    failed = false;
  }

  /** Pushes kind-only stack entry */
  private void push(int kind) {
    stack.add(StackEntry.of(kind, null));
  }

  /** Pushes kind-value stack entry */
  private void push(int kind, Object value) {
    stack.add(StackEntry.of(kind, value));
  }

  /** Pops stack entry */
  private void pop() {
    stack.remove(stack.size() - 1);
  }

  /** Bottom element */
  private StackEntry bottom() {
    // bottom and second index from the start of the list; they hold this and the stored value only
    // because each accepted statement clears the stack.
    return stack.get(0);
  }

  /** Second element */
  private StackEntry second() {
    return stack.get(1);
  }

  /** Top element */
  private StackEntry top() {
    return stack.get(stack.size() - 1);
  }

  @Override
  public final void visitInsn(int opcode) {
    if (failed) {
      return;
    }
    switch (opcode) {
      case ACONST_NULL:
      case ICONST_M1:
      case ICONST_0:
      case ICONST_1:
      case ICONST_2:
      case ICONST_3:
      case ICONST_4:
      case ICONST_5:
      case LCONST_0:
      case LCONST_1:
      case FCONST_0:
      case FCONST_1:
      case FCONST_2:
      case DCONST_0:
      case DCONST_1:
        // Constant values are not recorded here; only the kind matters to PUTFIELD.
        push(LoadKind.LOAD_CONST);
        break;
      case RETURN:
        // Returning with values left on the stack is not trivial
        if (!stack.isEmpty()) {
          failed = true;
        }
        return;
      // Stack shuffles leave the model untouched; the DUP after NEW adds nothing, since NEW pushed
      // nothing.
      case POP:
      case POP2:
      case DUP:
      case DUP_X1:
      case DUP_X2:
      case DUP2:
      case DUP2_X1:
      case DUP2_X2:
      case SWAP:
        // Ignored
        break;
      // Arithmetic, conversions, array access, ARETURN, ATHROW and every other zero-operand opcode
      // make the constructor non-trivial.
      default:
        failed = true;
        break;
    }
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    switch (opcode) {
      case BIPUSH:
      case SIPUSH:
        push(LoadKind.LOAD_CONST, operand);
        break;
      default:
        failed = true;
        break;
    }
  }

  @Override
  public final void visitVarInsn(int opcode, int varIndex) {
    if (failed) {
      return;
    }
    switch (opcode) {
      case ILOAD:
      case LLOAD:
      case FLOAD:
      case DLOAD:
        push(
            varIndex <= argCount ? LoadKind.LOAD_PARAM : LoadKind.LOAD_LOCAL,
            varIndex);
        break;
      case ALOAD:
        push(
            varIndex <= argCount
                ? ((varIndex == 0) ? LoadKind.LOAD_THIS : LoadKind.LOAD_PARAM)
                : LoadKind.LOAD_LOCAL,
            varIndex);
        break;
      case ISTORE:
      case LSTORE:
      case FSTORE:
      case DSTORE:
        // A primitive local may be stored only from a constant, whose entry is consumed; ASTORE
        // falls to the default and fails.
        if (!stack.isEmpty() && top().kind == LoadKind.LOAD_CONST) {
          pop();
        } else {
          failed = true;
        }
        break;
      default:
        failed = true;
        break;
    }
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    // ANEWARRAY, CHECKCAST and INSTANCEOF fail.
    if (opcode == NEW) {
      // Allocation alone is accepted
    } else {
      failed = true;
    }
  }

  @Override
  public final void visitFieldInsn(
      int opcode, String owner, String name, String descriptor) {
    if (failed) {
      return;
    }
    // Accepts a store into this class when this is at the bottom and above it lies a constant, a
    // JDK construction, a parameter, a static constant or the same field read back (&& binds
    // tighter than ||). ALOAD 0, ILOAD 1, PUTFIELD x gives [THIS, PARAM] and passes; ALOAD 0,
    // ALOAD 0, GETFIELD y, PUTFIELD x gives [THIS, FIELD y] and fails on the name.
    if (opcode == PUTFIELD
        && owner.equals(this.owner.name)
        && stack.size() >= 2
        && bottom().kind == LoadKind.LOAD_THIS
        && (second().kind == LoadKind.LOAD_CONST
            || second().kind == LoadKind.CALL_CTOR
            || second().kind == LoadKind.LOAD_PARAM
            || second().kind == LoadKind.LOAD_STATIC
            || second().kind == LoadKind.LOAD_FIELD
                && name.equals(second().value))) {
      // Assignment to a field of this class from an accepted source
      stack.clear();
    } else if (opcode == GETFIELD
        && owner.equals(this.owner.name)
        && !stack.isEmpty()
        && top().kind == LoadKind.LOAD_THIS) {
      // Replace 'this' by the loaded field of this class
      pop();
      push(LoadKind.LOAD_FIELD, name);
    } else if (opcode == GETSTATIC && owner.equals(this.owner.name)) {
      // The field is found by name among this class's declared fields; a missing, non-static or
      // non-final field, or a descriptor such as String or an array, gives false.
      boolean constField =
          boxedDescriptors.contains(descriptor)
              && this.owner.fields.stream()
                  .filter(f -> f.name.equals(name))
                  .findFirst()
                  .map(
                      f ->
                          (f.access & ACC_STATIC) != 0
                              && (f.access & ACC_FINAL) != 0)
                  .orElse(false);
      if (constField) {
        // Static final field of this class with a primitive or boxed type
        push(LoadKind.LOAD_STATIC, name);
      } else {
        failed = true;
      }
    } else {
      // PUTSTATIC and field access on other classes fail.
      failed = true;
    }
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean itf) {
    if (failed) {
      return;
    }
    // Branches are tried in order. The first accepts <init> on the superclass, or a same-class
    // constructor with that descriptor that is itself trivial, and clears the stack. The second
    // models NEW X; DUP; INVOKESPECIAL X.<init>()V for a java/ class: after ALOAD 0 the stack is
    // [THIS], NEW and DUP add nothing, and CALL_CTOR yields [THIS, CALL_CTOR] for PUTFIELD.
    if (opcode == INVOKESPECIAL
        && !stack.isEmpty()
        && bottom().kind == LoadKind.LOAD_THIS
        && name.equals("<init>")
        && (owner.equals(this.owner.superName)
            || owner.equals(this.owner.name) && this.owner.methods.stream()
                .anyMatch(m -> m.name.equals(name) && m.desc.equals(desc)
                    && isTrivialConstructor(m, this.owner)))) {
      // Constructor of the superclass, or a trivial constructor of this class
      stack.clear();
    } else if (opcode == INVOKESPECIAL
        && !stack.isEmpty()
        && bottom().kind == LoadKind.LOAD_THIS
        && !this.owner.name.startsWith("java/")
        && owner.startsWith("java/")
        && name.equals("<init>")
        && desc.equals("()V")) {
      // No-argument constructor of a JDK class called from a non-JDK class
      push(LoadKind.CALL_CTOR);
    } else if ((opcode == INVOKESTATIC && boxingMethods.contains(memberKey(owner, name, desc)))
        || ((opcode == INVOKEVIRTUAL
                && unboxingMethods.contains(memberKey(owner, name, desc))
                && !stack.isEmpty()))) {
      // Boxing and unboxing calls are accepted
    } else {
      // Boxing and unboxing calls leave the stack as is, so a boxed parameter keeps its PARAM
      // kind; any other call fails.
      failed = true;
    }
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String desc, Handle bsm, Object... args) {
    // Invokedynamic, and in the callbacks below jumps, increments, switches, multi-dimensional
    // arrays and exception handlers, all rule out triviality.
    failed = true;
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    failed = true;
  }

  @Override
  public final void visitLdcInsn(Object cst) {
    // An LDC String or Class constant also counts as a constant source for PUTFIELD.
    push(LoadKind.LOAD_CONST, cst);
  }

  @Override
  public final void visitIincInsn(int var, int increment) {
    failed = true;
  }

  @Override
  public final void visitTableSwitchInsn(
      int min, int max, Label dflt, Label... labels) {
    failed = true;
  }

  @Override
  public final void visitLookupSwitchInsn(
      Label dflt, int[] keys, Label[] labels) {
    failed = true;
  }

  @Override
  public final void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    failed = true;
  }

  @Override
  public final void visitTryCatchBlock(
      Label start, Label end, Label handler, String type) {
    failed = true;
  }

  /** Analyzed method */
  private final MethodNode method;
  /** Owner class */
  private final ClassNode owner;
  /** Number of arguments */
  private final int argCount;
  /** Simulated operand stack */
  private ArrayList<StackEntry> stack;
  /** Set to true when bad bytecode is visited */
  private boolean failed;
}
