/*
 * Derives per-argument constraints for a method from its analysed side effects, and memoises them
 * per method. find has the AnalysisCache analyse the method first, while lookup uses only a result
 * that is already cached there. Both hand off to compute. compute resolves the method reflectively
 * and builds a dependency graph of its invocations. It evaluates each callee's effects against
 * that callee's arguments and then against the method summary, and passes the result to
 * EffectApplier. The memo map is shared by every call until clear empties it.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.ResolutionException;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.engine.ClassIndex;
import com.zalviren.engine.ClearableCloseable;
import com.zalviren.advice.ClassSource;
import com.zalviren.analysis.provenance.ProvenanceUtils;
import com.zalviren.dataflow.AnalysisCache;
import com.zalviren.dataflow.AnalysisResult;
import com.zalviren.expression.visitor.Visitable;
import com.zalviren.a.a.c.state.AbstractEvaluator;
import com.zalviren.a.a.c.state.DependencyGraph;
import com.zalviren.a.a.c.state.Invocation;
import com.zalviren.a.a.c.state.SummaryBuilder;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Facade over the analysis of a method calls side-effects and calculating and
 * caching the constraints associated with a method.
 */
public class ConstraintCache implements ClearableCloseable {
    private static final Logger LOGGER = Loggers.getLogger(ConstraintCache.class);

    private final ClassSource loaderFactory;
    private final AnalysisCache effectTracker;

    /**
     * Only methods accepted by both the project-class filter and the excluded-class filter are
     * analysed.
     */
    private static final Predicate<MethodReference> FILTER =
        ProvenanceUtils.Filters.projectClassFilter()
            .and(ProvenanceUtils.Filters.excludedClassFilter());

    /**
     * Cache all discovered and deduced method constraints.
     */
    private final Map<MethodReference, Constraints> methodCache = new LinkedHashMap<>();

    /**
     * @param loaderFactory to reflectively load classes against.
     * @param effectTracker to track side-effects of method calls.
     */
    public ConstraintCache(
        final Supplier<? extends ClassLoader> loaderFactory,
        final AnalysisCache effectTracker) {
        this(new ClassSource(loaderFactory), effectTracker);
    }

    private ConstraintCache(
        final ClassSource loaderFactory,
        final AnalysisCache effectTracker) {
        this.loaderFactory = loaderFactory;
        this.effectTracker = effectTracker;
    }

    /**
     * Attemp to find (and cache) constraints associated with a method call.
     *
     * @param method     the method to execute.
     * @param limits     for execution of the effect applier.
     * @param targetTest the method under test, used as a boundary for analysis.
     * @return the method calls constraints it method not static analysable.
     */
    public final Optional<Constraints> find(MethodReference method, Limits limits,
            Function<MethodReference, Optional<FieldReference>> targetTest, ClassIndex classIndex) {
        // Compute runs only when the analysis yields a result. Optional.empty() is the fallback
        // value passed to SafeExecutor, alongside AbsorbLinkageErrors.
        return SafeExecutor.run(
            () -> effectTracker.getOrAnalyze(method, limits, FILTER)
                .map(ar -> compute(method, targetTest, limits, classIndex)),
            AbsorbLinkageErrors::run,
            Optional.empty());
    }

    public final Optional<Constraints> lookup(MethodReference method, Limits limits,
            Function<MethodReference, Optional<FieldReference>> targetTest, ClassIndex classIndex) {
        // Reads the AnalysisCache only and never starts a new analysis.
        final Optional<AnalysisResult> analysisResult = effectTracker.getCached(method);
        if (analysisResult == null) {
            return Optional.empty();
        }
        // When compute returns null, Optional.map turns it into Optional.empty().
        return analysisResult.map(ar -> compute(method, targetTest, limits, classIndex));
    }

