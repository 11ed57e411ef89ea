package com.zalviren.indexing;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_BRIDGE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_NATIVE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_STATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_SYNTHETIC;

import com.zalviren.cover.utils.Prefixes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.List;

public enum ClassIndexFilter {
  ;

  static boolean isModuleInfoClass(final String path) {
    return path.equals("module-info.class") || path.endsWith("/module-info.class");
  }

  static boolean isPackageInfoClass(final String path) {
    return path.equals("package-info.class") || path.endsWith("/package-info.class");
  }

  static boolean isVersionedClass(String path) {
    return path.startsWith("META-INF/versions/");
  }

  /** Return true if the given class path should be mentioned in the index. */
  public static boolean isClassToBeIndexed(String path) {
    return path.endsWith(".class")
        && !isPackageInfoClass(path)
        && !isModuleInfoClass(path)
        && !isVersionedClass(path);
  }

  /** Return true if the given node is a concrete, non-native instance method. */
  public static boolean isInstanceMethod(MethodNode node) {
    return (node.access & (ACC_STATIC | ACC_NATIVE | ACC_ABSTRACT)) == 0 &&
        !node.name.equals("<init>");
  }

  /**
   * Return true if the given method has one of the given prefixes
   */
  public static boolean hasPrefixAmong(List<String> prefixes, MethodNode node) {
    return Prefixes.matchesAny(prefixes, node.name.toLowerCase());
  }

  public static boolean isPrivateOrBridgeOrSynthetic(MethodNode node) {
    return (node.access & (ACC_PRIVATE | ACC_BRIDGE | ACC_SYNTHETIC)) != 0;
  }

  /**
   * Return true if the method returns void.
   * 
   * @return true if the method returns void.
   */
  public static boolean returnsVoid(MethodNode node) {
    return Type.getType(node.desc).getReturnType().equals(Type.VOID_TYPE);
  }

  public static boolean isGeneric(MethodNode node) {
    return node.signature != null && node.signature.startsWith("<");
  }
}
