package com.zalviren.interpreter.ops;

import com.zalviren.interpreter.ops.EffectHandlers.EffectHandler;

/** All supported opcodes must have a single {@link OpcodeHandler} that applies to them.
 */
public interface OpcodeHandler extends EffectHandler {
    /** An array of the opcodes that this instruction handler handles.
     * @return the opcodes that this instruction handler handles.
     */
    int[] getOpcodes();
}
