/*
 * Collects the header of one compiled class through ASM's visitor callbacks. Besides what the ASM
 * base class fills in, it records whether the class is anonymous or local and names its enclosing
 * class. Callers run it through a class reader, then read the public fields or call parentNames.
 */
package com.zalviren.advice;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A ClassNode specialized for reading class header only
 */
public final class ClassHeaderNode extends ClassNode {
    private int classAccess;
    private @Nullable String innerName;
    public @Nullable String outerClassName;
    public boolean isAnonymous;
    public boolean isLocal;
    /** True when the class is excluded from testing. */
    public boolean excluded;

    public ClassHeaderNode() {
        super(Opcodes.ASM9);
    }

    @Override
    public final void visit(
            int version,
            int access,
            String name,
            String signature,
            String superName,
            String[] interfaces) {
        super.visit(version,
              access,
              name,
              signature,
              superName,
              interfaces);
        classAccess = access;
    }

    @Override
    public final void visitInnerClass(
            String name,
            @Nullable String outerName,
            @Nullable String innerName,
            int access) {
        super.visitInnerClass(name, outerName, innerName, access);
        // this.name is set by super.visit, so this check needs visit to run first; an InnerClasses
        // entry that names this class itself describes its own nesting, and that entry's flags
        // replace the header access.
        if (this.name.equals(name)) {
            this.access = access;
            this.innerName = innerName;
            if (outerName != null) {
                this.outerClassName = outerName;
            }
            // Per the InnerClasses attribute, a null inner name marks an anonymous class and a
            // null outer name marks a local one.
            isAnonymous = innerName == null;
            isLocal = outerName == null;
        }
    }

    @Override
    public final void visitOuterClass(
            String owner,
            String name,
            String descriptor) {
        super.visitOuterClass(owner, name, descriptor);
        outerClassName = owner;
    }

    public final Stream<String> parentNames() {
        // Yields the super name first, then the interfaces, both as internal names; superName is
        // null for java/lang/Object.
        if (superName != null && interfaces != null) {
            return Stream.concat(
                    Stream.of(superName), interfaces.stream());
        } else if (superName != null) {
            return Stream.of(superName);
        } else if (interfaces != null) {
            return interfaces.stream();
        }
        return Stream.empty();
    }
}
