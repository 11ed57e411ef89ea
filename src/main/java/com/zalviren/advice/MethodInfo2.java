/*
 * Holds everything the analysis learned about one method: modifiers, testability verdict, role
 * flags (observer, mutator, trivial constructor, record accessor), the field or type it gets,
 * sets, adds to or builds, the methods it calls, its source lines and its testing advice.
 * Instances are made only through MethodInfoBuilder, whose setters return the builder for chaining
 * and whose build passes every collected value to the private constructor. Most fields are final,
 * but testability, locallyTrivialConstructor and emptyBody can be reassigned after construction.
 * equals and hashCode both cover all fifteen fields.
 */
package com.zalviren.advice;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.engine.FactoryMethodIndex;
import com.zalviren.testability.TestabilityReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class MethodInfo2 {
    public final int modifiers;
    /**
     * Not final, so it can be changed after build. Because hashCode includes this field, changing
     * it while the object sits in a hash-based collection changes its hash there.
     */
    public TestabilityReason testability;
    public final Optional<String> factoryFor;
    public final Optional<FactoryMethodIndex.ArgumentReturnKey> factoryInfo;
    public final boolean observer;
    public final boolean isMutator;
    public boolean locallyTrivialConstructor;
    /**
     * ClassAnalyzer never sets this flag, so for its results it stays at the builder default of
     * false unless assigned later.
     */
    public boolean emptyBody;
    public final Optional<String> getterFor;
    public final Optional<String> setterFor;
    public final Optional<String> adderFor;
    public final Set<MethodReference> calledMethods;
    public final boolean isRecordComponentAccessor;
    /**
     * Either the builder's own list, passed without copying, or an immutable empty list when no
     * line number was added.
     */
    public final List<Integer> lineNumbers;
    public final TestingAdviceInformation testingAdvice;

    /**
     * The parameter order differs from the field declaration order (factoryInfo comes after
     * adderFor), so build must pass arguments in exactly this order.
     */
    private MethodInfo2(
            int modifiers,
            TestabilityReason testability,
            Optional<String> factoryFor,
            boolean observer,
            boolean isMutator,
            boolean locallyTrivialConstructor,
            boolean emptyBody,
            boolean isRecordComponentAccessor,
            Optional<String> getterFor,
            Optional<String> setterFor,
            Optional<String> adderFor,
            Optional<FactoryMethodIndex.ArgumentReturnKey> factoryInfo,
            Set<MethodReference> calledMethods,
            List<Integer> lineNumbers,
            TestingAdviceInformation testingAdvice) {
        this.modifiers = modifiers;
        this.testability = testability;
        this.factoryFor = factoryFor;
        this.observer = observer;
        this.isMutator = isMutator;
        this.locallyTrivialConstructor = locallyTrivialConstructor;
        this.emptyBody = emptyBody;
        this.isRecordComponentAccessor = isRecordComponentAccessor;
        this.getterFor = getterFor;
        this.setterFor = setterFor;
        this.adderFor = adderFor;
        this.factoryInfo = factoryInfo;
        this.calledMethods = calledMethods;
        this.lineNumbers = lineNumbers;
        this.testingAdvice = testingAdvice;
    }

    /**
     * Optional parts and flags are printed only when present or true. isMutator,
     * isRecordComponentAccessor and factoryInfo are not printed, although equals and hashCode do
     * cover them.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Method information: ");
        builder.append("modifiers=");
        builder.append(modifiers);
        builder.append("; testability=");
        builder.append(testability);
        if (factoryFor.isPresent()) {
            builder.append("; is factory for ");
            builder.append(factoryFor.get());
        }
        if (observer) {
            builder.append("; is observer");
        }
        if (locallyTrivialConstructor) {
            builder.append("; is locally trivial constructor");
        }
        if (emptyBody) {
            builder.append("; has empty body");
        }
        if (getterFor.isPresent()) {
            builder.append("; is getter for ");
            builder.append(getterFor.get());
        }
        if (setterFor.isPresent()) {
            builder.append("; is setter for ");
            builder.append(setterFor.get());
        }
        if (adderFor.isPresent()) {
            builder.append("; is adder for ");
            builder.append(adderFor.get());
        }
        builder.append("; called methods=");
        builder.append(calledMethods);
        builder.append("; line numbers=");
        builder.append(lineNumbers);
        builder.append("; testingAdvice=");
        builder.append(testingAdvice);
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodInfo2)) {
            return false;
        }
        MethodInfo2 that = (MethodInfo2) o;
        // Compares every field, primitives with != and the rest with Objects.equals, so two
        // Optionals are equal when both are empty or hold equal values.
        if (this.modifiers != that.modifiers) {
            return false;
        }
        if (!Objects.equals(this.testability, that.testability)) {
            return false;
        }
        if (!Objects.equals(this.factoryFor, that.factoryFor)) {
            return false;
        }
        if (this.observer != that.observer) {
            return false;
        }
        if (this.isMutator != that.isMutator) {
            return false;
        }
        if (this.isRecordComponentAccessor != that.isRecordComponentAccessor) {
            return false;
        }
        if (this.locallyTrivialConstructor != that.locallyTrivialConstructor) {
            return false;
        }
        if (this.emptyBody != that.emptyBody) {
            return false;
        }
        if (!Objects.equals(this.getterFor, that.getterFor)) {
            return false;
        }
        if (!Objects.equals(this.setterFor, that.setterFor)) {
            return false;
        }
        if (!Objects.equals(this.adderFor, that.adderFor)) {
            return false;
        }
        if (!Objects.equals(this.calledMethods, that.calledMethods)) {
            return false;
        }
        if (!Objects.equals(this.lineNumbers, that.lineNumbers)) {
            return false;
        }
        if (!Objects.equals(this.factoryInfo, that.factoryInfo)) {
            return false;
        }
        if (!Objects.equals(this.testingAdvice, that.testingAdvice)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen fields that equals compares, which keeps equal objects at equal
        // hashes.
        return Objects.hash(
                modifiers,
                testability,
                factoryFor,
                observer,
                isMutator,
                locallyTrivialConstructor,
                emptyBody,
                getterFor,
                setterFor,
                adderFor,
                isRecordComponentAccessor,
                calledMethods,
                lineNumbers,
                factoryInfo,
                testingAdvice);
    }

    /**
     * Every field has a default, so build can be called after any subset of setters. Missing
     * Optionals stay empty, calledMethods stays an empty set and testability stays ShouldBeTested.
     */
    public static final class MethodInfoBuilder {
        private int modifiers;
        private TestabilityReason testability =
                TestabilityReason.ShouldBeTested;
        private Optional<String> factoryFor = Optional.empty();
        private boolean observer;
        private boolean isMutator;
        private boolean locallyTrivialConstructor;
        private boolean emptyBody;
        private boolean isRecordComponentAccessor;
        private Optional<String> getterFor = Optional.empty();
        private Optional<String> setterFor = Optional.empty();
        private Optional<String> adderFor = Optional.empty();
        /**
         * Package-private and without a setter, so it can only be set by code in this package, as
         * ClassAnalyzer does.
         */
        Optional<FactoryMethodIndex.ArgumentReturnKey> factoryInfo = Optional.empty();
        private Set<MethodReference> calledMethods = Collections.emptySet();
        /**
         * Left null until the first addLineNumber call creates it, so build can tell that no line
         * was ever added.
         */
        private List<Integer> lineNumbers;
        private TestingAdviceInformation testingAdvice =
                TestingAdviceInformation.EMPTY;

        public final MethodInfoBuilder setModifiers(int modifiers) {
            this.modifiers = modifiers;
            return this;
        }

        public final MethodInfoBuilder setTestability(TestabilityReason testability) {
            this.testability = testability;
            return this;
        }

        public final MethodInfoBuilder setFactoryFor(Optional<String> factoryFor) {
            this.factoryFor = factoryFor;
            return this;
        }

        public final MethodInfoBuilder setObserver(boolean observer) {
            this.observer = observer;
            return this;
        }

        public final MethodInfoBuilder setMutator(boolean isMutator) {
            this.isMutator = isMutator;
            return this;
        }

        public final MethodInfoBuilder setLocallyTrivialConstructor(boolean locallyTrivialConstructor) {
            this.locallyTrivialConstructor = locallyTrivialConstructor;
            return this;
        }

        public final MethodInfoBuilder setEmptyBody(boolean emptyBody) {
            this.emptyBody = emptyBody;
            return this;
        }

        public final MethodInfoBuilder setRecordComponentAccessor(boolean isRecordComponentAccessor) {
            this.isRecordComponentAccessor = isRecordComponentAccessor;
            return this;
        }

        public final MethodInfoBuilder setGetterFor(Optional<String> getterFor) {
            this.getterFor = getterFor;
            return this;
        }

        public final MethodInfoBuilder setSetterFor(Optional<String> setterFor) {
            this.setterFor = setterFor;
            return this;
        }

        public final MethodInfoBuilder setAdderFor(Optional<String> adderFor) {
            this.adderFor = adderFor;
            return this;
        }

        public final MethodInfoBuilder setCalledMethods(Set<MethodReference> calledMethods) {
            this.calledMethods = calledMethods;
            return this;
        }

        /**
         * Returns void, unlike the setters, so it cannot be chained. Because build hands this same
         * list to the new object, calling it after build also changes that object's lineNumbers.
         */
        public final void addLineNumber(int lineNumber) {
            if (lineNumbers == null) {
                lineNumbers = new ArrayList<>();
            }
            lineNumbers.add(lineNumber);
        }

        public final MethodInfoBuilder setTestingAdvice(TestingAdviceInformation testingAdvice) {
            this.testingAdvice = testingAdvice;
            return this;
        }

        public final MethodInfo2 build() {
            // A null lineNumbers becomes Collections.emptyList(), so a built object never holds
            // null there. That empty list rejects additions.
            return new MethodInfo2(
                    modifiers,
                    testability,
                    factoryFor,
                    observer,
                    isMutator,
                    locallyTrivialConstructor,
                    emptyBody,
                    isRecordComponentAccessor,
                    getterFor,
                    setterFor,
                    adderFor,
                    factoryInfo,
                    calledMethods,
                    lineNumbers == null ? Collections.emptyList() : lineNumbers,
                    testingAdvice);
        }
    }
}
