package com.obvivio.common.breparser.api;

/**
 * Helpers for writing BRE expressions.
 */
public class Util {

	/**
	 * Returns the BRE reference to a data set column.
	 * 
	 * @param columnName the column name
	 * @return the column reference, for example "[Price]"
	 */
	public static String generateDataSetColumnReference(String columnName) {
		// The name goes in as is, and the tokenizer ends the reference at the first ].
		return "[" + columnName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
