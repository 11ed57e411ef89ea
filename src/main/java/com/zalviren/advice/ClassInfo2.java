/*
 * Holds the analysis results for one class: checksum, reference count, access flags, constructor
 * visibility, nesting, parents, methods keyed by signature, a constant dictionary, source path and
 * testing advice. Instances are made only through ClassInfoBuilder, whose build copies the
 * collections, and the constructor derives bucket from the checksum. Only refcount and
 * inAppClasspath can change after construction. equals and hashCode cover every field except
 * bucket, and toString renders the same fields.
 */
package com.zalviren.advice;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.sandbox.hashing.Buckets;
import com.zalviren.engine.ConstantDictionary;

import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

public final class ClassInfo2 {
    public final long checksum;
    /**
     * Mutable and part of equals and hashCode, so changing it while the instance sits in a
     * hash-based collection leaves it filed under its old hash.
     */
    public int refcount;
    public final int access;
    public final boolean hasPublicConstructors;
    public final boolean hasPackageConstructors;
    /**
     * Also mutable after construction, with the same effect on hashing as refcount.
     */
    public boolean inAppClasspath;
    public final boolean annotatedNoRepositoryBean;
    public final @Nullable String outerClass;
    public final Collection<String> innerClasses;
    public final Collection<String> parents;
    public final Map<MethodSignature, MethodInfo2> methods;
    public final ConstantDictionary dictionary;
    /**
     * Computed once from checksum alone, so two instances with equal checksums always share a
     * bucket.
     */
    public final int bucket;
    public final @Nullable Path sourceFile;
    public final TestingAdviceInformation testingAdvice;

