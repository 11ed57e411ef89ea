/*
 * Classifies an ASM-parsed method as a Spring lifecycle callback by testing four independent
 * conditions against the method and its owning class, any one of which suffices. It keeps no
 * state.
 */
package com.zalviren.analysis.interfaces;

import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

public final class SpringCallbackMatcher {

    /**
     * Checks whether the method is a Spring callback: it carries the lifecycle callback
     * annotation, or it is InitializingBean.afterPropertiesSet,
     * ApplicationContextAware.setApplicationContext or DisposableBean.destroy
     * on a class that implements the matching interface.
     */
    public static boolean isSpringCallback(MethodNode methodNode, ClassNode classNode) {
        // Only runtime-visible annotations are read, and a null list counts as none. Each
        // descriptor, such as Lfoo/Bar;, becomes foo.Bar before the comparison.
        boolean hasAnnotation = methodNode.visibleAnnotations != null &&
                methodNode.visibleAnnotations.stream().anyMatch(it ->
                        Type.getType(it.desc).getClassName()
                                .equals(KnownTypes.INSTANCE.lifecycleCallback().getQualifiedClassName()));

        // ClassNode.interfaces holds the slash-separated names of directly declared interfaces
        // only, so an interface inherited through a superclass does not match here. The name and
        // the descriptor must both agree.
        boolean isInitializingBean = classNode.interfaces.contains("org/springframework/beans/factory/InitializingBean") &&
                "afterPropertiesSet".equals(methodNode.name) && "()V".equals(methodNode.desc);

        boolean isApplicationContextAware = classNode.interfaces.contains("org/springframework/context/ApplicationContextAware") &&
                "setApplicationContext".equals(methodNode.name) && "(Lorg/springframework/context/ApplicationContext;)V".equals(methodNode.desc);

        boolean isDisposableBean = classNode.interfaces.contains("org/springframework/beans/factory/DisposableBean") &&
                "destroy".equals(methodNode.name) && "()V".equals(methodNode.desc);

        return hasAnnotation || isInitializingBean || isApplicationContextAware || isDisposableBean;
    }
}
