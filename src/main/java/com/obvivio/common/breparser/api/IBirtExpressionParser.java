package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.impl.BirtExpressionParseException;

/**
 * Parses BRE expressions and converts them to JavaScript.
 */
public interface IBirtExpressionParser {

	/**
	 * The binding that column references of the JavaScript refer to.
	 */
	public enum BindingType {
		/** Column references read the data set row: dataSetRow["Name"]. */
		TABLE
	}

	/**
	 * Parses a BRE expression.
	 * 
	 * @param breExpression the BRE expression
	 * @return the root of the parse tree, or null when the text is not a well-formed BRE
	 *         expression
	 */
	public IExpressionTreeNode getBrdTree(String breExpression);

	/**
	 * Converts a BRE expression to JavaScript.
	 * 
	 * @param breExpression the BRE expression
	 * @param bindingType the binding that column references refer to
	 * @return the JavaScript expression
	 * @throws BirtExpressionParseException if the text is not a well-formed BRE expression
	 */
	public String convertBrdToJS(String breExpression, BindingType bindingType)
			throws BirtExpressionParseException;
}
