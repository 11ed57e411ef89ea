/*
 * Indexes every single-parameter method by the pair of its parameter type and return type, so
 * callers can ask which methods turn one type into another. It reads both parsed class files and
 * precomputed records. Each qualifying method becomes an IndexEntry holding one MethodReference,
 * and the base class merges entries with the same pair into one sorted set. findMethods builds the
 * same key string and returns the matching set.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassSource;
import com.zalviren.indexing.ClassIndexFilter;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class FactoryMethodIndex extends AbstractMethodIndex<FactoryMethodIndex.IndexEntry> {
    private static final Logger LOGGER = Loggers.getLogger(FactoryMethodIndex.class);

    public FactoryMethodIndex(final Classpath classpath, final PrecomputedIndex classRecordIndex) {
        super(classpath, classRecordIndex);
    }

    @Override
    protected final boolean shouldIndex(final String className) {
        // Names that ClassIndexFilter rejects are skipped before parsing.
        return ClassIndexFilter.isClassToBeIndexed(className);
    }

    @Override
    protected Stream<IndexEntry> indexClass(final ClassSource.ClassNodeSourceEntry classNodeSource) {
        final String classDotName = ClassNames.toJavaName(classNodeSource.getType().getClassName());
        // Every method is considered regardless of access or static flags; only the descriptor's
        // parameter count decides.
        return classNodeSource.getClassNode().methods.stream()
                .map(method -> keyOf(method.desc)
                        .map(key -> new IndexEntry(
                                key.getArgumentType(),
                                key.getReturnType2(),
                                MethodReference.of(classDotName, method.name, method.desc))))
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    public static Optional<ArgumentReturnKey> keyOf(final String descriptor) {
        if (Type.getMethodType(descriptor).getArgumentTypes().length == 1) {
            final Type argType = Type.getMethodType(descriptor).getArgumentTypes()[0];
            final Type returnType = Type.getMethodType(descriptor).getReturnType();

            return Optional.of(
                    new ArgumentReturnKey(
                            argType.getClassName(),
                            returnType.getClassName()));
        }

        return Optional.empty();
    }

    @Override
    protected final Stream<IndexEntry> indexEntry(final String classInternalName, final ClassInfo2 classInfo) {
        return classInfo
                .methods
                .entrySet()
                .stream()
                .map(independentEntry -> {
                    // Each method key is bound to classInternalName through inClass, while its
                    // descriptor alone decides the index key.
                    final MethodReference method = independentEntry.getKey().inClass(classInternalName);
                    return keyOf(independentEntry.getKey().descriptor).map(
                            key -> new IndexEntry(key.getArgumentType(), key.getReturnType2(), method));
                })
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    public final SortedSet<MethodReference> findMethods(
            final String argumentType,
            final String returnType) {
        // An absent key yields an empty sorted set; otherwise the entry's own set is returned, not
        // a copy.
        return Optional.ofNullable(
                getEntry(
                        ArgumentReturnKey.toKeyString(argumentType, returnType)))
                .map(o -> o.methods)
                .orElseGet(Collections::emptySortedSet);
    }

    protected static final class IndexEntry implements AbstractMethodIndex.CacheEntry {
        private ArgumentReturnKey key;
        /**
         * The TreeSet keeps references in MethodReference order and keeps one of any that compare
         * equal, so a method found in both sources is stored once.
         */
        private final SortedSet<MethodReference> methods = new TreeSet<>();

        private IndexEntry(final String argumentType, final String returnType, final MethodReference method) {
            this.key = new ArgumentReturnKey(argumentType, returnType);
            methods.add(method);
        }

        @Override
        public final String getKey() {
            return ArgumentReturnKey.toKeyString(
                    this.key.getArgumentType(),
                    this.key.getReturnType2());
        }

        @Override
        public final AbstractMethodIndex.CacheEntry merge(final AbstractMethodIndex.CacheEntry other) {
            // Adds the other entry's methods into this one and returns this entry, which is
            // changed in place; the assert is checked only when assertions are enabled.
            final IndexEntry that = (IndexEntry) other;

            assert this.key.equals(that.key) : String.format("Expected (%s).equals(%s)", this.key, that.key);
            this.methods.addAll(that.methods);

            return this;
        }
    }

    public static final class ArgumentReturnKey {
        private final String argumentType;
        private final String returnType;

        public ArgumentReturnKey(final String argumentType, final String returnType) {
            this.argumentType = argumentType;
            this.returnType = returnType;
        }

        public final String getArgumentType() {
            return this.argumentType;
        }

        public final String getReturnType2() {
            return this.returnType;
        }

        /**
         * Shared by IndexEntry.getKey and findMethods so stored and looked-up keys are built the
         * same way, e.g. java.lang.String and int give java.lang.String->int.
         */
        public static String toKeyString(final String argumentType, final String returnType) {
            return argumentType + "->" + returnType;
        }

        @Override
        public final boolean equals(final Object that) {
            if (this == that) {
                return true;
            }
            if (that == null || getClass() != that.getClass()) {
                return false;
            }
            final ArgumentReturnKey key = (ArgumentReturnKey) that;
            // Equal exactly when both type names match, the same two fields hashCode combines.
            return this.argumentType.equals(key.argumentType) && this.returnType.equals(key.returnType);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(this.argumentType, this.returnType);
        }

    }
}
