package com.zalviren.interpreter.ops;

import com.zalviren.interpreter.ops.EffectHandlers.UnaryEffectHandler;
import com.zalviren.interpreter.ops.ProvenanceHandlers.UnaryProvenanceHandler;

/** A handler for instructions that consume a single stack operand, providing both its effects
 * and the provenance of any value it pushes.
 */
public interface ConditionalHandler extends OpcodeHandler,
                                            UnaryEffectHandler,
                                            UnaryProvenanceHandler {
}
