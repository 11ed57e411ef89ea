package com.zalviren.engine;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.system.ThreadSetup;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.indexing.PreRunExecutorService;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.AnnotationParameterValue;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.Resource;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import nonapi.io.github.classgraph.concurrency.AutoCloseableExecutorService;

import org.slf4j.Logger;

/**
 * Class info scanner which uses classgraph to determine things about the code under test.
 *
 * <p>Each scan is performed lazily on first use and its result is cached.
 */
public class ClassInfoScanner implements ClearableCloseable {
    private static final Logger logger = Loggers.getLogger(ClassInfoScanner.class);

    /** Scans for the presence of annotations, using classgraph. */
    private final ResettableLazy<ScanResult> annotationScan;
    /** Scans inter-class dependencies using the class loader of the code under test. */
    private final ResettableLazy<ScanResult> dependencyScan;
    /** Scans inter-class dependencies using the class loader of the full classpath. */
    private final ResettableLazy<ScanResult> fullClasspathScan;
    /** The classpath element files of the code under test. */
    private final Supplier<Set<File>> codeUnderTestFiles;

    /**
     * Use at least two threads. The `max`, `min` and `ceil` operations
     * are to ensure the number of cores are treated sensibly.
     */
    private static final int threadCount = Math.max(2, (int) Math.ceil(
        // 75 percent of the available cores (up to a maximum of four)
        Math.min(4.00, Runtime.getRuntime().availableProcessors() * 0.75d)
        // 125 Percent of the available cores.
        + (Runtime.getRuntime().availableProcessors() * 1.25)));

    /** Create a new executor service for use in scanning. */
    private static AutoCloseableExecutorService newExecutor() {
        // Each scan builds its own pool of threadCount threads, closed once the scan returns. With
        // 4 cores threadCount is ceil(min(4, 3.0) + 5.0) = 8; with 1 core it is 0.75 + 1.25 = 2,
        // the floor.
        return new PreRunExecutorService(threadCount, ThreadSetup::prepare);
    }

    /** Creates a new scanner. */
    public ClassInfoScanner(final ClasspathLoaders loaders) {
        // Visibility is ignored so that private and package-private classes, methods and fields
        // are recorded too. getAnnotationValues depends on this to read annotations on non-public
        // methods.
        this.annotationScan = new ResettableLazy<>(() -> {
            try (AutoCloseableExecutorService executor = newExecutor()) {
                return new ClassGraph()
                    .enableClassInfo()
                    .enableAnnotationInfo()
                    .ignoreClassVisibility()
                    .ignoreFieldVisibility()
                    .ignoreMethodVisibility()
                    .overrideClassLoaders(loaders.getClassLoader())
                    .scan(executor, threadCount);
            }
        });
        // Sees only the code-under-test loader. Classes from test dependencies are absent here, so
        // lookups for them return null.
        this.dependencyScan = new ResettableLazy<>(() -> {
            try (AutoCloseableExecutorService executor = newExecutor()) {
                return new ClassGraph()
                    .enableInterClassDependencies()
                    .overrideClassLoaders(loaders.getCodeUnderTestLoader())
                    .scan(executor, threadCount);
            }
        });
        // Same as dependencyScan but over the full loader, so the dependents of library classes
        // are also known.
        this.fullClasspathScan = new ResettableLazy<>(() -> {
            try (AutoCloseableExecutorService executor = newExecutor()) {
                return new ClassGraph()
                    .enableInterClassDependencies()
                    .overrideClassLoaders(loaders.getClassLoader())
                    .scan(executor, threadCount);
            }
        });
        // Computed once and kept across clear(). The LinkedHashSet keeps classpath order and drops
        // duplicate entries. isInCodeUnderTest compares classgraph's element files against this
        // set.
        this.codeUnderTestFiles = new ResettableLazy<>(() -> {
            final Classpath classpath = loaders.getClasspath();
            return classpath.stream()
                .filter(classpath::isCodeUnderTest)
                .map(Path::toFile)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        });
    }

