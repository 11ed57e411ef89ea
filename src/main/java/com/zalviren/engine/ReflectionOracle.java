/*
 * Answers reflective queries about the classes on an analysis classpath by delegating to caches
 * and finders built in the constructor over one shared ClasspathLoaders and a precomputed index.
 * The queries cover class and method access flags, setters, getters, adders and other method
 * roles, subtypes, factory and builder methods, active profiles, annotated components, call
 * relationships, line numbers and testability. The method finders and the dictionary cache read
 * class data through the LocalClassInformationCache, so they share the same ClassInfo2 records.
 * Nearly every query first calls ensureInitialized, which clears all caches when a release is
 * pending or invalid entries are not ignored. close clears and then closes every cache inside a
 * controlled thread domain.
 */
package com.zalviren.engine;

import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassSource;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.advice.TestingAdviceInformation;
import com.zalviren.analysis.constraints.ConstraintCache;
import com.zalviren.analysis.constraints.Constraints;
import com.zalviren.dataflow.AnalysisCache;
import com.zalviren.analysis.getter.GetterFinder;
import com.zalviren.analysis.purity.PropertyNameIndex;
import com.zalviren.testability.MethodTestabilityClassifier;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.visibility.VisibilityChecker;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.methodlookup.CallableMethodFinder;
import com.zalviren.methodlookup.DictionaryLookupCache;
import com.zalviren.methodlookup.MutatorMethodFinder;
import com.zalviren.methodlookup.GetterMethodFinder;
import com.zalviren.methodlookup.LocalClassInformationCache;
import com.zalviren.methodlookup.ObserverMethodFinder;
import com.zalviren.methodlookup.SetterMethodFinder;
import com.zalviren.methodlookup.AdderMethodFinder;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodOptions;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.MethodStrategy;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import io.github.classgraph.ClassRefTypeSignature;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.TypeSignature;

