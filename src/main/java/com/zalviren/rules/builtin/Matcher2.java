package com.zalviren.rules.builtin;

import com.zalviren.analysis.constraints.CompositeConstraint;
import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.List;

public interface Matcher2 {
  boolean matches(MethodReference handle);
  Expression extract(List<? extends Expression> arguments);
  CompositeConstraint rewrite(CompositeConstraint newlyCreated,
                              MethodReference handle,
                              List<? extends Expression> arguments);

  /**
   * Test whether the class name can be loaded as a subclass.
   *
   * @param loader The {@link ClassLoader} to load the subclass.
   * @param clazz The superclass class object.
   * @param className The name of the subclass.
   * @return true if the named class can be loaded via the supplied class loader and is
   *     assignable to {@code clazz}.
   */
  static boolean isAssignable(ClassLoader loader, Class<?> clazz, String className) {
    try {
      return clazz.isAssignableFrom(loader.loadClass(className));
    } catch (ClassNotFoundException | NullPointerException e) {
      return false;
    }
  }
}
