/*
 * Rebuilds a constraint tree, keeping only the nodes that pass a predicate. Each visit method
 * returns a new container, the kept leaf itself, or null when the node is dropped. A container
 * first tests itself and then runs transformAll on each child composite. transformAll re-enters
 * this visitor through accept, so pruning a parent returns null before its children are visited
 * and removes the whole subtree.
 */
package com.zalviren.analysis.constraints;

import com.zalviren.cover.expr.Expression;
import com.zalviren.cover.commons.reflect.FieldReference;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Visitor that prunes any constraints that it is passed for which the supplied predicate is
 * not true.
 */
public final class FilteringVisitor implements Visitor {

  /**
   * Tested on every node except a bare CompositeConstraint, which is kept or dropped only by
   * whether any of its children survive.
   */
  private final Predicate<Constraint> filter;

  public FilteringVisitor(Predicate<Constraint> filter) {
    this.filter = filter;
  }

  /**
   * Visits each child of the snapshot and keeps the non-null results in order. An empty list means
   * every child was filtered out.
   */
  private List<Constraint> transformAll(final CompositeConstraint composite) {
    return composite.snapshot().stream()
        .map(constraint -> (Constraint) constraint.accept(this))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Transform an indexed node. This is a node that may have multiple child {@link Constraint}
   * instances specified by an index.
   * @param parent The node to transform.
   * @param <T> The type of the node.
   * @return the transformed node.
   */
  @Nullable
  private <T extends IndexedConstraint<T>> T transformNode(T parent) {
    if (!filter.test(parent)) {
      return null;
    }
    final T result = parent.copy();
    // Children are rebuilt per index: each surviving child of the original slot is replaced into
    // the same index on the copy. Indices whose children were all pruned get no replace calls.
    for (Integer index : parent.getIndices()) {
      List<Constraint> captured = transformAll(parent.constraintAt(index));
      if (!captured.isEmpty()) {
        captured.forEach(result.constraintAt(index)::replace);
      }
    }
    return result;
  }

  /**
   * Like {@link #transformNode(IndexedConstraint)}, but for leaf nodes.
   * @param node The leaf node
   * @return The same node, or nothing if it is filtered.
   */
  @Nullable
  private Constraint keepIfMatches(Constraint node) {
    if (!filter.test(node)) {
      return null;
    }
    return node;
  }

  @Override
  public Object visit(SerializedClassConstraint constraint) {
    return keepIfMatches(constraint);
  }

  @Nullable
  @Override
  public Object visit(ArrayProvenance constraint) {
    return transformNode(constraint);
  }

  @Nullable
  @Override
  public Object visit(ArbitraryInstanceConstraint constraint) {
    return keepIfMatches(constraint);
  }

  @Nullable
  @Override
  public Object visit(NotNullConstraint constraint) {
    return keepIfMatches(constraint);
  }

  @Override
  public Object visit(MapConstraint parent) {
    if (!filter.test(parent)) {
      return null;
    }
    final MapConstraint copy = new MapConstraint();
    // Keys are copied without filtering.
    parent.getKeys().forEach(copy::addKey);
    for (CompositeConstraint constraint : parent.getValues()) {
      List<Constraint> captured = transformAll(constraint);
      if (!captured.isEmpty()) {
        // newValue is only called when something survives, so value slots whose children were all
        // filtered are not recreated, and the copy may hold fewer value slots than the original.
        captured.forEach(copy.newValue()::replace);
      }
    }
    for (Map.Entry<Expression, CompositeConstraint> entry : parent.getValuesByKey().entrySet()) {
      List<Constraint> captured = transformAll(entry.getValue());
      if (!captured.isEmpty()) {
        CompositeConstraint target = copy.forKey(entry.getKey());
        // forKey on the copy can return null; such keys keep no value constraints.
        if (null != target) {
          captured.forEach(target::replace);
        }
      }
    }
    return copy;
  }

  @Nullable
  @Override
  public Object visit(ArrayConstraint constraint) {
    // transformNode applies the predicate and rebuilds the indexed children. Elements are then
    // added through addElement, but only those that keep at least one child.
    ArrayConstraint copy = transformNode(constraint);
    if (null == copy) {
      return null;
    }
    for (CompositeConstraint element : constraint.getElements()) {
      List<Constraint> captured = transformAll(element);
      if (!captured.isEmpty()) {
        captured.forEach(copy.addElement()::replace);
      }
    }
    return copy;
  }

  @Override
  public Object visit(ObjectFieldsConstraint constraint) {
    if (!filter.test(constraint)) {
      return null;
    }
    ObjectFieldsConstraint copy = new ObjectFieldsConstraint();
    for (FieldReference field : constraint.getFields()) {
      CompositeConstraint parent = constraint.constraintFor(field);
      List<Constraint> captured = transformAll(parent);
      if (!captured.isEmpty()) {
        // constraintFor on the copy is reached only for fields with a surviving child.
        captured.forEach(copy.constraintFor(field)::replace);
      }
    }
    return copy;
  }

  @Override
  public Object visit(EnumConstraint constraint) {
    if (!filter.test(constraint)) {
      return null;
    }
    List<Constraint> captured = transformAll(constraint.getDelegate());
    // Unlike the other containers, an enum whose delegate loses every child is dropped entirely
    // rather than returned empty.
    if (captured.isEmpty()) {
      return null;
    }
    EnumConstraint copy = new EnumConstraint();
    captured.forEach(copy.getDelegate()::replace);
    return copy;
  }

  @Override
  public Object visit(CompositeConstraint constraint) {
    // There is no predicate test here. For example, a composite with children A and B where only B
    // passes yields a new composite holding just B; one where neither passes yields null.
    List<Constraint> captured = transformAll(constraint);
    if (!captured.isEmpty()) {
      CompositeConstraint copy = new CompositeConstraint();
      captured.forEach(copy::replace);
      return copy;
    }
    return null;
  }

  @Nullable
  @Override
  public Object visit(ConstantProvenance constraint) {
    return keepIfMatches(constraint);
  }

  @Nullable
  @Override
  public Object visit(CollectionProvenance constraint) {
    return transformNode(constraint);
  }

  @Override
  public Object visit(MapProvenance constraint) {
    if (!filter.test(constraint)) {
      return null;
    }
    MapProvenance copy = new MapProvenance();
    for (FieldReference field : constraint.fields()) {
      // getOrCreate reads each field's composite from the source, and the copy's slot is only
      // requested when a child survives.
      CompositeConstraint parent = constraint.getOrCreate(field);
      List<Constraint> captured = transformAll(parent);
      if (!captured.isEmpty()) {
        captured.forEach(copy.getOrCreate(field)::replace);
      }
    }
    return copy;
  }
}
