package com.zalviren.visibility;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.engine.StopWatchTimer;
import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassInfo2;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Class for memoizing access information for classes so that subsequent lookups are quick.
 */
public class VisibilityChecker implements ClearableCloseable {
  private final Function<String, Optional<ClassHeaderNode>> classInfoLookup;
  private final Map<String, Visibility> visibilityCache = new LinkedHashMap<>();

  static {
    Loggers.getLogger(VisibilityChecker.class);
  }

  public VisibilityChecker(final Function<String, Optional<ClassHeaderNode>> classInfoLookup) {
    this.classInfoLookup = classInfoLookup;
    populateDefaults();
  }

  private void populateDefaults() {
    visibilityCache.put(Object.class.getName(), Visibility.PUBLIC);
  }
  
  /**
   * Fetch the visibility for a given class.
   *
   * @param className the name of the class to find the visibility for.
   * @return the level of visibility to expose for tests.
   */
  private Visibility getVisibility(final String className) {
    final StopWatchTimer stopwatch =
      StopWatchTimer.getOrCreate("VisibilityChecker.getVisibility(..)");
    
    return stopwatch.timeSupplier(() -> {
      return computeVisibility(className);
    });
  }
  
  /**
   * Takes a class name and computes its visibility.
   *
   * @param className the name of the class to compute the visibility for.
   * @return the computed level of visibility for the given class.
   */
  private Visibility computeVisibility(final String className) {
    final Visibility cachedResult;
    
    // e.g. may recurse via the outer class, which may already be cached.
    if ((cachedResult = visibilityCache.get(className)) != null) {
      return cachedResult;
    }
    
    final Optional<ClassHeaderNode> classInfoOpt;
    final Visibility result;
    
    if ((classInfoOpt = classInfoLookup.apply(className)).isPresent() == false) {
      result = Visibility.PRIVATE;
    }
    else {
      final ClassHeaderNode classInfo = classInfoOpt.get();

      if (Modifier.isPrivate(classInfo.access) || classInfo.isAnonymous) {
        // Private and anonymous classes are not visible, whatever their members are.
        result = Visibility.PRIVATE;
      }
      else {
        // A nested class is at most as visible as its outer class, so the
        // visibility of the outer class is merged with the class's own.
        final Visibility parentVis;
        final Visibility ownVis;
        
        if (classInfo.outerClassName == null) {
          parentVis = null;
        } else {
          parentVis = computeVisibility(ClassNames.toJavaName(classInfo.outerClassName));
        }
        
        if (Modifier.isPublic(classInfo.access)) {
          ownVis = Visibility.PUBLIC;
        } else {
          ownVis = Visibility.PACKAGE;
        }
        
        result = ownVis.merge(parentVis);
      }
    }
    
    visibilityCache.put(className, result);
    
    return result;
  }

  /**
   * Checks whether or not the given class is public or not.
   *
   * The look up can be recursive if higher up parent is package private, e.g. org.Pkg$Private#someMethod with
   * someMethod being public, Private being private access and Pkg having package access.
   *
   * @param className the class to check visibility for.
   * @return true iff the class is publically accessible.
   */
  public final boolean isPublicClass(final String className) {
    final Visibility visibility;
    
    visibility = getVisibility(className);
    
    if (visibility == Visibility.PUBLIC) {
        return true;
    }
    
    return false;
  }

  /**
   * Checks whether or not the given class and its outer class (if any)
   * are public or not.
   * 
   * @param classInfo the class information to check.
   * @return true iff the class and all outer classes (if any) are publically accessible.
   */
  public final boolean isPublicMember(final ClassInfo2 classInfo) {
    final String outerClass;
    
    if (Modifier.isPublic(classInfo.access) == false) {
      return false;
    }
    
    if ((outerClass = classInfo.outerClass) == null) {
      return true;
    }
    
    return isPublicClass(outerClass);
  }

  /**
   * Checks whether or not the given class is not private or not.
   *
   * Look up can be recursive if higher up parent is private, e.g.
   *    org.Private#doSomething
   * or a private inner.
   *    org.OtherClass1$Private#doSomething
   *
   * @param className  the class to check visibility for.
   * @return true iff the class is not private.
   */
  public final boolean isNotPrivateClass(final String className) {
    if (getVisibility(className) != Visibility.PRIVATE) {
        return true;
    }
    return false;
  }

  /**
   * Checks whether or not the given class and its outer class (if any)
   * are not private.
   *
   * @param classInfo the class information to check.
   * @return true iff the class and all outer classes (if any) are not private.
   */
  public final boolean isNotPrivateMember(final ClassInfo2 classInfo) {
    final String outerClass;
    
    if (Modifier.isPrivate(classInfo.access)) {
      return false;
    }
    
    if ((outerClass = classInfo.outerClass) == null) {
      return true;
    }
    
    return isNotPrivateClass(outerClass);
  }
  
  @Override
  public int clear() {
    final int rv;
    
    rv = visibilityCache.size();
    visibilityCache.clear();
    
    populateDefaults();
    
    return rv;
  }

  public static boolean isDirectChildOf(final String targetClass, final String targetPackage) {
    if (targetClass.isEmpty()) {
      return false;
    }
    if (targetPackage.isEmpty()) {
      final boolean retVal; 
      
      retVal = targetClass.contains(".") == false;
      
      return retVal;
    }

    final int packageLen = targetPackage.length();

    // org.not.DummyClass Checking import org.foo, the check should produce false.
    // org.foo.DummyClass Checking import org.foo, the check should produce true.
    return targetClass.startsWith(targetPackage) &&
       (targetClass.length() > (packageLen + 1)) &&
       (targetClass.charAt(packageLen) == '.') &&
       (targetClass.indexOf('.', packageLen + 1) == -1);
  }

  /**
   * This method checks if a class is visible to a member with the given
   * modifiers in the given package.
   * 
   * A public member sees public classes (this considers the classes
   * enclosing the class). Otherwise, unless the member is private, a class
   * that is not private is visible if it is directly in the given package.
   *
   * @param className the class to check.
   * @param modifiers the access modifiers of the member.
   * @param packageName the package to check visibility from.
   */
  public final boolean isVisibleFrom(final String className,
                               final int modifiers,
                               final String packageName) {
    final boolean testIsPublic = (modifiers & Modifier.PUBLIC) != 0;
    final boolean testIsPrivate = (modifiers & Modifier.PRIVATE) != 0;

    if (testIsPublic && isPublicClass(className)) {
      return true;
    }
    if (testIsPrivate || (isNotPrivateClass(className) == false)) {
      return false;
    }
    return isDirectChildOf(className, packageName);
  }
}