    /**
     * System classes are scanned separately, restricted to the entries of the Java class library classpath.
     * This is a separate, lazy scan object, so it's never scanned unless it's needed; clearing keeps it,
     * closing releases it.
     */
    private final ResettableLazy<ScanResult> systemScan = new ResettableLazy<>(() -> {
        // ClassGraph skips JDK jars and modules unless enableSystemJarsAndModules is set. The
        // filter then keeps only elements on the Java class library classpath.
        final Classpath classpath = Classpath.javaClassLibraryClasspath();
        try (AutoCloseableExecutorService executor = newExecutor()) {
            return new ClassGraph()
                .enableAnnotationInfo()
                .enableSystemJarsAndModules()
                .filterClasspathElements(
                    path -> classpath.isEntry(Paths.get(path))
                ).scan(executor, threadCount);
        }
    });

    /**
     * @param className Name of the class to be examined.
     * @return true if the class is present in the system scan.
     */
    private boolean isSystemClass(final String className) {
        // The first call runs the whole system scan.
        return this.systemScan.get().getClassInfo(className) != null;
    }

    /** Clears the scans and returns the sum of the results. */
    @Override
    public int clear() {
        // systemScan is left out so the JDK is not scanned again after a clear. Only close()
        // resets it.
        return this.annotationScan.clear() + this.dependencyScan.clear() + this.fullClasspathScan.clear();
    }

    /** Clears the scans and releases the system scan. */
    @Override
    public void close() {
        clear();
        this.systemScan.clear();
    }

    /**
     * @param className Name of the class to be examined.
     * @return true if the class is in the classpath of the application under test.
     */
    private boolean isScannedClass(final String className) {
        return this.annotationScan.get().getClassInfo(className) != null;
    }

    /** Whether the class is known to the system scan or to the annotation scan. */
    public final boolean isKnownClass(final String className) {
        // System is checked first. A hit there avoids running the annotation scan at all.
        return isSystemClass(className) || isScannedClass(className);
    }

    /**
     * A class found in both scans gets its system-scan modifiers. An unknown class reports
     * PRIVATE, so callers see it as inaccessible.
     */
    public final int getClassModifiers(final String className) {
        // Special case: We always work with java.lang.Object, even if it is not found.
        if (className.equals(Object.class.getName())) {
            // Answered by reflection without starting any scan.
            return Object.class.getModifiers();
        }
        // System class
        if (isSystemClass(className)) {
            return this.systemScan.get().getClassInfo(className).getModifiers();
        }
        // Scanned class
        if (isScannedClass(className)) {
            return this.annotationScan.get().getClassInfo(className).getModifiers();
        }
        // Unknown class
        return Modifier.PRIVATE;
    }

    /**
     * Returns names of classes which have the annotation
     *
     * @param annotationType the type of annotation to search for
     * @return the fully qualified class names of system and application classes with the given annotation.
     */
    public Stream<String> getAnnotatedClassNames(final String annotationType) {
        // Not deduplicated, so a class present in both scans appears twice.
        return Stream.of(this.systemScan, this.annotationScan)
            .map(Supplier::get)
            .map(scan -> scan.getClassesWithAnnotation(annotationType))
            .flatMap(Collection::stream)
            .map(ClassInfo::getName);
    }

    /**
     * Retrieves the class info for all classes which have the annotation.
     *
     * @param type the type of annotation to search for
     * @return the class information for all application classes which have the annotation.
     */
    public final ClassInfoList getAnnotatedClassInfos(final String type) {
        // Application classes only; the system scan is not consulted.
        return this.annotationScan.get().getClassesWithAnnotation(type);
    }

