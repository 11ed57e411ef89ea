package com.zalviren.analysis.constraints;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.streams.CartesianProduct;
import com.zalviren.cover.commons.system.Limits;
import com.zalviren.fuzz.generator.AnyGenerator;
import com.zalviren.fuzz.generator.Generator;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * A composite is a group of constraints each one representing the constraint
 * necessary to generate values for an instance of a field.
 *
 * For example a composite might be composed of a group of fields for an fields
 * containing object. In this example each Constraint represents the provenance
 * of 1 field of the object.
 */
public final class CompositeConstraint implements Constraint {

    /**
     * The list of associated constraints.
     */
    private final List<Constraint> constraints = new ArrayList<>();


    /**
     * Instantiates the constraint type through its public no-argument constructor and appends it,
     * so later lookups for that type find this instance. Any reflective failure becomes an
     * IllegalStateException.
     */
    private <A extends Constraint> A createConstraint(final Class<A> clazz) {
        try {
            final A constraint = clazz.getConstructor().newInstance();
            constraints.add(constraint);
            return constraint;
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException
            | IllegalAccessException e) {
            throw new IllegalStateException(
                "constraints should have non-throwing default constructor", e);
        }
    }

    @VisibleForTesting
    private <A extends Constraint> Optional<A> findConstraint(final Class<A> clazz) {
        // Matches with isInstance, so an instance of a subclass also answers a request for its
        // supertype. The first match in insertion order wins.
        return constraints.stream()
            .filter(clazz::isInstance)
            .map(clazz::cast)
            .findFirst();
    }

    /**
     * Finds or creates a Constraint of a given type and returns it.
     *
     * @param <A>          the type of the Constraint.
     * @param constraint   the type of the constraint that this Constraint is.
     * @return A the Constraint that was either found or created.
     */
    public final <A extends Constraint> A getOrCreate(final Class<A> constraint) {
        // As long as constraints are added only through this method or replace, the list holds at
        // most one constraint per requested type.
        return findConstraint(constraint).orElseGet(() -> createConstraint(constraint));
    }

    /**
     * Replaces an existing constraint of the same type or adds a new one.
     *
     * @param <T> the type of the constraint that this Constraint is.
     * @param disposable constraint to replace or add.
     * @return an optional disposed constraint if replaced.
     */
    public final <T extends Constraint> Optional<T> replace(final T disposable) {
        // Looks up by the runtime class of the argument, not the declared type parameter. Any
        // existing match is removed and the new constraint is appended at the end, so replacing
        // moves that type to the back of the list.
        final Optional<T> toReplace = findConstraint((Class<T>)disposable.getClass());
        // List.remove uses equals, so this removes the first element equal to the found
        // constraint.
        toReplace.ifPresent(constraints::remove);
        constraints.add(disposable);
        return toReplace;
    }

    /**
     * All the current constraints of the composite.
     *
     * @return read-only view of the list of constraints.
     */
    public final ImmutableList<Constraint> snapshot() {
        // This is a copy, so later additions to the composite are not reflected in it.
        return ImmutableList.copyOf(constraints);
    }

