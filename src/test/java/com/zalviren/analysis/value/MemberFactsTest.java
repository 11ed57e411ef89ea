/*
 * Checks three analyses that each report one fact as an Optional. GetterFinder names the field a
 * getter returns, SetterAnalyzer names the single field a setter writes, and FactoryFinder names,
 * in dotted form, the class a factory creates. Each gets a method node of the nested Holder and
 * Holder's internal name, and a field counts only when it is read from or written to this. One
 * test assembles a method with ASM to check that a long result fills two stack slots.
 */
package com.zalviren.analysis.value;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.analysis.getter.GetterFinder;
import com.zalviren.analysis.purity.SetterAnalyzer;
import com.zalviren.analysis.stack.FactoryFinder;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.testing.Classes;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The getter, setter and factory facts, read through {@link TypedValue}s. */
class MemberFactsTest {
    private static final String OWNER = "com/zalviren/analysis/value/MemberFactsTest$Holder";

    static class Holder {
        /**
         * A static instance lets getOtherName read name from a Holder that is not this.
         */
        static final Holder INSTANCE = new Holder();
        String name;
        int count;
        String photoUrl;

        String getName() {
            return name;
        }

        String getOtherName() {
            return INSTANCE.name;
        }

        void setCount(final int c) {
            this.count = c;
        }

        void setPhotoUrl(final String url) {
            this.photoUrl = url;
        }

        void setOther(final Holder other, final int c) {
            other.count = c;
        }

        void setBoth(final int c) {
            count = c;
            name = "x";
        }

        static Holder create() {
            return new Holder();
        }

        static Holder either(final Holder h, final boolean b) {
            return b ? h : new Holder();
        }

        static Holder orNull(final boolean b) {
            return b ? null : new Holder();
        }
    }

    @Test
    void getterFinderNamesTheReturnedField() {
        assertEquals(Optional.of("name"), GetterFinder.findGetterField(method("getName"), OWNER));
    }

    @Test
    void setterAnalyzerNamesTheSoleWrittenField() {
        assertEquals(Optional.of("count"), SetterAnalyzer.analyzeSetter(method("setCount"), OWNER));
        assertEquals(Optional.of("photoUrl"), SetterAnalyzer.analyzeSetter(method("setPhotoUrl"), OWNER));
        // setBoth writes two fields, so there is no single setter field.
        assertEquals(Optional.empty(), SetterAnalyzer.analyzeSetter(method("setBoth"), OWNER));
    }

    @Test
    void factoryFinderNamesTheCreatedType() {
        assertEquals(Optional.of("com.zalviren.analysis.value.MemberFactsTest$Holder"),
            FactoryFinder.findFactoryType(method("create"), OWNER));
        // One path returns null and the other a new Holder, and this still counts as a factory.
        assertEquals(Optional.of("com.zalviren.analysis.value.MemberFactsTest$Holder"),
            FactoryFinder.findFactoryType(method("orNull"), OWNER));
        // either may return the caller's argument instead of a new object, so it is not a factory.
        assertEquals(Optional.empty(), FactoryFinder.findFactoryType(method("either"), OWNER));
    }

    @Test
    void longFromASyntheticAccessorTakesTwoSlots() {
        // static Object make() { access$000(); return new Object(); } -- the accessor's long result is popped
        final MethodNode make = new MethodNode(ACC_STATIC, "make", "()Ljava/lang/Object;", null, null);
        make.visitMethodInsn(INVOKESTATIC, OWNER, "access$000", "()J", false);
        // POP2 drops the long as one two-slot value, which leaves the stack empty before NEW.
        make.visitInsn(POP2);
        make.visitTypeInsn(NEW, "java/lang/Object");
        make.visitInsn(DUP);
        make.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        make.visitInsn(ARETURN);
        // Max stack 2 covers the long and, later, the new reference with its DUP; a static method
        // with no arguments needs no locals.
        make.visitMaxs(2, 0);
        assertEquals(Optional.of("java.lang.Object"), FactoryFinder.findFactoryType(make, OWNER));
    }

    @Test
    void onlyThisCountsAsThis() {
        // getOtherName reads INSTANCE.name and setOther writes other.count, neither on this, so
        // both are rejected.
        assertEquals(Optional.empty(), GetterFinder.findGetterField(method("getOtherName"), OWNER));
        assertEquals(Optional.empty(), SetterAnalyzer.analyzeSetter(method("setOther"), OWNER));
    }

    private static MethodNode method(final String name) {
        return Classes.method(Holder.class, name);
    }
}
