package com.zalviren.testability;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodNames;
import com.zalviren.cover.commons.reflect.InnerClasses;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.fuzz.bytecode.InvocationCollector;
import com.zalviren.constructor.trivial.TrivialCtorVisitor;
import com.zalviren.fuzz.sets.MethodSets;
import com.zalviren.analysis.getter.TrivialGetterChecker;
import com.zalviren.analysis.interfaces.SpringCallbackMatcher;
import com.zalviren.analysis.nonbranching.NonBranchingDetector;
import com.zalviren.analysis.purity.TrivialSetterCheck;
import com.zalviren.visibility.EnclosingClassInfo;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Classifies the methods of a class by the reason they are or are not worth testing. */
public class MethodTestabilityClassifier {
  private String className;
  private ClassNode classNode;

  static {
    Loggers.getLogger(MethodTestabilityClassifier.class);
  }

  /**
   * Creates a classifier for one class.
   *
   * @param className name of the class
   * @param classNode class node of the class to analyze
   */
  public MethodTestabilityClassifier(final String className, final ClassNode classNode) {

    this.className = className;
    this.classNode = classNode;
  }

  /** Returns a map of methods (keyed by asm signature) along with the testability reason */
  public final Map<MethodSignature, TestabilityReason> classifyMethods() {
    final String name = this.className;
    final ClassNode classNode = this.classNode;

    MethodSets.Collected privateMethods = new MethodSets.Collected();
    /*
     * First pass over methods: a private method (or any method of a private class)
     * that is not invoked explicitly from another method, is not a serialization
     * method, and whose class neither uses invokedynamic nor has inner classes,
     * goes to the secondary (dead private) bucket.
     *
     * All other methods of private classes and private methods are put in the
     * primary bucket.
     */
    Pair<Set<MethodReference>, Boolean> classInvocationResult =
        InvocationCollector.analyzeClass(classNode);
    EnclosingClassInfo classInfo =
        EnclosingClassInfo.forClassNode(classNode);
    for (MethodNode mn : classNode.methods) {

      boolean isPrivateClass = (classInfo.access & Modifier.PRIVATE) != 0;
      boolean isPrivateMethod = (mn.access & Modifier.PRIVATE) != 0;

      // Methods that are neither private nor in a private class land in neither bucket. In the
      // second pass they skip both private checks.
      if (!isPrivateClass && !isPrivateMethod) {
        continue;
      }

      MethodReference mc = MethodReference.of(name, mn.name, mn.desc);
      // The serialization runtime calls these reflectively, so they never appear as explicit calls
      // but must not count as dead.
      boolean hasNoopWriteObject =
          "writeObject".equals(mc.methodName) && "(Ljava/io/ObjectOutputStream;)V".equals(mc.descriptor);

      boolean hasNoopReadObject =
          "readObject".equals(mc.methodName) && "(Ljava/io/ObjectInputStream;)V".equals(mc.descriptor);

      boolean hasNoopReadObjectNoData =
          "readObjectNoData".equals(mc.methodName) && "()V".equals(mc.descriptor);

      boolean hasNoopWriteReplace =
          "writeReplace".equals(mc.methodName) && "()Ljava/lang/Object;".equals(mc.descriptor);
      boolean hasNoopReadResolve =
          "readResolve".equals(mc.methodName) && "()Ljava/lang/Object;".equals(mc.descriptor);
      boolean hasNoopSerializationMethod = hasNoopWriteObject
          || hasNoopReadObject
          || hasNoopReadObjectNoData
          || hasNoopWriteReplace
          || hasNoopReadResolve;

      // These flags apply to the whole class. Any invokedynamic or inner class keeps every private
      // method out of the dead bucket, because calls through method handles or from inner classes
      // may not appear as explicit invocations.
      boolean invokesDynamic = classInvocationResult.second;
      boolean hasInnerClasses =
          !InnerClasses.of(classNode)
              .isEmpty();
      MethodSignature anl = mc.signature();

      // Not deleted if called explicitly from another method, the class uses
      // invokedynamic or has inner classes, or it is a serialization method
      boolean notDeleted =
          classInvocationResult.first.contains(mc)
              || hasNoopSerializationMethod
              || invokesDynamic
              || hasInnerClasses;
      // Only private methods can be dead. A non-private method of a private class always goes to
      // primary, even when nothing calls it.
      if (isPrivateMethod && !notDeleted) {
        privateMethods.secondary.add(anl);
      } else {
        privateMethods.primary.add(anl);
      }
    }

    Map<MethodSignature, TestabilityReason> res = new LinkedHashMap<>();
    // ASM sets outerClass only for local and anonymous classes, so member classes are not treated
    // as inner here.
    boolean isInnerClass = (classNode.outerClass != null);

    for (MethodNode mn : classNode.methods) {
      MethodSignature anl = MethodSignature.of(mn.name, mn.desc);

      // This is the default when none of the checks below match.
      TestabilityReason r = TestabilityReason.ShouldBeTested;

      /*
       * Note: the ordering of these if statements is important; the first
       * matching condition decides the reason.
       */
      if (isSynthetic(mn) && !res.containsKey(anl)) {
        // A synthetic method gets this reason here only if no earlier method with the same name
        // and descriptor was recorded. Otherwise it falls through to the later checks, and the put
        // below replaces the earlier entry's reason.
        r = TestabilityReason.SyntheticMethod;
      } else if (isStaticInitializer(mn)) {
        r = TestabilityReason.SyntheticMethod;
      } else if (MethodNames.isSynthetic(mn.name)) {
        r = TestabilityReason.SyntheticMethod;
      } else if (isEnumValuesOrValueOf(mn, classNode)) {
        // compiler-generated values() and valueOf(String) of an enum
        r = TestabilityReason.SyntheticMethod;
      } else if (privateMethods.primary.contains(anl)) {
        r = TestabilityReason.PrivateMethod;
      } else if (privateMethods.secondary.contains(anl)) {
        r = TestabilityReason.DeadPrivateMethod;
      } else if (isInnerClass) {
        // This comes after the private checks, so private methods of local or anonymous classes
        // keep PrivateMethod or DeadPrivateMethod.
        r = TestabilityReason.AnonInnerClass;
      } else if (isNonAbstractMethodInAbstractClass(anl, classNode.access, mn.access)) {
        r = TestabilityReason.NonAbstractMethodInAbstractClass;
      } else if (isAbstractOrInterfaceMethod(anl, classNode.access, mn.access)) {
        r = TestabilityReason.AbstractOrInterfaceMethod;
      } else if (isTrivialConstructor(mn)) {
        r = TestabilityReason.TrivialConstructor;
      } else if (TrivialGetterChecker.isTrivialGetter(mn, this.className, classNode.fields)) {
        r = TestabilityReason.TrivialGetter;
      } else if (TrivialSetterCheck.isTrivialSetter(mn, this.className)) {
        r = TestabilityReason.TrivialSetter;
      } else if (anl.name.equals("toString") && anl.descriptor.equals("()Ljava/lang/String;")
          && (mn.access & Modifier.PUBLIC) == Modifier.PUBLIC
          && NonBranchingDetector.isNonBranching(mn, this.className)) {
        r = TestabilityReason.OtherTrivialMethod;
      } else if (SpringCallbackMatcher.isSpringCallback(mn, this.classNode)) {
        r = TestabilityReason.FrameworkConfigCallback;
      } else if (anl.name.equals("main") && anl.descriptor.equals("([Ljava/lang/String;)V")
          && (mn.access & (Modifier.PUBLIC | Modifier.STATIC)) == (Modifier.PUBLIC | Modifier.STATIC)) {
        r = TestabilityReason.MainMethod;
      } else if (isEmpty(mn)) {
        r = TestabilityReason.EmptyMethod;
      } else if (isBuilder(classNode, anl)) {
        // A method returning the class's builder is grouped with trivial constructors.
        r = TestabilityReason.TrivialConstructor;
      }

      res.put(anl, r);
    }
    return res;
  }

