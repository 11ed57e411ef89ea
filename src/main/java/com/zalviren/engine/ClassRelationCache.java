/*
 * Answers, for a class and a viewpoint class, which of the class and its known subtypes pass a
 * visibility rule, and memoizes each answer under the key className@relativeTo. Candidates are the
 * class plus the hierarchy scanner's subtype names that pass ClassFilter.isAccepted. findVisible
 * and findOverridable also require a record from the ReflectionOracle, while findMatchingNames
 * works only from the scanner's modifiers and names. clear empties the three memo maps together
 * with the shared access checker and scanner, returning the summed counts.
 */
package com.zalviren.engine;

import com.zalviren.cover.commons.lazy.Memoizer;
import com.zalviren.cover.commons.reflect.ClassFilter;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.visibility.VisibilityChecker;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

final class ClassRelationCache implements ClearableCloseable {
    private final MemoizingMap<String, Set<ClassKey>> visibleCache = new MemoizingMap<>();
    private final MemoizingMap<String, Set<ClassKey>> overridableCache = new MemoizingMap<>();
    private final MemoizingMap<String, Set<String>> matchingNamesCache = new MemoizingMap<>();

    private final ReflectionOracle classRecords;

    private final VisibilityChecker accessChecker;
    private final ClassInfoScanner hierarchy;

    public ClassRelationCache(
            final ReflectionOracle classRecords,
            final VisibilityChecker accessChecker,
            final ClassInfoScanner hierarchy) {

        this.classRecords = classRecords;
        this.accessChecker = accessChecker;
        this.hierarchy = hierarchy;
    }

    final Set<ClassKey> findVisible(final String className, final String relativeTo) {
        return this.visibleCache.getOrCompute(
                className + "@" + relativeTo,
                key -> collectMatching(
                        className,
                        entry -> {
                            final String candidate = entry.name;
                            final boolean isChild = VisibilityChecker.isDirectChildOf(candidate, relativeTo);

                            final ClassInfo2 kind = this.classRecords.lookupClass(candidate);
                            // Memoized so the factory-method lookup runs at most once per
                            // candidate, and only when the constructor flags do not already decide
                            // the answer.
                            final Supplier<Boolean> hasMethods =
                                    Memoizer.memoize(
                                            () -> !this.classRecords.getFactoryMethods(candidate).isEmpty());

                            final boolean constructible =
                                    kind.hasPackageConstructors || kind.hasPublicConstructors || hasMethods.get();

                            // Private, interface and abstract classes cannot be instantiated directly
                            if (constructible && (kind.access
                                    & (Opcodes.ACC_PRIVATE | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)) == 0) {
                                // A public class passes with public constructors, as a direct
                                // child of relativeTo, or with factory methods; a public class
                                // whose only constructors are package ones and that is not a
                                // direct child passes only if it has factory methods.
                                if (this.accessChecker.isPublicMember(kind)) {
                                    return kind.hasPublicConstructors || isChild || hasMethods.get();
                                }

                                // A non-public class passes only as a direct child that the
                                // checker reports as not private.
                                if (isChild && this.accessChecker.isNotPrivateMember(kind)) {
                                    return true;
                                }
                            }

                            return false;
                        }));
    }

    final Set<ClassKey> findOverridable(final String className, final String relativeTo) {
        return this.overridableCache.getOrCompute(
                className + "@" + relativeTo,
                key -> collectMatching(
                        className,
                        entry -> {
                            final ClassInfo2 kind = entry.kind;
                            final boolean isChild = VisibilityChecker.isDirectChildOf(entry.name, relativeTo);

                            // Unlike findVisible, constructors, factory methods and the interface
                            // or abstract flags play no part here; only privacy and the child
                            // relation count.
                            if ((kind.access & Opcodes.ACC_PRIVATE) == 0) {
                                if (this.accessChecker.isPublicMember(kind)) {
                                    return true;
                                }

                                if (isChild && this.accessChecker.isNotPrivateMember(kind)) {
                                    return true;
                                }
                            }

                            return false;
                        }));
    }

    private Set<ClassKey> collectMatching(final String className, final Predicate<ClassKey> predicate) {
        // An unknown root gives an empty set; subtypes with no record are dropped further down
        // instead of failing.
        if (this.classRecords.lookupClass(className) == null) {
            return Collections.emptySet();
        }

        // The root is a candidate too, so a class that passes appears in its own result.
        return Stream.concat(Stream.of(className), this.hierarchy.getSubtypeNames(className))
                .filter(ClassFilter::isAccepted)
                .map(name -> {
                    return Optional.ofNullable(this.classRecords.lookupClass(name))
                            .map(kind -> {
                                return new ClassKey(name, kind);
                            });
                })
                .filter(Optional::isPresent).map(Optional::get)
                .filter(predicate)
                .collect(StreamCollectors.toSet());
    }

    @Override
    public final int clear() {
        // Also clears the shared access checker and hierarchy scanner, so their counts are part of
        // the total.
        return this.accessChecker.clear()
                + this.visibleCache.clear()
                + this.overridableCache.clear()
                + this.hierarchy.clear()
                + this.matchingNamesCache.clear();
    }

    final Set<String> findMatchingNames(final String className, final String relativeTo) {
        return this.matchingNamesCache.getOrCompute(
                className + "@" + relativeTo,
                key -> {
                    // Asks the scanner, not the ReflectionOracle, so classes the scanner knows but
                    // the oracle lacks can still be returned.
                    if (!this.hierarchy.isKnownClass(className)) {
                        return Collections.emptySet();
                    }

                    return Stream.concat(Stream.of(className), this.hierarchy.getSubtypeNames(className))
                            .filter(ClassFilter::isAccepted).filter(candidate -> {
                                final boolean isChild = VisibilityChecker.isDirectChildOf(candidate, relativeTo);
                                // Same rule as findOverridable, applied to names: non-private, and
                                // either public or a direct child that is not private.
                                if ((this.hierarchy.getClassModifiers(candidate) & Opcodes.ACC_PRIVATE) == 0) {
                                    if (this.accessChecker.isPublicClass(candidate)) {
                                        return true;
                                    }

                                    if (isChild && this.accessChecker.isNotPrivateClass(candidate)) {
                                        return true;
                                    }
                                }

                                return false;
                            }).collect(StreamCollectors.toSet());
                });
    }
}