    private @Nullable Constraints compute(
        final MethodReference method,
        final Function<MethodReference, Optional<FieldReference>> targetTest,
        final Limits limits,
        final ClassIndex classIndex) {

        // A key mapped to null is returned as null. This covers a method whose resolution failed
        // and a method whose computation is still running. Neither case is retried until clear is
        // called.
        if (methodCache.containsKey(method)) {
            return methodCache.get(method);

        } else {
            // The null entry is stored before any work starts, so the key exists even if
            // ResolutionException leaves it unfilled.
            methodCache.put(method, null);
            try {
                final Executable callable = method.resolve(loaderFactory.getClassLoader());
                // Whether the method is static decides both the shape of the root Invocation and
                // whether a receiver slot is counted.
                final boolean isStatic = Modifier.isStatic(callable.getModifiers());

                // Callee results are put into the AnalysisCache through this callback, and the
                // loop below reads them back with getCached.
                final DependencyGraph dependencies =
                    DependencyGraph.build(
                        new Invocation(method, isStatic),
                        candidate -> effectTracker.analyzeAndCache(candidate, limits, FILTER),
                        limits
                    );
                final AbstractEvaluator evaluator =
                    SummaryBuilder.summarize(dependencies, effectTracker, limits);

                final Set<Visitable> callEffects;
                final Optional<AnalysisResult> result = effectTracker.getCached(method);
                // If the method itself has no cached result, no callee effects are gathered and
                // callEffects stays an empty set.
                if (result != null && result.isPresent()) {
                    callEffects = dependencies.getNodes().stream()
                        .flatMap(
                            invocation -> {
                                final Set<Visitable> effects;
                                final Optional<AnalysisResult> calleeResult =
                                    effectTracker.getCached(invocation.method);
                                if (calleeResult != null && calleeResult.isPresent()) {
                                    // Each callee's effects are evaluated twice. First they are
                                    // bound to that call's own arguments, then the root summary
                                    // evaluator rewrites them in terms of the analysed method's
                                    // state.
                                    AbstractEvaluator calleeEval = new AbstractEvaluator(invocation.arguments, limits);
                                    effects = applyEffects(
                                                applyEffects(calleeResult.get().effects, calleeEval, limits),
                                                evaluator,
                                                limits
                                            );
                                } else {
                                    effects = Collections.emptySet();
                                }
                                return effects.stream();
                            }
                        )
                        .collect(StreamCollectors.toSet());
                    if (LOGGER.isTraceEnabled()) {
                        final String descriptions =
                            callEffects.stream().map(v -> "  * " + v).collect(Collectors.joining("\n"));
                    }

                } else {
                    callEffects = new LinkedHashSet<>();
                }
                // One constraint slot per parameter, plus slot 0 for the receiver on instance
                // methods. For example, an instance method with two parameters gets three slots.
                final Constraints callConstraints = new Constraints(
                    callable.getParameterCount() + (isStatic ? 0 : 1));
                final Optional<AnalysisResult> targetResult = effectTracker.getCached(method);
                // The method's own cached effects go in as the third argument. In EffectApplier
                // these contribute type hints only.
                EffectApplier.apply(
                    callConstraints,
                    callEffects,
                    !targetResult.isPresent()
                        ? Collections.emptySet()
                        : targetResult.get().effects,
                    loaderFactory.getClassLoader(),
                    targetTest,
                    classIndex);
                // Replaces the null placeholder only after EffectApplier finishes without
                // throwing.
                methodCache.put(method, callConstraints);

            } catch (ResolutionException e) {
                // noop
            }
            return methodCache.get(method);
        }
    }

    /**
     * Evaluate the expressions embedded in the effects using the current state
     * to make them more specific.
     *
     * @param effects   we like to evaluate.
     * @param evaluator bound to the current state.
     * @return an updated set of effects.
     */
    private static Set<Visitable> applyEffects(Set<Visitable> effects,
        AbstractEvaluator evaluator, Limits limits) {
        // One effect may evaluate to several effects or to none. The results are flattened, and
        // each result counts once against the limits.
        return effects.stream()
            .map(evaluator::evaluate)
            .flatMap(Collection::stream)
            .peek(v -> limits.increment())
            .collect(StreamCollectors.toSet());
    }

    @Override
    public int clear() {
        // Returns how many methods were memoised, including those held as null placeholders.
        int size = methodCache.size();
        methodCache.clear();
        return size;
    }

    @Override
    public void close() {
        ClearableCloseable.super.close();
    }
}