    /**
     * Produce all combinations for the generators.
     *
     * @param generatorsList a list a of a list of generators.
     * @param limits the limits to take into consideration.
     * @return produces all possible combinations, limited to the number of attempts imposed by
     * limits.
     */
    static Stream<List<Generator>> product(final List<? extends List<? extends Generator>> generatorsList, final Limits limits) {
        // Number of combinations is the product of the list sizes. For example, sizes 3, 4 and 2
        // give 24. An empty outer list gives 1, which is the single empty combination. Any empty
        // inner list gives 0.
        final long combinations = generatorsList.stream().mapToLong(List::size).reduce(1L, (x, y) -> x * y);
        // Clamped to int before being passed to the limits. For example, 3000000000 becomes
        // Integer.MAX_VALUE.
        final int size = combinations > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)combinations;
        final long maxNumGenerators = limits.limitCombinations(size);
        // The product stream is lazy, so only the combinations allowed by the limit are ever
        // built.
        return CartesianProduct.of(generatorsList)
            .limit(maxNumGenerators);
    }

    /* **** Access to contained constraints.****/

    /**
     * @param position the position in an array.
     * @return get an array constraint from specified position.
     */
    public final CompositeConstraint forElement(final int position) {
        // Each array position gets its own nested composite inside the single ArrayConstraint of
        // this composite.
        return getOrCreate(ArrayConstraint.class).constraintAt(position);
    }

    /**
     * @param field access the specified field.
     * @return the constraint associated with the field.
     */
    public final CompositeConstraint forField(final FieldReference field) {
        return getOrCreate(ObjectFieldsConstraint.class).constraintFor(field);
    }

    /**
     * @return the collection provenance of the current constraint.
     */
    public final CollectionProvenance forCollection() {
        return getOrCreate(CollectionProvenance.class);
    }

    /**
     * @return the array provenance of the current constraint.
     */
    public final ArrayProvenance forArrayProvenance() {
        return getOrCreate(ArrayProvenance.class);
    }

    /**
     * @return the composite constraint delegated to by the enum constraint.
     */
    public final CompositeConstraint forOrdinal() {
        // Ordinal constraints are recorded on the composite that the enum constraint delegates to,
        // not on this one.
        return getOrCreate(EnumConstraint.class).getDelegate();
    }

    /**
     * @param field static field holding an array.
     * @return the constraint on the array element at the index this value stands for.
     */
    public final CompositeConstraint forIndexIn(final FieldReference field) {
        return getOrCreate(MapProvenance.class).getOrCreate(field);
    }

    /* **** Methods to add constraint data to the composite. **** */

    /**
     * @param param a type name.
     */
    public final void addTypeName(final String param) {
        getOrCreate(ArbitraryInstanceConstraint.class).addTypeName(param);
    }

    /**
     * Add null constant.
     */
    public final void addNull() {
        // A null candidate is kept as an ordinary constant in the ConstantProvenance.
        getOrCreate(ConstantProvenance.class).addConstant(null);
    }

    /**
     * Mark the current constraint as not null.
     */
    public final void markNotNull() {
        // Creating the NotNullConstraint is the whole effect; its presence in the list is the
        // mark.
        this.getOrCreate(NotNullConstraint.class);
    }

    /**
     * @param value specific constant value.
     */
    public final void addConstant(@Nullable final Object value) {
        this.getOrCreate(ConstantProvenance.class).addConstant(value);
    }

    /**
     * @param field reflective field.
     */
    public final void addField(final FieldReference field) {
        this.getOrCreate(ConstantProvenance.class).addField(field);
    }

    /**
     * @param className class name.
     */
    public final void addClassName(final String className) {
        this.getOrCreate(SerializedClassConstraint.class).addClassName(className);
    }

    /* **** Implementation and overwrites. **** */

    @Override
    public final List<String> describe() {
        // Descriptions are concatenated in the order the constraints were added.
        return this.constraints.stream().flatMap(c -> c.describe().stream()).collect(Collectors.toList());
    }

    @Override
    public final Object accept(final FilteringVisitor v) {
        return v.visit(this);
    }

    @Override
    public final String toString() {
        // Every description line is indented by two spaces, which nests it under the argument
        // header in Constraints.toString.
        return describe().stream().map(str -> "  " + str).collect(Collectors.joining("\n"));
    }

    @Override
    public final List<Generator> generateValues(final Limits limits, final ClassLoader classLoader,
            @Nullable final ArbitraryInstanceConstraint instanceOf) {
        // A type hint held by this composite takes precedence over the one inherited from the
        // enclosing composite.
        final ArbitraryInstanceConstraint instanceConstraint = findConstraint(ArbitraryInstanceConstraint.class)
            .orElse(instanceOf);
        // The instance constraint does not generate values directly here. It is handed to every
        // other constraint as context and is used on its own only in the fallback below.
        final List<Generator> result = this.constraints.stream()
            .filter(constraint -> !(constraint instanceof ArbitraryInstanceConstraint))
            .flatMap(c -> c.generateValues(limits, classLoader, instanceConstraint).stream())
            .collect(Collectors.toList());
        // Only the generators from the contained constraints are counted; the fallback generators
        // returned below are not counted here.
        limits.countGenerators(result.size());
        if (result.isEmpty()) {
            // With no other generators, the type hint alone drives generation, called without an
            // enclosing hint.
            if (instanceConstraint != null) {
                return instanceConstraint.generateValues(limits, classLoader, null);
            }
            // With neither generators nor a type hint, any non-null value is allowed.
            return Collections.singletonList(AnyGenerator.anyNonNull());
        }
        return result;
    }

    /**
     * Generate a list of generators for the specified constraint.
     *
     * @param constraint    the constraint that generates values in a specific way and operates on
     *                      a specific data type.
     * @param limits        the execution limits.
     * @param classLoader   necessary to load relevant classes.
     * @return the corresponding list of generators.
     */
    public static List<Generator> generateFor(
        @Nullable final Constraint constraint,
        final Limits limits,
        final ClassLoader classLoader) {
        // A missing constraint places no restriction, so any non-null value is generated.
        if (constraint == null) {
            return Collections.singletonList(AnyGenerator.anyNonNull());
        }
        // At the top level there is no enclosing instance constraint to pass down.
        return constraint.generateValues(limits, classLoader, null);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CompositeConstraint that = (CompositeConstraint)o;
        // Equality follows the ordered list, so the same constraints added in a different order
        // are not equal.
        return Objects.equals(constraints, that.constraints);
    }

    @Override
    public final int hashCode() {
        // Equality and hash follow the mutable list, so a composite used as a map key must not
        // change while it is stored.
        return Objects.hash(constraints);
    }
}
