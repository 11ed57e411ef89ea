package com.zalviren.methodlookup;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.InnerClasses;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.Interrupts;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClassInfoScanner;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.engine.ConstantDictionary;
import com.zalviren.engine.ReflectionOracle;
import com.zalviren.engine.StopWatchTimer;
import com.zalviren.engine.SupertypeWalker;
import com.zalviren.advice.ClassAnalyzer;
import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.ClassInfo2.ClassInfoBuilder;
import com.zalviren.advice.ClassSource;
import com.zalviren.advice.MethodInfo2;
import com.zalviren.advice.MockAnnotationReader;
import com.zalviren.advice.TestingAdviceInformation;
import com.zalviren.analysis.interfaces.InterfaceMethodFinder;
import com.zalviren.testability.PrivateMethodReclassifier;
import com.zalviren.fuzz.bytecode.IncrementalUpdater;
import com.zalviren.constructor.trivial.TrivialCallPropagator;
import com.zalviren.visibility.EnclosingClassInfo;
import com.zalviren.visibility.VisibilityChecker;
import com.zalviren.index.serial.PrecomputedIndex;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Given the name of a class compute the class information using ASM.
 */
public class LocalClassInformationCache implements ClearableCloseable {
  private static final Logger logger = Loggers.getLogger(LocalClassInformationCache.class);
  /**
   * Fallback handed to the updater when no bytecode can be analysed, so it never receives null.
   * Its checksum of -1 and refcount of 0 tell it apart from analysed entries, which get 0 and 1.
   */
  private static ClassInfo2 defaultClassInfo = new ClassInfoBuilder()
         .setAccess(Modifier.PRIVATE)
         .setHasPackageConstructors(false)
         .setHasPublicConstructors(false)
         .setChecksum(-1L).setRefcount(0)
         .build();
  /**
   * Not synchronized. It is shared by reference with the supertype walker through
   * classInfoMap::get, so the walker sees entries as soon as they are stored.
   */
  private final Map<String, ClassInfo2> classInfoMap = new LinkedHashMap<>();
  private final SupertypeWalker supertypeWalker = new SupertypeWalker(classInfoMap::get);
  private final InterfaceMethodFinder interfaceMethodFinder = new InterfaceMethodFinder(supertypeWalker);
  private final ClassInfoScanner classLoaderInfo;
  
  private final ClassSource classPathInfo;
  private final IncrementalUpdater calledMethodsTraversal;
  private final PrecomputedIndex classInfoSource;
  private final MethodSpecification methodSpecification;

  /**
   * Constructor for the class.
   *
   * @param classLoaderInfo used to check whether a class is in the code under test.
   * @param classPathInfo used to read the bytecode for a particular class name.
   * @param visibilityChecker Helper for looking up class visibility.
   * @param classInfoSource the precomputed class information used to prepopulate the cache.
   * @param methodSpecification method spec used to look up methods.
   */
  public LocalClassInformationCache(final ClassInfoScanner classLoaderInfo,
                                    final ClassSource classPathInfo,
                                    final VisibilityChecker visibilityChecker,
                                    final PrecomputedIndex classInfoSource,
                                    final MethodSpecification methodSpecification) {
    this.classLoaderInfo = classLoaderInfo;
    this.classPathInfo = classPathInfo;
    this.classInfoSource = classInfoSource;
    // The store callback registers interface methods before putting the entry. The resolver
    // replaces a null raw result with defaultClassInfo.
    this.calledMethodsTraversal = new IncrementalUpdater(classInfoSource, classInfoMap::get,
        (name, value) -> { interfaceMethodFinder.addInterfaceMethods(name, value); classInfoMap.put(name, value); },
        (name) -> { ClassInfo2 info = getRawLocalClassInformation(name); if (info == null) { return defaultClassInfo; } return info; });
    calledMethodsTraversal.addListener(new TrivialCallPropagator());
    calledMethodsTraversal.addListener(new PrivateMethodReclassifier((source, method) ->
        visibilityChecker.isVisibleFrom(source.className, method.modifiers, source.getPackage())));
    // This only copies precomputed entries, so assigning methodSpecification afterwards does not
    // affect it. Later analysis reads the field lazily.
    loadClassInfo();
    this.methodSpecification = methodSpecification;
  }