import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ReflectionOracle implements ResourceHandle {
    private static final Logger LOGGER = Loggers.getLogger(ReflectionOracle.class);
    /**
     * Shared KnownTypes instance that supplies the qualified names of the active-profiles,
     * component, configuration, application and controller annotations, plus the framework package
     * prefix used to drop framework classes from component results.
     */
    private static final com.zalviren.cover.commons.types.KnownTypes CONSTANTS =
            com.zalviren.cover.commons.types.KnownTypes.INSTANCE;

    /**
     * Compared by exact string equality in isReactiveType against the erased return class of a
     * controller method.
     */
    private static String MONO_CLASS_NAME = "reactor.core.publisher.Mono";
    private static String FLUX_CLASS_NAME = "reactor.core.publisher.Flux";

    /**
     * Central per-class record cache; the setter, adder, observer, mutator, callable and getter
     * finders and the dictionary cache all read classes through its get method.
     */
    private final LocalClassInformationCache classIndex;
    private final VisibilityChecker accessChecker;
    private final DictionaryLookupCache dictionaryCache;
    private final Classpath classpath;

    private final ClassInfoScanner classHierarchy;
    private final ClassSource classSource;
    private final MethodIndex methodIndex;
    private final FactoryMethodIndex factoryMethodIndex;
    private final BuilderMethodResolver builderMethodResolver;
    private final ClassRelationCache subtypeIndex;

    /**
     * Each finder maps a class's method signatures to strings; getters, setters and adders are
     * exposed as maps, while observers and mutators are exposed only as signature sets.
     */
    private final SetterMethodFinder setterIndex;
    private final AdderMethodFinder adderIndex;
    private final ObserverMethodFinder observerIndex;
    private final MutatorMethodFinder mutatorIndex;
    private final CallableMethodFinder callableIndex;
    private final GetterMethodFinder getterIndex;
    /**
     * Handed to the constraint cache at construction and also queried directly by
     * hasCachedAnalysis, so both see the same cached analyses.
     */
    private final AnalysisCache analysisCache;
    private final ConstraintCache constraintCache;
    /**
     * Every cache built by the constructor; flushPending clears each of them and close then closes
     * them in list order.
     */
    private final List<ClearableCloseable> closeables;
    /**
     * When false, ensureInitialized clears every cache before each query; when true, caches are
     * cleared only on the first query after release has been called.
     */
    private final boolean ignoreInvalid;
    private final PropertyNameIndex propertyNameIndex;

    private final ReferenceIndex referenceIndex;
    /**
     * Set by release and reset by the next ensureInitialized, so in ignore mode one release causes
     * exactly one flush.
     */
    private boolean released;

    private final Function<MethodReference, MethodOptions> methodConfigFactory;
    private final Function<MethodReference, MethodStrategy> methodStrategyFactory;

    /**
     * Construction order matters: the loaders come first because the scanner, class source and
     * constraint cache obtain class loaders from them, the visibility checker needs the class
     * source, classIndex needs the scanner, source and checker, and the six finders and the
     * dictionary cache need classIndex.
     */
    public ReflectionOracle(
            final Classpath classpath,
            final MethodSpecification methodSpecification,
            final PrecomputedIndex precomputedIndex,
            final boolean ignoreInvalid,
            final Function<MethodReference, MethodOptions> methodConfigFactory,
            final Function<MethodReference, MethodStrategy> methodStrategyFactory) {
        this.ignoreInvalid = ignoreInvalid;
        this.methodConfigFactory = methodConfigFactory;
        this.methodStrategyFactory = methodStrategyFactory;
        this.classpath = classpath;
        ClasspathLoaders loaders = new ClasspathLoaders(classpath);
        classHierarchy = new ClassInfoScanner(loaders);
        classSource = new ClassSource(loaders::getClassLoader);
        builderMethodResolver = new BuilderMethodResolver(classpath, precomputedIndex);
        methodIndex = new MethodIndex(classpath, precomputedIndex);
        accessChecker = new VisibilityChecker(classSource::findClassNode);
        // The subtype cache receives this oracle itself, alongside the visibility checker and
        // scanner.
        subtypeIndex = new ClassRelationCache(this, accessChecker, classHierarchy);
        analysisCache = new AnalysisCache(classSource);
        constraintCache = new ConstraintCache(loaders::getClassLoader, analysisCache);
        classIndex = new LocalClassInformationCache(
                classHierarchy, classSource, accessChecker, precomputedIndex, methodSpecification);
        dictionaryCache = new DictionaryLookupCache(classIndex::get, precomputedIndex);
        setterIndex = new SetterMethodFinder(classIndex::get);
        adderIndex = new AdderMethodFinder(classIndex::get);
        observerIndex = new ObserverMethodFinder(classIndex::get);
        mutatorIndex = new MutatorMethodFinder(classIndex::get);
        callableIndex = new CallableMethodFinder(classIndex::get);
        getterIndex = new GetterMethodFinder(classIndex::get);
        // The property index gets two lookups per method: the first returns the string the setter
        // finder maps the method's signature to, and the second the getter finder's string with a
        // name-based fallback. Both lambdas go through getSetters and getGetters and therefore
        // through ensureInitialized on every call.
        propertyNameIndex = new PropertyNameIndex(classSource,
                (MethodReference methodUnderTest) ->
                        getSetters(methodUnderTest.className).get(methodUnderTest.signature()),
                (MethodReference methodUnderTest) -> {
                    String argumentDefault = getGetters(
                            methodUnderTest.className).get(methodUnderTest.signature());
                    // A getter mapping found by the finder wins over the name heuristic below.
                    if (argumentDefault != null) {
                        return argumentDefault;
                    }
                    if (GetterFinder.looksLikeGetterName(methodUnderTest.className,
                            methodUnderTest.methodName)) {
                        // Example: if looksLikeGetterName accepts an unmapped method named
                        // getName, the result is "[getName]"; when it rejects the name, null is
                        // returned.
                        return String.format("[%s]", methodUnderTest.methodName);
                    }
                    return null;
                });
        factoryMethodIndex = new FactoryMethodIndex(classpath, precomputedIndex);
        referenceIndex = new ReferenceIndex(classpath, precomputedIndex);
        // Arrays.asList gives a fixed-size list, so a new cache must be added here or it will be
        // neither cleared by flushPending nor closed by close.
        closeables = Arrays.asList(
                loaders,
                classIndex,
                accessChecker,
                dictionaryCache,
                subtypeIndex,
                classHierarchy,
                classSource,
                methodIndex,
                builderMethodResolver,
                setterIndex,
                adderIndex,
                observerIndex,
                mutatorIndex,
                callableIndex,
                getterIndex,
                constraintCache,
                propertyNameIndex,
                analysisCache,
                factoryMethodIndex,
                referenceIndex);
    }

    /**
     * Convenience constructor that gives every method the DEFAULT options and the DEFAULT
     * strategy.
     */
    public ReflectionOracle(final Classpath classpath, final MethodSpecification methodSpecification,
                            final PrecomputedIndex precomputedIndex, final boolean ignoreInvalid) {
        this(classpath, methodSpecification, precomputedIndex, ignoreInvalid,
                methodUnderTest -> MethodOptions.DEFAULT,
                methodUnderTest -> MethodStrategy.DEFAULT);
    }

    /**
     * Only marks the caches stale; the actual clearing is deferred to the next query that calls
     * ensureInitialized.
     */
    @Override
    public final void release() {
        released = true;
    }

    /**
     * Resetting released before flushing means repeated queries after a single release clear the
     * caches only once when invalid entries are ignored; with ignoreInvalid false the flush runs
     * on every call regardless.
     */
    private void ensureInitialized() {
        if (released || !this.ignoreInvalid) {
            released = false;
            flushPending();
        }
    }

    private void flushPending() {
        // The stream exists to call clear on each closeable in turn; the summed int results are
        // discarded.
        closeables.stream().mapToInt(ClearableCloseable::clear).sum();
    }

    /**
     * Reads the raw cached record without calling ensureInitialized, so it never triggers a cache
     * flush, and it may return null.
     */
    @Nullable
    final ClassInfo2 lookupClass(final String className) {
        return classIndex.getRawLocalClassInformation(className);
    }

    private ClassInfo2 getClassInfo(final String className) {
        return classIndex.get(className);
    }

    @Override
    public void close() {
        // The thread runs in the controlled execution domain while caches are flushed and closed;
        // try-with-resources restores the previous domain even if a close throws.
        try (TemporaryThreadDomain restore = ExecutionContext.switchToCodeUnderOurControl()) {
            flushPending();
            closeables.forEach(ClearableCloseable::close);
        }
    }

    @Override
    public final Collection<String> filterClassNames(final Predicate<String> prefixFilter) {
        ensureInitialized();
        // Collects every class name known to the scanner that passes the filter into a set.
        return classHierarchy.getAllClassNames().filter(prefixFilter::test).collect(StreamCollectors.toSet());
    }

    @Override
    public final List<String> getActiveProfiles() {
        ensureInitialized();

        // Reads the value attribute of every active-profiles annotation; a single string and a
        // string array are both accepted, any other value type contributes nothing, and duplicates
        // are dropped.
        List<String> annotatedProfiles = classHierarchy
                .getAnnotationValues(CONSTANTS.activeProfilesAnnotation())
                .getAll("value")
                .stream()
                .flatMap(v -> (v instanceof String ? Collections.singletonList((String) v)
                        : v instanceof String[] ? Arrays.stream((String[]) v).collect(Collectors.toList())
                        : Collections.<String>emptyList()).stream())
                .distinct()
                .collect(Collectors.toList());

        List<String> propertiesFileProfiles = new ArrayList<>();
        // Example: a resource path application-dev.properties yields profile dev, while
        // application.properties matches with an empty group that the final filter removes.
        for (String s : classHierarchy.getResourcePaths(PROPERTIES_PATTERN)) {
            Matcher matcher = PROPERTIES_PATTERN.matcher(s);
            if (matcher.find()) {
                propertiesFileProfiles.add(matcher.group(1));
            }
        }

        // Annotation profiles come first, each name is kept once in first-seen order, and empty
        // names are dropped.
        return Stream.concat(annotatedProfiles.stream(), propertiesFileProfiles.stream())
                .distinct()
                .filter(s -> !"".equals(s))
                .collect(Collectors.toList());
    }

    /**
     * Static pass-through to the testability classifier; it needs no cache state and therefore
     * skips ensureInitialized.
     */
    public static boolean isExternallyVisible(ClassHeaderNode holder, MethodNode node) {
        return MethodTestabilityClassifier.isExternallyVisible(holder, node);
    }

    @Override
    public final int getClassAccess(final String className) {
        ensureInitialized();
        return classIndex.get(className).access;
    }

    @Override
    @Nullable
    public final Path getSourcePath(final String className) {
        ensureInitialized();
        return classIndex.get(className).sourceFile;
    }

    @Override
    public final int getMethodAccess(final MethodReference methodUnderTest) {
        ensureInitialized();
        // Access flags are looked up by class name and signature in the class cache.
        return classIndex.getAccessFlags(methodUnderTest.getClassName(), methodUnderTest.signature());
    }

    /**
     * Breadth-first walk over the call graph: each round follows the calls made by every method of
     * the frontier classes, ignoring calls to setters, getters, adders, observers and locally
     * trivial constructors. It stops when the frontier adds no new class, including when it
     * becomes empty, or when the depth limit is passed.
     */
    @Override
    public final Collection<String> findClassNames(
            final String rootClassName,
            final int maxDepth,
            final Predicate<String> classTypeFilter) {
        ensureInitialized();
        Set<String> reachable = new LinkedHashSet<>();
        Set<String> frontier = new LinkedHashSet<>();
        frontier.add(rootClassName);
        int depth = 0;
        // The filter limits expansion only: a class that fails classTypeFilter is still added to
        // reachable, but its calls are not followed. Example with maxDepth 1: the round at depth 0
        // adds the root, the round at depth 1 adds its direct callees, depth then becomes 2 and
        // the loop ends, so callees of callees are not returned.
        while (!reachable.containsAll(frontier) && depth <= maxDepth) {
            reachable.addAll(frontier);
            frontier = frontier.stream()
                    .filter(classTypeFilter)
                    .flatMap(name -> getClassInfo(name).methods.values().stream()
                            .flatMap(info -> info.calledMethods.stream())
                            .filter(this::isPlainMember)
                            .map(target -> target.className))
                    .collect(StreamCollectors.toSet());
            frontier.removeAll(reachable);
            // Integer.MAX_VALUE is treated as no limit; depth stays at zero and only an exhausted
            // frontier ends the walk.
            if (maxDepth != Integer.MAX_VALUE) {
                depth++;
            }
        }
        return reachable;
    }

    /**
     * A call counts as an edge only when its target class and method are both found in the cache
     * and the method has none of the accessor-like roles; unknown classes or signatures are
     * excluded.
     */
    private boolean isPlainMember(MethodReference target) {
        ClassInfo2 targetClass = getClassInfo(target.className);
        if (targetClass == null) {
            return false;
        }
        MethodInfo2 targetMethod = targetClass.methods.get(target.signature());
        return targetMethod != null
                && !targetMethod.adderFor.isPresent()
                && !targetMethod.setterFor.isPresent()
                && !targetMethod.getterFor.isPresent()
                && !targetMethod.observer
                && !targetMethod.locallyTrivialConstructor;
    }

    @Override
    public boolean isClassIncluded(String className) {
        ensureInitialized();
        return classIndex.get(className).inAppClasspath;
    }

    @Override
    public final Map<com.zalviren.cover.commons.reflect.MethodSignature, String> getSetters(
            final String className) {
        ensureInitialized();
        // All five finder queries pass the same "<unavailable>" literal as their second argument.
        return setterIndex.findMethods(className, "<unavailable>");
    }

    @Override
    public final Map<com.zalviren.cover.commons.reflect.MethodSignature, String> getAdders(
            final String className) {
        ensureInitialized();
        return adderIndex.findMethods(className, "<unavailable>");
    }

    @Override
    public final Set<com.zalviren.cover.commons.reflect.MethodSignature> getObservers(final String className) {
        ensureInitialized();
        // Only the signatures are kept; the strings the observer finder maps them to are dropped.
        return observerIndex.findMethods(className, "<unavailable>").keySet();
    }

    @Override
    public final Set<com.zalviren.cover.commons.reflect.MethodSignature> getMethodMembers(
            final String className) {
        ensureInitialized();
        return mutatorIndex.findMethods(className, "<unavailable>").keySet();
    }

    @Override
    public final Map<com.zalviren.cover.commons.reflect.MethodSignature, String> getGetters(
            final String className) {
        ensureInitialized();
        return getterIndex.findMethods(className, "<unavailable>");
    }

    @Override
    public final ConstantDictionary getClassSummary(final String binaryClassName) {
        ensureInitialized();
        return dictionaryCache.get(binaryClassName);
    }

    @Override
    public final int getBucket(final String className) {
        ensureInitialized();
        return getClassInfo(className).bucket;
    }

    @Override
    public final Set<ClassKey> getInstantiableSubtypes(final String className, final String packageOfUnit) {
        ensureInitialized();
        // The pairing is by delegation: getInstantiableSubtypes asks the subtype cache for visible
        // subtypes, while getVisibleSubtypes below asks it for overridable ones.
        return subtypeIndex.findVisible(className, packageOfUnit);
    }

    @Override
    public final Set<ClassKey> getVisibleSubtypes(
            final String className, final String packageOfUnit) {
        ensureInitialized();
        return subtypeIndex.findOverridable(className, packageOfUnit);
    }

    @Override
    public final Set<String> getVisibleSubtypeNames(
            final String className, final String packageOfUnit) {
        ensureInitialized();
        return subtypeIndex.findMatchingNames(className, packageOfUnit);
    }

    @Override
    public Set<MethodReference> getFactoryMethods(final String className) {
        ensureInitialized();
        // Factory methods come from the MethodIndex keyed by class, whereas converters below come
        // from the FactoryMethodIndex keyed by argument and return type.
        return methodIndex.signaturesOf(className);
    }

    @Override
    public final Set<MethodReference> getConverters(final String argumentType, final String returnType) {
        ensureInitialized();
        return factoryMethodIndex.findMethods(argumentType, returnType);
    }

    @Override
    public final Set<MethodReference> getBuilderMethods(final String className) {
        ensureInitialized();
        return builderMethodResolver.getMethodsOf(className);
    }

    /**
     * Public classes are accessible from anywhere, private classes from nowhere, and any other
     * class only when isDirectChildOf accepts the class name and the unit's package. Both
     * arguments must be non-null or requireNonNull throws.
     */
    private boolean isAccessible(final String className, final String packageOfUnit) {
        ensureInitialized();
        VisibilityChecker checker = accessChecker;
        Objects.requireNonNull(className);
        Objects.requireNonNull(packageOfUnit);
        if (checker.isPublicClass(className)) {
            return true;
        }
        if (!checker.isNotPrivateClass(className)) {
            return false;
        }
        return VisibilityChecker.isDirectChildOf(className, packageOfUnit);
    }

    /**
     * Array types are unwrapped to their element type; primitives and primitive arrays such as
     * int[][] are accessible everywhere. Example: String[][] unwraps twice to java.lang.String,
     * whose name then goes to isAccessible.
     */
    @Override
    public final boolean isAccessibleFrom(final Class<?> parameterType, final String packageOfUnit) {
        Class<?> currentType = parameterType;
        while (true) {
            ensureInitialized();
            if (currentType.isPrimitive()) {
                return true;
            }
            if (!currentType.isArray()) {
                break;
            } else {
                currentType = currentType.getComponentType();
            }
        }
        return isAccessible(currentType.getName(), packageOfUnit);
    }

    @Override
    public final boolean isAccessibleFrom(
            final com.zalviren.cover.commons.reflect.ClassName parameterClassKey, final String packageOfUnit) {
        ensureInitialized();
        return isAccessible(parameterClassKey.getQualifiedClassName(), packageOfUnit);
    }

    @Override
    public final boolean isMethodVisibleFrom(final MethodReference signature, final String packageOfUnit) {
        ensureInitialized();
        final int access = classIndex.getAccessFlags(signature.getClassName(), signature.signature());
        ensureInitialized();
        // synthetic (0x1000) and bridge (0x0040) methods are never visible
        return (access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0
                && accessChecker.isVisibleFrom(signature.getClassName(), access, packageOfUnit);
    }

    /**
     * Uses the reflective field's modifiers rather than the cache: a private field is never
     * visible; otherwise it is visible when both the class and the field are public, or when the
     * class is not private and isDirectChildOf accepts the class and package, whatever the field's
     * own modifier.
     */
    @Override
    public final boolean isFieldVisibleFrom(
            Class<?> clazz,
            java.lang.reflect.Field field,
            final String packageOfUnit) {
        final VisibilityChecker checker = accessChecker;
        final String className = clazz.getName();
        final int access = field.getModifiers();
        final boolean visible = Modifier.isPrivate(access)
                ? false
                : (checker.isPublicClass(className) && Modifier.isPublic(access))
                || (!checker.isNotPrivateClass(className)
                ? false :
                VisibilityChecker.isDirectChildOf(className, packageOfUnit));
        // The cache flush happens only after visibility has been computed, so it cannot change
        // this result.
        ensureInitialized();
        return visible;
    }

    @Override
    public final Collection<MethodReference> filterMethods(final Predicate<String> prefixFilter) {
        ensureInitialized();
        return classHierarchy.getAllClassNames()
                .filter(prefixFilter)
                .filter(classHierarchy::isInCodeUnderTest)
                .flatMap((String className) -> {
                    ensureInitialized();
                    boolean includeInherited = true;
                    boolean includeInternal = true;
                    return classIndex.getMethods(
                            className, includeInherited, includeInternal).stream()
                            .map(signature -> signature.inClass(className));
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<Integer> getLineNumbers(final MethodReference methodUnderTest) {
        ensureInitialized();
        final com.zalviren.cover.commons.reflect.MethodSignature signature = methodUnderTest.signature();
        final ClassInfo2 classInformation = getClassInfo(methodUnderTest.className);
        if (classInformation != null
                && classInformation.methods != null
                && classInformation.methods.containsKey(signature)) {
            return classInformation.methods.get(signature).lineNumbers;
        }
        return Collections.emptyList();
    }

    /**
     * Never returns an empty Optional: the Unknown message when the method is not found, the
     * ShouldBeTested message for a concrete method of an abstract class with at least one
     * instantiable subtype, and otherwise the message of the recorded testability reason.
     */
    @Override
    public Optional<TestabilityMessage> getTestabilityMessage(final MethodReference methodUnderTest) {
        ensureInitialized();
        final com.zalviren.cover.commons.reflect.MethodSignature signature = methodUnderTest.signature();
        final ClassInfo2 classInformation = getClassInfo(methodUnderTest.className);
        if (classInformation != null
                && classInformation.methods != null
                && classInformation.methods.containsKey(signature)) {

            //Methods that are not abstract in abstract classes should be tested.
            if (classInformation.methods.get(signature).testability
                    == TestabilityReason.NonAbstractMethodInAbstractClass) {
                // The subtype query uses the method's own package as the viewing package; with no
                // such subtype the recorded reason's message is returned below.
                boolean hasInstantiableSubtypes = !getInstantiableSubtypes(methodUnderTest.className,
                        methodUnderTest.getPackage()).isEmpty();
                if (hasInstantiableSubtypes) {
                    return Optional.of(TestabilityReason.ShouldBeTested.getTestabilityException());
                }
            }
            return Optional.of(classInformation.methods.get(signature)
                    .testability.getTestabilityException());
        }
        return Optional.of(TestabilityReason.Unknown.getTestabilityException());
    }

    @Override
    public final Collection<String> getComponentClassNames() {
        ensureInitialized();
        return Stream.of(
                CONSTANTS.componentAnnotation(),
                CONSTANTS.configurationAnnotation(),
                CONSTANTS.applicationAnnotation())
                .map(com.zalviren.cover.commons.reflect.ClassName::getQualifiedClassName)
                .flatMap(classHierarchy::getAnnotatedClassNames)
                .filter(name -> !name.startsWith(CONSTANTS.frameworkPackagePrefix()))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public final boolean hasReactiveControllers() {
        ensureInitialized();
        return classHierarchy.getAnnotatedClassInfos(
                CONSTANTS.controllerAnnotation().getQualifiedClassName())
                .stream()
                .flatMap(info -> info.getMethodInfo().stream())
                .map(ReflectionOracle::getReturnClassName)
                .anyMatch(ReflectionOracle::isReactiveType);
    }

    /**
     * Primitive, array and type-variable results map to the empty string, which isReactiveType
     * never matches; type arguments are ignored, so a method returning Mono<String> yields
     * reactor.core.publisher.Mono.
     */
    private static String getReturnClassName(MethodInfo info) {
        TypeSignature resultType = info.getTypeDescriptor().getResultType();
        if (!(resultType instanceof ClassRefTypeSignature)) {
            return "";
        }
        return ((ClassRefTypeSignature) resultType).getBaseClassName();
    }

    private static boolean isReactiveType(String className) {
        return (MONO_CLASS_NAME.equals(className) || FLUX_CLASS_NAME.equals(className));
    }

    @Override
    public final Collection<String> getSubclassNames(final String className) {
        ensureInitialized();
        return classHierarchy.getSubtypeNames(className).collect(Collectors.toList());
    }

    @Override
    public final Optional<Constraints> resolveMethod(
            final MethodReference methodUnderTest,
            final Limits systemContext,
            final Function<MethodReference, Optional<FieldReference>> valueSource) {
        ensureInitialized();
        // The constraint cache receives this oracle as well as the limits and value source, so it
        // can issue further queries against the same caches.
        return constraintCache.find(methodUnderTest, systemContext, valueSource, this);
    }

    @Override
    public final boolean hasCachedAnalysis(final MethodReference accessedMethod) {
        ensureInitialized();
        return analysisCache.isCached(accessedMethod);
    }

    @Override
    public final long countTestMethods(final com.zalviren.cover.commons.reflect.ClassName className) {
        ensureInitialized();
        return classHierarchy.countTestMethods(className.getQualifiedClassName(), false);
    }

    @Override
    public final boolean isRecordComponentAccessor(MethodReference methodUnderTest) {
        ensureInitialized();
        final ClassInfo2 accessedClass = getClassInfo(methodUnderTest.className);
        // Returns false when the signature is absent from the class's method map.
        final MethodInfo2 methodInfo = accessedClass.methods.get(methodUnderTest.signature());
        return methodInfo != null && methodInfo.isRecordComponentAccessor;
    }

    @Override
    public final boolean calls(final MethodReference caller, final MethodReference callee) {
        ensureInitialized();
        // Equality with the callee is the predicate, so this is callsAny with a single target.
        return callsAny(caller, callee::equals);
    }

    @Override
    public final boolean callsAny(
            final MethodReference methodId,
            final Predicate<MethodReference> targetFilter) {

        // A method missing from its class's map is logged at debug level and treated as calling
        // nothing.
        ensureInitialized();
        final ClassInfo2 accessedClass = getClassInfo(methodId.className);
        final MethodInfo2 methodInfo = accessedClass.methods.get(methodId.signature());
        if (methodInfo == null) {
            LOGGER.debug("Cannot find method {}", methodId.getQualifiedSignature());
            return false;
        }
        return methodInfo.calledMethods.stream().anyMatch(targetFilter);
    }

    @Override
    public final Set<String> getInitializedPrivateFields(final String className) {
        ensureInitialized();
        // A class without a reference entry yields an empty set.
        ReferenceIndex.ReferenceEntry cr = referenceIndex.getEntry(className);
        if (cr == null) {
            return Collections.emptySet();
        }
        return cr.getNames();
    }

    @Override
    public final TestingAdviceInformation getTestingAdvice(
            final MethodReference methodUnderTest) {
        ensureInitialized();
        final ClassInfo2 classInformation = getClassInfo(methodUnderTest.className);
        // A method absent from the class's map contributes TestingAdviceInformation.EMPTY, so the
        // result is then the class-level advice merged with empty advice.
        final MethodInfo2 methodInformation = classInformation.methods.get(
                methodUnderTest.signature());
        final TestingAdviceInformation methods =
                methodInformation == null
                        ? TestingAdviceInformation.EMPTY
                        : methodInformation.testingAdvice;

        return classInformation.testingAdvice.merge(methods);
    }

    @Override
    public final Set<String> getClassNamesWithAnnotation(final String annotationName) {
        ensureInitialized();
        return classHierarchy.getClassNamesWithAnnotation(annotationName);
    }

    private static Stream<Integer> streamCallers(MethodInfo2 mi) {
        return mi.lineNumbers.stream();
    }

    private static Stream<MethodInfo2> streamMethods(ClassInfo2 c) {
        return c.methods.values().stream();
    }

    private Stream<MethodReference> streamAncestors(String className) {
        ensureInitialized();
        boolean includeInherited = true;
        boolean includeInternal = false;
        return classIndex.getMethods(
                className, includeInherited, includeInternal).stream()
                .map(signature -> signature.inClass(className));
    }

    private Stream<String> streamHierarchy(final String className) {
        ensureInitialized();
        final Collection<String> affectedClassNames
                = classHierarchy.isInCodeUnderTest(className)
                ? Stream.concat(Stream.of(className),
                classHierarchy.getDependentClassNames(className))
                .collect(Collectors.toCollection(TreeSet::new))
                : Stream.concat(Stream.of(className),
                classHierarchy.getCodeUnderTestDependentClassNames(className))
                .collect(Collectors.toCollection(TreeSet::new));
        return affectedClassNames.stream();
    }

    @Override
    public final Map<com.zalviren.cover.commons.reflect.MethodSignature, String> getPropertySetters(
            String binaryQualifiedClassName) {
        ensureInitialized();
        // The mappings come from the property index built in the constructor from the setter and
        // getter lookups.
        return propertyNameIndex.forClass(binaryQualifiedClassName);
    }

    /**
     * Serves both to select resource paths and to extract the profile; the optional hyphen lets
     * plain application.properties match with an empty group.
     */
    private static final Pattern PROPERTIES_PATTERN =
            Pattern.compile("application-?(.*)\\.properties");

    private Map<String, Integer> propertyCounts = new LinkedHashMap<>();
}