  // A no-argument constructor whose body the visitor considers trivial.
  private static boolean isTrivialConstructor(MethodNode mn) {
    // Only no-argument constructors are ever checked for triviality.
    if (!mn.name.equals("<init>") || !mn.desc.equals("()V")) {
      return false;
    }
    TrivialCtorVisitor visitor = new TrivialCtorVisitor();
    mn.accept(visitor);
    return visitor.isTrivial();
  }

  /**
   * For example, "void f() {}" compiles to a label, a line number and RETURN, so it is empty. A
   * method that returns a value through ARETURN or IRETURN is not. Abstract and native methods
   * have no instructions and also count as empty.
   */
  private static boolean isEmpty(MethodNode mn) {
    // Empty when only pseudo-instructions come before the first RETURN, or there are none at all.
    final Iterator<AbstractInsnNode> iterator = mn.instructions.iterator();
    while (iterator.hasNext()) {
      final int opcode = iterator.next().getOpcode();
      if (opcode == Opcodes.RETURN) {
        return true;
      }
      if (opcode != -1) { // -1 for instructions like labels, line numbers etc.
        return false;
      }
    }
    return true;
  }

  private static boolean isStaticInitializer(MethodNode mn) {
    return mn.name.equals("<clinit>");
  }

  /**
   * isSynthetic.
   *
   * @param mn methodNode
   * @return true if synthetic
   */
  public static boolean isSynthetic(MethodNode mn) {
    if ((mn.access & Opcodes.ACC_SYNTHETIC) != 0) {
      return true;
    }
    return false;
  }

