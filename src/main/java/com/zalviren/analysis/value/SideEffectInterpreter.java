package com.zalviren.analysis.value;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Interpreter base class which records the values returned by a method and its side effects,
 * keyed by a side effect id. */
public abstract class SideEffectInterpreter<
    AbstractValue extends Value,
    SideEffectId>
    extends Interpreter<AbstractValue> {
  private AbstractValue current;
  private final Map<SideEffectId,AbstractValue> effects =
      new LinkedHashMap<>();

  protected SideEffectInterpreter(int api) {
    // The api argument is not used; ASM9 is always requested.
    super(Opcodes.ASM9);
  }

  /** Register a value returned from this method. */
  public final void recordReturn(final AbstractValue value) {
    if (current == null) {
      current = value;
    } else {
      // merges values returned on different paths
      current = merge(current, value);
    }
  }

  public final AbstractValue getReturnValue() {
    return current;
  }

  public final void recordEffect(final SideEffectId toSymbol,
      final AbstractValue value) {
    effects.compute(toSymbol, (k, v) -> {
      // May combine multiple assignments
      if (v == null) {
        return value;
      }
      return merge(v, value);
    });
  }

  public final void recordEffectWithAlternate(final SideEffectId toSymbol,
      final AbstractValue value1, final AbstractValue value2) {
    effects.compute(toSymbol, (k, v) -> {
      // The first record stores value1, any later one value2
      if (v == null) {
        return value1;
      }
      return value2;
    });
  }

  /**
   * Get a mapping of variable id => abstract values that this method assigned to.
   * No value in the map is null, and the semantics of the map keys depend on
   * the specific {@code SideEffectId}.
   *
   * @return a map of variable ids and the values that they were assigned
   */
  public final Map<SideEffectId, AbstractValue> getEffects() {
    return effects;
  }

  /**
   * Retrieves the only effect of this method, if it is unambiguous.
   * @return the {@code SideEffectId} if there is exactly one effect, otherwise Optional.empty()
   */
  public final Optional<SideEffectId> getSoleEffect() {
    if (effects.size() == 1) {
      return Optional.of(effects.entrySet().iterator().next().getKey());
    }
    return Optional.empty();
  }

  /**
   * Returns true if we recorded at least one SideEffect.
   */
  public final boolean hasEffects() {
    if (effects.isEmpty()) {
      return false;
    }
    return true;
  }
}