  /**
   * Get the ClassInfo object with information about a given class.
   *
   * @param className the name of the class to fetch class information for
   * @return a ClassInfo object describing the given class
   */
  public ClassInfo2 get(final String className) {
    // Misses are filled by the updater and then read again. The result is whatever the refresh
    // stored under className.
    ClassInfo2 ret = classInfoMap.get(className);
    if (ret == null) {
      // MDC is thread-local. The copy is reinstated inside the timed task so the logging context
      // carries over if the task runs on another thread. The copy is null when no context is set.
      final Map<String, String> propagate = MDC.getCopyOfContextMap();
      final StopWatchTimer stopwatch = StopWatchTimer.getOrCreate("CalledMethodsTraversal.run(..)");
      stopwatch.time(() -> {
           if (propagate != null) {
             MDC.setContextMap(propagate);
           }
           calledMethodsTraversal.refresh(className);
         });
      ret = classInfoMap.get(className);
    }
    return ret;
  }
  
  /**
   * Constructs class information for the given class.
   *
   * It returns null if information can't be found or computed.
   *
   * @param className the name of the class to construct information for
   * @return a ClassInfo object fetched via local bytecode analysis.
   */
  @Nullable
  public final ClassInfo2 getRawLocalClassInformation(final String className) {
    final StopWatchTimer supertimer =
      StopWatchTimer.getOrCreate("LocalClassInformationCache.getRawLocalClassInformation(..)");
    final long startnanos = System.nanoTime();
    try {
      // Any exception from here on, including one raised by this check, becomes a null result in
      // the catch below.
      Interrupts.check();

      final Optional<ClassReader> clrOpt;
      final Optional<ClassHeaderNode> classOpt;

      clrOpt = classPathInfo.findClassReader(className);
      classOpt = classPathInfo.findClassNode(className);

      // Analysis needs both the reader and the node. A class missing either yields null, not a
      // partial entry.
      if ((clrOpt.isPresent() == false) || (classOpt.isPresent() == false)) {
        return null;
      }

      final boolean inClassUnderTest;
      inClassUnderTest = classLoaderInfo.isInCodeUnderTest(className);
      final Map<String, String> propagate = MDC.getCopyOfContextMap();
      final ClassInfo2 rv;

      rv = StopWatchTimer.getOrCreate("extractLocalClassInformation(..)").timeSupplier(() -> {
        if (propagate != null) {
          MDC.setContextMap(propagate);
        }
        
        final ClassReader clr = clrOpt.get();
        final ClassNode classNode = classOpt.get();  
           
        final MethodSpecification specification = methodSpecification;
        final ClassSource classSource = classPathInfo;
        final boolean inAppClasspath = inClassUnderTest;
        // ASM reports the internal, slash-separated name.
        final String internalName = clr.getClassName();
        final MockAnnotationReader mockReader = new MockAnnotationReader(classSource);
        final ClassAnalyzer analyzer = new ClassAnalyzer(
              internalName,
              classNode,
              inAppClasspath,
              specification,
              classSource,
              mockReader
              );
        
        final ConstantDictionary dictionary;
      
        // Constants are collected only for classes on the application classpath. Other classes get
        // a dictionary built from a null node.
        dictionary = ConstantDictionary.fromNode(inAppClasspath ? classNode : null);
        final EnclosingClassInfo enclosingClassInfo;
      
        enclosingClassInfo = EnclosingClassInfo.forClassNode(classNode);
            
        ClassInfoBuilder build = new ClassInfoBuilder();
      
        build.setAccess(enclosingClassInfo.access);
      
        // outerClassName is null for unnested classes and "<unreachable>" for entries without an
        // outer name. Both are passed through unchanged.
        build.setOuterClass(ClassNames.toJavaName(enclosingClassInfo.outerClassName));
      
        // Record the names of the classes nested in this class.
        final java.util.stream.Stream<InnerClassNode> innerClasses =
                       InnerClasses.nestedClasses(classNode).stream();

        // Inner class names stay in internal form, as recorded in the class file.
        final java.util.List<String> result =
          innerClasses
            .map((innerNode) -> innerNode.name)
            .collect(java.util.stream.Collectors.toList())
            ;

        build.setInnerClasses(result);
        build.setInAppClasspath(inAppClasspath);
        // 0 marks an entry computed here, as opposed to -1 for the default entry.
        build.setChecksum(0L);
        build.setParents(analyzer.getParents());
        build.setDictionary(dictionary);
        if (classNode.sourceFile != null) {
          // The source file attribute holds only a file name, so it is placed under the path
          // derived from the class's package.
          build.setSourceFile(Paths.get(ClassNames.packageToPath(ClassNames.packageOf(ClassNames.toJavaName(internalName))), classNode.sourceFile));
        }
        final boolean annotatedNoRepositoryBean = InterfaceMethodFinder.hasMarkerAnnotation(classNode); 
        build.setAnnotatedNoRepositoryBean(annotatedNoRepositoryBean);
            
        // Access comes from the inner class entry when there is one. A private nested class is
        // recognised here because the class file's own access flags cannot carry private.
        if ((enclosingClassInfo.access & Modifier.PRIVATE) != 0) {
          /*
           * The constructors of a private class are not accessible.
           */
          build.setHasPackageConstructors(false);
          build.setHasPublicConstructors(false);
        }
        else {
          build.setHasPackageConstructors(analyzer.hasPackageConstructor());
          build.setHasPublicConstructors(analyzer.hasPublicConstructor());
        }
    
        final TestingAdviceInformation advice;
      
        advice = mockReader.readAdvice(internalName, classNode);
        build.testingAdvice = advice;
        build.setMethods(analyzer.methodInfos());

        return build.build();
      });
    
      // Fresh entries start with one reference. The default entry has zero.
      rv.refcount = 1;

      return rv;
    } catch (final Exception exc) {
      return null;
    }
    finally {
      // The time is recorded on every path, including null and failed lookups.
      supertimer.record(System.nanoTime() - startnanos);
    }
  }
  
