package com.zalviren.interpreter.ops;

/**
 * Specifies an instruction for which the interpreter may produce an effect and/or a provenance value.
 */
public interface OpcodeEffect extends OpcodeHandler, EffectHandlers.BinaryEffectHandler, ProvenanceHandlers.BinaryProvenanceHandler {
}
