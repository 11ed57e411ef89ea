/*
 * Builds a table from each JVM opcode to the handler constant that claims it, once at class
 * initialization, and answers lookups from that table.
 */
package com.zalviren.interpreter.ops;

import java.util.Arrays;

/** Central registry of handlers for particular opcodes.
 */
public final class OpcodeRegistry {
    /**
     * Indexed by opcode, with 256 slots covering every value a one-byte opcode can take.
     */
    private static final OpcodeHandler[] handlersByOpcode = new OpcodeHandler[256];

    static {
        // If two listed handlers claim the same opcode, the one iterated later overwrites the
        // earlier entry, so list order decides.
        for (final Class<? extends OpcodeHandler> type: Arrays.asList(ConstantInstruction.class,
                                                                      StoreInstruction.class,
                                                                      InvokeOp.class,
                                                                      MemoryOp.class,
                                                                      Comparison.class,
                                                                      ComparisonInstruction.class,
                                                                      MiscInstruction.class,
                                                                      ArithmeticOp.class,
                                                                      UnaryNumericOp.class)) {
            for (final OpcodeHandler handler : type.getEnumConstants()) {
                for (final int opcode : handler.getOpcodes()) {
                    handlersByOpcode[opcode] = handler;
                }
            }
        }
    }


    /**
     * Return the handler for the given opcode.
     * @param opcode The opcode to be handled.
     * @return The handler for the opcode.
     */
    public static OpcodeHandler handlerFor(final int opcode) {
        // Returns null for an opcode that no handler listed, and an opcode outside 0 to 255 throws
        // ArrayIndexOutOfBoundsException.
        return handlersByOpcode[opcode];
    }
}
