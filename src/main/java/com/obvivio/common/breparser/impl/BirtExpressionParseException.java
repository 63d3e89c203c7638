package com.obvivio.common.breparser.impl;

/**
 * Thrown when a text is not a well-formed BRE expression.
 */
public class BirtExpressionParseException extends Exception {

	/**
	 * Exceptions are Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public BirtExpressionParseException(String message) {
		super(message);
	}
}
