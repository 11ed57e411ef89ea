package com.zalviren.visibility;

import com.zalviren.cover.commons.reflect.InnerClasses;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Knowledge about the 'enclosing class' for a given class node.
 * 
 * It covers both classes that are nested (inner classes and anonymous types) and those which are not.
 */
public final class EnclosingClassInfo {
  /**
   * The access flags for this class - taken from the inner class entry for nested classes,
   * otherwise the raw access value of the class.
   */
  public final int access;
  
  /**
   * The outer class name as recorded in the inner class entry. If that entry has no outer class
   * name (e.g. for anonymous types) this is <code>&lt;unreachable&gt;</code>. For classes without a
   * matching inner class entry it is null.
   */
  @Nullable 
  public final String outerClassName;
  
  /**
   * Returns the enclosing class information for a given class. Either from the
   * inner class entry describing the class, or the normal class information for
   * the class node.
   * 
   * @param node class header information for the class.
   * @return information about the enclosing class.
   */
  public static EnclosingClassInfo forClassNode(final ClassNode node) {
    // The match uses the internal name, the same form ASM uses in inner class entries.
    final Predicate<InnerClassNode> containsClassNodeName = innerClassNode -> innerClassNode.name.equals(node.name);
    
    final List<InnerClassNode> innerClassNodes = InnerClasses.of(node);

    // A null list is treated as a class with no nesting information.
    if (innerClassNodes == null) {
      return forUnnestedClass(node);
    }
    
    // The first entry naming this class wins. A class whose entries describe only its members
    // falls back to its own access flags. The fallback argument is built even when a match exists.
    return innerClassNodes
        .stream()
        .filter(containsClassNodeName)
        .findFirst()
        .map(EnclosingClassInfo::forInnerClassNode)
        // It may still be a nested class if the information is not available.
        .orElse(forUnnestedClass(node));
  }
  
  /**
   * For example, an access of 0x20021 carrying an ASM pseudo-flag above bit 15 is stored as
   * 0x0021.
   */
  private EnclosingClassInfo(@Nullable final String outerClassName, final int access) {
    this.outerClassName = outerClassName;

    // Keep only the 16 bit access flags of the class file.
    this.access = access & 0xFFFF;
  }
  
  /**
   * Creates an instance of this class from the given {@link InnerClassNode} containing information about an
   * inner class.
   * 
   * @param node the instance node to read the inner/outer classes from
   * @return the enclosing class info
   */
  public static EnclosingClassInfo forInnerClassNode(final InnerClassNode node) {
    // Anonymous and local classes have no outer name in their inner class entry, so they get the
    // placeholder, not null.
    if (node.outerName == null) { 
      return new EnclosingClassInfo("<unreachable>", node.access);
    }
    
    return new EnclosingClassInfo(node.outerName, node.access);
  }

  private static EnclosingClassInfo forUnnestedClass(final ClassNode node) {
    return new EnclosingClassInfo(null, node.access);
  }
}
