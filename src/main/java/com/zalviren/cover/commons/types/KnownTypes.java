package com.zalviren.cover.commons.types;

import com.zalviren.cover.commons.reflect.ClassName;

/**
 * Well-known JDK, Spring and Reactor types that the analysis compares with.
 */
public final class KnownTypes {
    public static final KnownTypes INSTANCE = new KnownTypes();

    /** Reactor's multi-valued publisher. */
    public static final ClassName FLUX = ClassName.of("reactor.core.publisher.Flux");
    /** Reactor's single-valued publisher. */
    public static final ClassName MONO = ClassName.of("reactor.core.publisher.Mono");

    private static final ClassName ACTIVE_PROFILES =
            ClassName.of("org.springframework.test.context.ActiveProfiles");
    private static final ClassName COMPONENT = ClassName.of("org.springframework.stereotype.Component");
    private static final ClassName CONFIGURATION =
            ClassName.of("org.springframework.context.annotation.Configuration");
    private static final ClassName SPRING_BOOT_APPLICATION =
            ClassName.of("org.springframework.boot.autoconfigure.SpringBootApplication");
    private static final ClassName CONTROLLER = ClassName.of("org.springframework.stereotype.Controller");
    private static final ClassName POST_CONSTRUCT = ClassName.of("javax.annotation.PostConstruct");
    private static final ClassName NO_REPOSITORY_BEAN =
            ClassName.of("org.springframework.data.repository.NoRepositoryBean");
    private static final ClassName REPOSITORY = ClassName.of("org.springframework.data.repository.Repository");

    private KnownTypes() {
    }

    /** @return Spring's annotation selecting the active profiles of a test. */
    public ClassName activeProfilesAnnotation() {
        return ACTIVE_PROFILES;
    }

    /** @return Spring's component stereotype annotation. */
    public ClassName componentAnnotation() {
        return COMPONENT;
    }

    /** @return Spring's configuration class annotation. */
    public ClassName configurationAnnotation() {
        return CONFIGURATION;
    }

    /** @return Spring Boot's application annotation. */
    public ClassName applicationAnnotation() {
        return SPRING_BOOT_APPLICATION;
    }

    /** @return the package prefix of Spring's own classes. */
    public String frameworkPackagePrefix() {
        return "org.springframework.";
    }

    /** @return Spring's controller stereotype annotation. */
    public ClassName controllerAnnotation() {
        return CONTROLLER;
    }

    /** @return the annotation marking a lifecycle callback run after injection. */
    public ClassName lifecycleCallback() {
        return POST_CONSTRUCT;
    }

    /** @return Spring Data's annotation excluding a repository interface from instantiation. */
    public ClassName noRepositoryBean() {
        return NO_REPOSITORY_BEAN;
    }

    /** @return Spring Data's repository marker interface. */
    public ClassName repository() {
        return REPOSITORY;
    }

    /** Well-known annotations on methods. */
    public static final class Annotations {
        private static final ClassName LOOKUP = ClassName.of("org.springframework.beans.factory.annotation.Lookup");

        private Annotations() {
        }

        /** @return Spring's lookup-method annotation: the container overrides such getters. */
        public static ClassName ignoredGetterAnnotation() {
            return LOOKUP;
        }
    }
}