  /**
   * Returns the access modifiers of a method of a given class.
   *
   * @param className the name of the class to look up.
   * @param methodId the method to look up.
   * @return the access flags for the method, or a default value if the method is unknown
   */
  public final int getAccessFlags(final String className,
                                  final MethodSignature methodId) {
    // This may trigger a refresh, and so bytecode analysis, for a class not yet cached.
    final ClassInfo2 classInfo = get(className);
    final MethodInfo2 methodEntry;
    
    if ((methodEntry = classInfo.methods.get(methodId)) != null) {
      return methodEntry.modifiers; 
    }
    
    // Returned when the method is absent from the class info.
    return 5122;
  }
  
  /**
   * Retrieves a collection of all the methods available for a given class name
   * i.e. it includes methods inherited through interfaces.
   *
   * @param className the name of the Class to list member names for
   * @param includeInstanceMethods if not set, only constructors and static methods are included
   * @param includeNonTestable if set, methods of the class that are not testable are included too
   * @return A collection of method identifiers.
   */
  public final Collection<MethodSignature> getMethods(
       final String className, 
       final boolean includeInstanceMethods,
       final boolean includeNonTestable) {
    final Optional<ClassHeaderNode>
      classNodeInfoOpt = classPathInfo.findClassNode(className);
      
    if (classNodeInfoOpt.isPresent() == false) {
      return Collections.emptyList();
    }
    
    final ClassHeaderNode classNodeInfo = classNodeInfoOpt.get();
    
    final java.util.stream.Stream<MethodNode> methodNodes;
    final java.util.stream.Stream<MethodSignature> baseEntries;
    
    // The filter reads the class file node directly, not the cached class info.
    methodNodes = classNodeInfo.methods
                   .stream()
                   // Unless all methods are wanted, skip those that are not testable.
                   .filter(methodNode -> includeNonTestable ||
                                              ReflectionOracle.isExternallyVisible(classNodeInfo, methodNode)
                          );

    baseEntries =
      methodNodes
        .map(methodNode -> MethodSignature.of(methodNode.name, methodNode.desc));

    final java.util.stream.Stream<MethodSignature> combined;
    final java.util.List<MethodSignature> list;

    // Stream.distinct keeps the first occurrence, so a declared method wins over the same
    // signature inherited from an interface.
    combined = java.util.stream.Stream.concat(baseEntries,
                                              InterfaceMethodFinder.inheritableMethodsOf(className, classPathInfo::findClassNode)
                                              ).distinct();
                                 
    list = combined.collect(Collectors.toList());
    
    // Static filtering goes through the cache, one get per signature, all for the same class.
    return filterStatic(className, list, includeInstanceMethods);
  }
  
  /**
   * Unless all methods are wanted, keeps only the constructors and the
   * static methods.
   */
  private Collection<MethodSignature> filterStatic(
      final String classname,
      final Collection<MethodSignature> methods,
      final boolean includeAll) {
    if (includeAll) {
      return methods;
    }
       
    return methods
        .stream()
        .filter((entry) -> {
          // Constructors are kept whatever their flags. Other methods count as static only by the
          // flags the cache reports.
          return entry.name.equals("<init>") || java.lang.reflect.Modifier.isStatic(getAccessFlags(classname, entry));
        })
        .collect(Collectors.toList());
  }
  
  @Override
  public int clear() {
    final int rv;

    // The count is taken before clearing. It adds the map size to what the updater reports for its
    // own state.
    rv = classInfoMap.size() + calledMethodsTraversal.clear();
    
    classInfoMap.clear();

    // Precomputed entries are reloaded so a cleared cache still answers for them without analysis.
    loadClassInfo();

    return rv;
  }

  private void loadClassInfo() {
    // putAll overwrites any existing entry with the same name.
    classInfoMap.putAll(classInfoSource.getEntries());
  }
}
