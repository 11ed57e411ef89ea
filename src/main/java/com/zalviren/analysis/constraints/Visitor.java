/*
 * Declares one visit method per constraint kind, so a walker handles every node type and returns a
 * result of type T. FilteringVisitor implements it raw and returns Object.
 */
package com.zalviren.analysis.constraints;

/** Strategy for walking a tree of {@link Constraint} instances. */
public interface Visitor<T> {

  T visit(MapProvenance constraint);

  T visit(CollectionProvenance collectionProvenance);

  T visit(ConstantProvenance constantProvenance);

  T visit(CompositeConstraint constraint);

  T visit(EnumConstraint constraint);

  T visit(ObjectFieldsConstraint constraint);

  T visit(ArrayConstraint constraint);

  T visit(MapConstraint constraint);

  T visit(NotNullConstraint constraint);

  T visit(ArbitraryInstanceConstraint constraint);

  T visit(ArrayProvenance arrayProvenance);

  T visit(SerializedClassConstraint constraint);

}