  private static boolean isEnumValuesOrValueOf(final MethodNode mn, final ClassNode clas) {
    final boolean enclosingClass =
        (clas.access & Opcodes.ACC_ENUM) != 0;
    final boolean methodStatic =
        (mn.access & Opcodes.ACC_STATIC) != 0;
    Type[] args = Type.getType(mn.desc).getArgumentTypes();
    // The return type of values() is not checked. valueOf must take exactly one String, and both
    // must be static in an enum.
    final boolean enumValues =
        mn.name.equals("values") && args.length == 0;
    final boolean valueOf =
        mn.name.equals("valueOf")
            && args.length == 1
            && args[0].equals(Type.getType(String.class));
    return enclosingClass && methodStatic && (enumValues || valueOf);
  }

  /**
   * Weak utility to just identify with simple syntactic qualities that the method could be
   * externally callable, not checking side effects or transitive calls to other private methods
   * that would make method not externally callable.
   *
   * @param classNode the class
   * @param methodNode the method
   * @return
   * <ul>
   *     <li>true: the method could be externally callable, and so perhaps worthy of testing</li>
   *     <li>false: the method is not worthy of testing</li>
   * </ul>
   *
   */
  public static boolean isExternallyVisible(ClassHeaderNode classNode, MethodNode methodNode) {
    // An excluded class, a private class or a private method always ends the check with false.
    if (classNode.excluded
        || Modifier.isPrivate(classNode.access)
        || Modifier.isPrivate(methodNode.access)) {
      return false; // not worthy of testing
    }
    // remaining class isn't private
    // and also method isn't private
    if (isStaticInitializer(methodNode)
        || MethodNames.isSynthetic(methodNode.name)
        || isEnumValuesOrValueOf(methodNode, classNode)
        || isSynthetic(methodNode)) {
      return false; // not worthy of testing
    } // possible worthy of testing

    MethodSignature mKey = MethodSignature.of(methodNode.name, methodNode.desc);
    // This must run before the abstract check, which would otherwise return false for concrete
    // methods of abstract types.
    if (isNonAbstractMethodInAbstractClass(mKey, classNode.access, methodNode.access)) {
      return true;
    }

    if (isAbstractOrInterfaceMethod(mKey, classNode.access, methodNode.access)) {
      return false; // not worthy of testing
    }

    return true;
  }

  private static boolean isNonAbstractMethodInAbstractClass(
      MethodSignature anl, int classAccess, int methodAccess) {
    if (anl.isConstructor() || anl.isStaticInitializer()) {
      return false;
    }

    // Interfaces count as well, so default methods of an interface match. Static methods and
    // constructors are excluded and may end up as ShouldBeTested.
    if ((classAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) == 0) {
      return false;
    }

    if ((methodAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) == 0) {
      return true;
    }

    return false;
  }

  private static boolean isAbstractOrInterfaceMethod(
      MethodSignature anl, int classAccess, int methodAccess) {
    if ((classAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) == 0) {
      return false;
    }

    // Constructors and static initializers of abstract classes and interfaces are grouped with
    // abstract methods.
    if ((methodAccess & Opcodes.ACC_ABSTRACT) != 0 || anl.isConstructor() || anl.isStaticInitializer()) {
      return true;
    }

    return false;
  }

  /**
   * Checks whether the method returns the first inner builder class of the class.
   *
   * @param classNode the class declaring the method
   * @param anl the signature of the method to check
   * @return true if the method is a builder, false otherwise
   */
  private static boolean isBuilder(ClassNode classNode, MethodSignature anl) {
    List<InnerClassNode> inner = InnerClasses.of(classNode);
    if (inner == null || inner.isEmpty()) {
      return false;
    }
    // Only the first inner class named like a builder is considered. For inner name
    // com/x/Foo$Builder, the descriptor "()Lcom/x/Foo$Builder;" matches because the return type
    // ends it.
    return inner.stream().filter(x -> isBuilderClass(x))
        .findFirst()
        .filter(y -> anl.descriptor.endsWith(")L" + y.name + ";"))
        .isPresent();
  }

  private static boolean isBuilderClass(InnerClassNode m) {
    if (m.innerName != null && m.innerName.endsWith("Builder")) {
      return true;
    }
    return false;
  }
}