    private ClassInfo2(
            long checksum,
            int refcount,
            int access,
            boolean hasPublicConstructors,
            boolean hasPackageConstructors,
            boolean inAppClasspath,
            boolean annotatedNoRepositoryBean,
            @Nullable String outerClass,
            Collection<String> innerClasses,
            Collection<String> parents,
            Map<MethodSignature, MethodInfo2> methods,
            ConstantDictionary dictionary,
            @Nullable Path sourcePath,
            TestingAdviceInformation testingAdvice) {
        this.checksum = checksum;
        this.access = access;
        this.refcount = refcount;
        this.hasPublicConstructors = hasPublicConstructors;
        this.hasPackageConstructors = hasPackageConstructors;
        this.inAppClasspath = inAppClasspath;
        this.annotatedNoRepositoryBean = annotatedNoRepositoryBean;
        this.outerClass = outerClass;
        this.innerClasses = innerClasses;
        this.parents = parents;
        this.methods = methods;
        this.dictionary = dictionary;
        this.sourceFile = sourcePath;
        this.testingAdvice = testingAdvice;
        // The checksum goes in as its signed decimal string, for example 255 becomes "255" and -1
        // becomes "-1", unlike the hex form toString prints; the other arguments are fixed, so the
        // bucket depends only on the checksum.
        bucket = Buckets.bucketOf(Long.toString(checksum), 5, 0, 1, false);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Class information: ");
        builder.append("checksum=");
        builder.append(Long.toHexString(checksum));
        builder.append("; refcount=");
        builder.append(refcount);
        builder.append("; ");
        // access holds JVM flag bits, which Modifier.toString reads as reflection modifiers, for
        // example 0x0011 prints as "public final"; a class-file bit such as 0x0020 prints as
        // synchronized because the two share that bit.
        builder.append(Modifier.toString(access));
        // Each flag or nullable field is appended only when it is true or non-null, so absent
        // information leaves no segment.
        if (hasPublicConstructors) {
            builder.append("; has public constructors");
        }
        if (hasPackageConstructors) {
            builder.append("; has package-visible constructors");
        }
        if (inAppClasspath) {
            builder.append("; is in app classpath");
        }
        if (annotatedNoRepositoryBean) {
            builder.append("; is annotated NoRepositoryBean");
        }
        if (outerClass != null) {
            builder.append("; outer class=");
            builder.append(outerClass);
        }
        // The collections always print through their own toString, even when empty, as "[]" or
        // "{}".
        builder.append("; inner classes=");
        builder.append(innerClasses);
        builder.append("; parents=");
        builder.append(parents);
        builder.append("; methods=");
        builder.append(methods);
        builder.append("; dictionary=");
        builder.append(dictionary);
        if (sourceFile != null) {
            builder.append("; sourceFile=");
            builder.append(sourceFile);
        }
        builder.append("; testingAdvice=");
        builder.append(testingAdvice);
        return builder.toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof ClassInfo2)) {
            return false;
        }
        ClassInfo2 that = (ClassInfo2) o;
        // The primitive fields are compared first, as cheap early exits before the collection and
        // object comparisons.
        if (this.refcount != that.refcount) {
            return false;
        }
        if (this.checksum != that.checksum) {
            return false;
        }
        if (this.access != that.access) {
            return false;
        }
        if (this.hasPublicConstructors != that.hasPublicConstructors) {
            return false;
        }
        if (this.hasPackageConstructors != that.hasPackageConstructors) {
            return false;
        }
        if (this.inAppClasspath != that.inAppClasspath) {
            return false;
        }
        if (this.annotatedNoRepositoryBean != that.annotatedNoRepositoryBean) {
            return false;
        }
        // Objects.equals treats two nulls as equal, which matters for outerClass and sourceFile.
        if (!Objects.equals(this.outerClass, that.outerClass)) {
            return false;
        }
        if (!Objects.equals(this.innerClasses, that.innerClasses)) {
            return false;
        }
        if (!Objects.equals(this.parents, that.parents)) {
            return false;
        }
        if (!Objects.equals(this.methods, that.methods)) {
            return false;
        }
        if (!Objects.equals(this.dictionary, that.dictionary)) {
            return false;
        }
        if (!Objects.equals(this.sourceFile, that.sourceFile)) {
            return false;
        }
        if (!Objects.equals(this.testingAdvice, that.testingAdvice)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same fields that equals compares, so equal instances get equal hashes; the
        // order differs from equals, which the contract allows.
        return Objects.hash(
                checksum,
                refcount,
                access,
                hasPublicConstructors,
                hasPackageConstructors,
                inAppClasspath,
                annotatedNoRepositoryBean,
                innerClasses,
                outerClass,
                parents,
                methods,
                dictionary,
                sourceFile,
                testingAdvice);
    }

    /**
     * Fluent builder: each setter stores its value and returns this, and unset fields keep the
     * defaults below, so build works even when no setter is called.
     */
    public static final class ClassInfoBuilder {
        private long checksum;
        private int access;
        private int refcount;
        private boolean hasPublicConstructors;
        private boolean hasPackageConstructors;
        private boolean inAppClasspath;
        private boolean annotatedNoRepositoryBean;
        private @Nullable String outerClass;
        /**
         * The empty defaults let build copy without null checks; a null passed to setInnerClasses,
         * setParents or setMethods makes build throw NullPointerException when it copies.
         */
        private Collection<String> innerClasses = Collections.emptyList();
        private Collection<String> parents = Collections.emptyList();
        private Map<MethodSignature, MethodInfo2> methods = Collections.emptyMap();
        /**
         * Created once per builder, so successive build calls without setDictionary give every
         * result the same dictionary instance, which build does not copy.
         */
        private ConstantDictionary dictionary = ConstantDictionary.create();
        private @Nullable Path sourceFile;
        /**
         * Public and without a setter, so callers assign it directly; it defaults to EMPTY.
         */
        public TestingAdviceInformation testingAdvice = TestingAdviceInformation.EMPTY;

        public final ClassInfoBuilder setAccess(int access) {
            this.access = access;
            return this;
        }

        public final ClassInfoBuilder setChecksum(long checksum) {
            this.checksum = checksum;
            return this;
        }

        public final ClassInfoBuilder setRefcount(int refcount) {
            this.refcount = refcount;
            return this;
        }

        public final ClassInfoBuilder setHasPublicConstructors(
                boolean hasPublicConstructors) {
            this.hasPublicConstructors = hasPublicConstructors;
            return this;
        }

        public final ClassInfoBuilder setHasPackageConstructors(
                boolean hasPackageConstructors) {
            this.hasPackageConstructors = hasPackageConstructors;
            return this;
        }

        public final ClassInfoBuilder setInAppClasspath(boolean inAppClasspath) {
            this.inAppClasspath = inAppClasspath;
            return this;
        }

        public final ClassInfoBuilder setAnnotatedNoRepositoryBean(
                boolean annotatedNoRepositoryBean) {
            this.annotatedNoRepositoryBean = annotatedNoRepositoryBean;
            return this;
        }

        public final ClassInfoBuilder setOuterClass(
                @Nullable String outerClass) {
            this.outerClass = outerClass;
            return this;
        }

        public final ClassInfoBuilder setInnerClasses(
                Collection<String> innerClasses) {
            this.innerClasses = innerClasses;
            return this;
        }

        public final ClassInfoBuilder setParents(Collection<String> parents) {
            this.parents = parents;
            return this;
        }

        /**
         * The map is held by reference until build copies it, so changes made to it before build
         * are seen.
         */
        public final ClassInfoBuilder setMethods(Map<MethodSignature, MethodInfo2> methods) {
            this.methods = methods;
            return this;
        }

        public final ClassInfoBuilder setDictionary(
                ConstantDictionary dictionary) {
            this.dictionary = dictionary;
            return this;
        }

        public final ClassInfoBuilder setSourceFile(
                @Nullable Path sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        /**
         * The lists are copied into unmodifiable lists and methods into a new LinkedHashMap, which
         * keeps the given map's iteration order but stays mutable; the dictionary, path and advice
         * are passed as they are. Because of the copies, later changes to the caller's collections
         * or further setter calls do not reach an instance already built.
         */
        public final ClassInfo2 build() {
            return new ClassInfo2(
                    this.checksum,
                    this.refcount,
                    this.access,
                    this.hasPublicConstructors,
                    this.hasPackageConstructors,
                    this.inAppClasspath,
                    this.annotatedNoRepositoryBean,
                    this.outerClass,
                    Collections.unmodifiableList(new ArrayList<>(this.innerClasses)),
                    Collections.unmodifiableList(new ArrayList<>(this.parents)),
                    new LinkedHashMap<>(this.methods),
                    this.dictionary,
                    this.sourceFile,
                    testingAdvice
            );
        }
    }
}