    /**
     * @param type the type of annotation to search for
     * @return the fully qualified class names of application classes
     * with the given annotation on the class, a method or a field.
     * This method will only return standard classes and will not return interfaces or annotation interfaces.
     */
    public final Set<String> getClassNamesWithAnnotation(final String type) {
        // getStandardClasses drops interfaces and annotation types from each of the three lists.
        final ClassInfoList classes = this.annotationScan.get().getClassesWithAnnotation(type).getStandardClasses();
        final ClassInfoList classesWithMethods =
            this.annotationScan.get().getClassesWithMethodAnnotation(type).getStandardClasses();
        final ClassInfoList classesWithFields =
            this.annotationScan.get().getClassesWithFieldAnnotation(type).getStandardClasses();
        // The TreeSet sorts the names and merges a class found through several lists into one
        // entry.
        return Stream.of(classesWithFields.stream(), classesWithMethods.stream(), classes.stream())
            .flatMap(x -> x)
            .map(ClassInfo::getName)
            .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Copies the annotation parameters from a given AnnotationInfo into the values map.
     *
     * @param annotation Source AnnotationInfo
     * @param values Output map the parameter values are added to.
     */
    private static void copyAnnotationParams(
        @Nullable final AnnotationInfo annotation,
        final MultiMap<String, Object> values) {
        // Null is common: most methods of a class found through a method annotation do not carry
        // the annotation themselves.
        if (annotation != null) {
            //noinspection unchecked
            final Map<String, AnnotationParameterValue> parameterValues = annotation.getParameterValues().asMap();
            parameterValues.forEach((k, v) -> values.put(k, v.getValue()));
        }
    }

    /**
     * Looks for all annotation values on classes and methods which have the given annotation.
     *
     * @param annotation The annotation type to look for.
     * @return Values of parameters for the given annotations in the code under test. E.g.
     * for "Test", we might find "expected = ArithmeticException.class".
     */
    @SuppressWarnings("unchecked")
    public final MultiMap<String, Object> getAnnotationValues(
        final ClassName annotation) {
        //noinspection unchecked
        final MultiMap<String, Object> values = new MultiMap();
        // Notably, the values can only be accessed for a ClassInfo, not for Class.
        for (final ClassInfo type : this.annotationScan.get()
            .getClassesWithAnnotation(annotation.getQualifiedClassName())) {
            final AnnotationInfo annotationInfo = type.getAnnotationInfo(annotation.getQualifiedClassName());
            copyAnnotationParams(annotationInfo, values);
        }
        // Now for method-based annotations.
        for (final ClassInfo type : this.annotationScan.get()
            .getClassesWithMethodAnnotation(annotation.getQualifiedClassName())) {
            // Get all methods, not just public methods.
            for (final MethodInfo member : type.getMethodInfo()) {
                // Unannotated methods yield null and add nothing.
                final AnnotationInfo annotationInfo = member.getAnnotationInfo(annotation.getQualifiedClassName());
                copyAnnotationParams(annotationInfo, values);
            }
        }
        return values;
    }

    /**
     * Resolves subtypes of a class or interface, and returns them as a stream.
     *
     * <p>This includes subtyping by class inheritance, as well as
     * by implementing interfaces.
     *
     * @param className fully qualified class name
     * @return the distinct names of the subtypes found for the given class.
     */
    public final Stream<String> getSubtypeNames(final String className) {
        // Checked before any scan runs, so no scan is triggered for Object.
        if (Object.class.getName().equals(className)) {
            // It is useless to look for all subtypes of Object (which turns out to be all classes).
            // In this case return nothing.
            return Stream.empty();
        }

        final ScanResult systemScan = this.systemScan.get();
        final ScanResult annotationScan = this.annotationScan.get();
        // The system scan is tried first, so for a class in both scans the system ClassInfo is
        // used.
        ClassInfo classInfo = systemScan.getClassInfo(className);
        if (classInfo == null) {
            classInfo = annotationScan.getClassInfo(className);
        }
        if (classInfo == null) {
            return Stream.empty();
        }

        // Direct subtypes known to the system scan.
        final ClassInfoList allDirectSubClasses = getDirectSubtypes(systemScan, classInfo.getName());

        // Direct subtypes known to the annotation scan, of the class and of its system subtypes.
        final Stream<ClassInfo> allDerivedClasses = Stream.concat(
            Stream.of(classInfo),
            allDirectSubClasses.stream()
        ).flatMap(ci -> getDirectSubtypes(annotationScan, ci.getName()).stream());

        // The result holds subtypes from the system scan, plus annotation-scan subtypes of the
        // class and of each of those. distinct removes names reached by both paths.
        return Stream.concat(allDirectSubClasses.stream(), allDerivedClasses)
            .map(ClassInfo::getName)
            .distinct();
    }

    /** @return the direct subtypes of a given type, using the scan result. */
    private static ClassInfoList getDirectSubtypes(final ScanResult scan, final String name) {
        final ClassInfo info = scan.getClassInfo(name);
        // A system subtype is usually absent from the annotation scan; it then contributes
        // nothing.
        if (info == null) {
            return ClassInfoList.emptyList();
        }
        // For an interface, implementers are listed through getClassesImplementing, not through
        // subclasses.
        return info.isInterface() ? scan.getClassesImplementing(name) : scan.getSubclasses(name);
    }

    /**
     * @param className fully qualified class name
     * @return all classnames which depend on className, using the scan of the code under test loader.
     */
    public final Stream<String> getDependentClassNames(final String className) {
        // Uses the code-under-test loader scan. Dependents are filtered to code under test
        // afterwards.
        return findDependentClassNames(className, dependencyScan.get());
    }

    /**
     * Similar to {@link #getDependentClassNames} but uses the scan of the class loader
     * for the full classpath.
     */
    public final Stream<String> getCodeUnderTestDependentClassNames(final String className) {
        // Uses the full-classpath scan. The result is still filtered to classes in the code under
        // test.
        return findDependentClassNames(className, fullClasspathScan.get());
    }

    private Stream<String> findDependentClassNames(
        final String className,
        final ScanResult scan) {

        final ClassInfo classInfo = scan.getClassInfo(className);
        if (classInfo == null) {
            // No information on class scanned, perhaps it was in a different classloader?
            return Stream.empty();
        }

        // The reverse map only has keys for classes that something depends on.
        final ClassInfoList dependentClasses = scan.getReverseClassDependencyMap().get(classInfo);
        if (dependentClasses == null) {
            // No dependent classes.
            return Stream.empty();
        }

        // Each name is checked with isInCodeUnderTest, which also runs the annotation scan if it
        // has not run yet.
        return dependentClasses
            .stream()
            .map(ClassInfo::getName)
            .filter(this::isInCodeUnderTest);
    }

    /**
     * Returns a stream of class names which Classgraph knows about.
     *
     * @return All known class names, which are found in the scanned classpath, or the Java class library.
     */
    public final Stream<String> getAllClassNames() {
        return Stream.of(this.systemScan, this.annotationScan)
            .map(Supplier::get)
            .map(ScanResult::getAllClasses)
            .flatMap(Collection::stream)
            .distinct()
            .map(ClassInfo::getName);
    }

    /**
     * @param className Name of the class to be examined.
     * @return Whether the given class is declared in the given code under test classpath
     */
    public boolean isInCodeUnderTest(final String className) {
        // Gives false when the class is not in the annotation scan or has no classpath element
        // file. Otherwise the file must equal one of the code-under-test entries exactly.
        return Optional.ofNullable(this.annotationScan.get().getClassInfo(className))
            .map(ClassInfo::getResource)
            .map(Resource::getClasspathElementFile)
            .map(this.codeUnderTestFiles.get()::contains)
            .orElse(Boolean.FALSE);
    }

    /**
     * @param type Type of the test annotation to look for.
     * @param countOwn Not used; classes whose names contain "DiffblueTest" are always excluded.
     * @return Number of test methods that are found with given test annotation.
     */
    public final long countTestMethods(final String type, final boolean countOwn) {
        // Only checked with assertions enabled. The comparison is lower-cased, so "Test" passes.
        assert type.toLowerCase().endsWith("test") : "Expected the given annotation is used for tests, given "
            + type + ", but it doesn't end with \"test\"";
        // Find methods that have the annotation.
        final long numMethods = findTestMethods(ScanResult::getClassesWithMethodAnnotation, type, false)
            .filter(m -> m.hasAnnotation(type))
            .count();
        // Public methods of classes with the annotation, which don't have the annotation themselves.
        final long numStandard = findTestMethods(ScanResult::getClassesWithAnnotation, type, false)
            .filter(MethodInfo::isPublic)
            .filter(m -> !m.hasAnnotation(type))
            .count();
        // The two counts do not overlap. Annotated methods are counted in the first; the second
        // counts only public methods of annotated classes that lack the method annotation.
        return numMethods + numStandard;
    }

    /**
     * @param type of annotation being found
     * @param find the classes with/without a method/whole class annotation
     * @param countOwn Whether to include classes that contain the string "DiffblueTest".
     * @return Methods of the classes found.
     */
    private Stream<MethodInfo> findTestMethods(
        final BiFunction<ScanResult, String, ClassInfoList> find,
        final String type,
        final boolean countOwn) {
        // Classes whose name contains the string are dropped unless countOwn is true.
        return find.apply(annotationScan.get(), type)
            .stream()
            .filter(c -> countOwn || !c.getName().contains("DiffblueTest"))
            .flatMap(c -> c.getMethodInfo().stream());
    }

    /**
     * @param pattern Pattern of which paths to return.
     * @return Paths of the scanned resources which match the pattern.
     */
    public final List<String> getResourcePaths(final Pattern pattern) {
        return this.annotationScan.get()
            .getResourcesMatchingPattern(pattern)
            .getPaths();
    }
}
