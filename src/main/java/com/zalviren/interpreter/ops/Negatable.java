package com.zalviren.interpreter.ops;

/**
 * Describes an instruction whose comparison is mirrored when its two operands are swapped.
 */
public interface Negatable extends OpcodeHandler{
	public Negatable flip();
}
