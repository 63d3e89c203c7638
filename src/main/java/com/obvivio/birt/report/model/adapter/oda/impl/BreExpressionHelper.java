package com.obvivio.birt.report.model.adapter.oda.impl;

import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.ibm.icu.text.MessageFormat;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.model.api.util.StringUtil;

/**
 * A utility to translate BIRT operators and BIRT arguments to BRE expression,
 * and vice versa.
 */
public class BreExpressionHelper implements IBreExpressionHelper {

	private static final String BRE_OPERATOR_FORMAT = "{0} {1} {2}"; //$NON-NLS-1$
	/**
	 * Indexed by the number of values after the parameter. For example, ISNULL with no values uses
	 * "{0}( {1} )" and BETWEEN with two values uses the last entry, giving "BETWEEN( [x], 1,5 )".
	 */
	private static final String[] BRE_FUNCTION_FORMAT = { "{0}( {1} )", //$NON-NLS-1$
			"{0}( {1}, {2} )", //$NON-NLS-1$
			"{0}( {1}, {2},{3} )" //$NON-NLS-1$
	};
	private static final String BRE_EQ = "="; //$NON-NLS-1$
	private static final String BRE_NE = "<>"; //$NON-NLS-1$
	private static final String BRE_LT = "<"; //$NON-NLS-1$
	private static final String BRE_LE = "<="; //$NON-NLS-1$
	private static final String BRE_GE = ">="; //$NON-NLS-1$
	private static final String BRE_GT = ">"; //$NON-NLS-1$

	/**
	 * Each row holds the BIRT operator id at BIRT_INDEX and the BRE token at BRE_INDEX. All
	 * lookups ignore case, and the first matching row wins.
	 */
	private static final String[][] operatorMaps = new String[][] {
			{ "eq", BRE_EQ }, //$NON-NLS-1$
			{ "ne", BRE_NE }, //$NON-NLS-1$
			{ "lt", BRE_LT }, //$NON-NLS-1$
			{ "le", BRE_LE }, //$NON-NLS-1$
			{ "ge", BRE_GE }, //$NON-NLS-1$
			{ "gt", BRE_GT } }; //$NON-NLS-1$
	private static final String[][] functionMaps = new String[][] {
			{ "between", "BETWEEN" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "is-null", "ISNULL" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "is-not-null", "NOTNULL" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "is-true", "TRUE" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "is-false", "FALSE" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "like", "LIKE" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "match", "MATCH" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "in", "IN" }, //$NON-NLS-1$ //$NON-NLS-2$
	};

	/**
	 * Negated BIRT operators map to the plain BRE function name. The NOT wrapper is added when
	 * building and recognised when parsing.
	 */
	private static final String[][] notFunctionMaps = new String[][] {
			{ "not-between", "BETWEEN" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "not-like", "LIKE" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "not-match", "MATCH" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "not-in", "IN" } //$NON-NLS-1$ //$NON-NLS-2$
	};

	/**
	 * Single instance
	 */
	private static final BreExpressionHelper util = new BreExpressionHelper();
	private static final int BIRT_INDEX = 0;
	private static final int BRE_INDEX = 1;

	/**
	 * Returns the single instance of the utility class.
	 * 
	 * @return BreExpressionHelper object
	 */

	public static IBreExpressionHelper getInstance() {
		return util;
	}

	public String constructBreExpression(String birtOperator,
			String paramName, Object[] args) {
		// Any null or blank value makes the whole result null. An empty array passes this check.
		for (Object arg : args) {
			if (arg == null || StringUtil.isBlank(arg.toString()))
				return null;
		}

		// Comparison operators are tried first, then functions, then negated functions. An
		// operator found in no table yields null. birtOperator must not be null, because each
		// lookup calls equalsIgnoreCase on it.
		String breOperator = toBREOperator(birtOperator);
		if (breOperator != null) {
			// For example, "lt" with parameter "x" and values {"5"} gives "[x] < 5". The pattern
			// uses only the first value, so any further values are dropped.
			return MessageFormat
					.format(
							BRE_OPERATOR_FORMAT,
							constructOperatorArguments(paramName,
									breOperator, args));
		}

		breOperator = toBREFunction(birtOperator);
		if (breOperator != null) {
			return constructBREFunction(breOperator, paramName, args);
		}

		breOperator = toNotBREOperator(birtOperator);
		if (breOperator != null) {
			String expression = constructBREFunction(breOperator, paramName,
					args);
			assert (expression != null);
			// For example, "not-between" with values {1, 5} gives "NOT( BETWEEN( [x], 1,5 ) )".
			Object[] tmpArgs = new String[] { "NOT", expression }; //$NON-NLS-1$
			return MessageFormat.format(BRE_FUNCTION_FORMAT[0], tmpArgs);
		}
		return null;
	}

	/**
	 * Constructs the BREFunction into BRE expression.
	 * 
	 * @param breOperator
	 *            the bre function
	 * @param paramName
	 *            the parameter name
	 * @param args
	 *            the arguments
	 * @return BRE expression
	 */
	private String constructBREFunction(String breOperator, String paramName,
			Object[] args) {
		assert (breOperator != null);
		Object[] tmpArgs = constructFunctionArguments(breOperator, paramName,
				args);
		// tmpArgs holds the function and the parameter, so this index equals the number of values.
		// With three or more values, they are joined into slot 2 and the one-value pattern is
		// used. For example, IN with {a, b, c} gives "IN( [x], a, b, c )", while IN with {a, b}
		// gives "IN( [x], a,b )".
		int formatIndex = tmpArgs.length - 2;
		if (formatIndex >= BRE_FUNCTION_FORMAT.length) {
			formatIndex = 1;
			tmpArgs[2] = constructInArguments(tmpArgs, 2);
		}
		return MessageFormat.format(BRE_FUNCTION_FORMAT[formatIndex], tmpArgs);
	}

	/**
	 * Constructs the IN arguments.
	 * 
	 * @param tmpArgs
	 *            the arguments
	 * @param startIndex
	 *            the starting index
	 * @return IN arguments
	 */
	private static String constructInArguments(Object[] tmpArgs, int startIndex) {
		StringBuffer variableArguments = new StringBuffer();
		for (int i = startIndex; i < tmpArgs.length; i++) {
			// The separator goes only between entries, so the first value has no leading comma.
			if (variableArguments.length() != 0)
				variableArguments.append(", "); //$NON-NLS-1$
			variableArguments.append(tmpArgs[i]);
		}
		return variableArguments.toString();
	}

	/**
	 * Constructs the BRE operator arguments
	 * 
	 * @param paramName
	 *            the parameter name
	 * @param breOperator
	 *            the BRE operator
	 * @param args
	 *            the arguments
	 * @return BRE operator arguments
	 */
	private static Object[] constructOperatorArguments(String paramName,
			String breOperator, Object[] args) {
		// The layout is parameter, operator, values, to match "{0} {1} {2}".
		Object[] tmpArgs = new Object[args.length + 2];
		tmpArgs[0] = constructBREParameter(paramName);
		tmpArgs[1] = breOperator;
		for (int i = 2; i < tmpArgs.length; i++) {
			tmpArgs[i] = args[i - 2];
		}
		return tmpArgs;
	}

	/**
	 * Constructs the BRE function arguments
	 * 
	 * @param breFunction
	 *            the BRE function
	 * @param paramName
	 *            the parameter name
	 * @param args
	 *            the arguments.
	 * @return BRE function arguments
	 */
	private static Object[] constructFunctionArguments(String breFunction,
			String paramName, Object... args) {
		// The layout is function, parameter, values, to match the BRE_FUNCTION_FORMAT patterns.
		Object[] tmpArgs = new Object[args.length + 2];
		tmpArgs[0] = breFunction;
		tmpArgs[1] = constructBREParameter(paramName);
		for (int i = 2; i < tmpArgs.length; i++) {
			tmpArgs[i] = args[i - 2];
		}
		return tmpArgs;
	}

	/**
	 * Constructs the BRE parameter.
	 * 
	 * @param paramName
	 *            the parameter name
	 * @return BRE parameter
	 */
	private static String constructBREParameter(String paramName) {
		if (paramName == null)
			return null;
		// For example, "Price" becomes "[Price]". Parsing compares child nodes against this same
		// bracketed form to drop the parameter from the results.
		return "[" + paramName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the BRE operator based on BIRT operator.
	 * 
	 * @param birtOperator
	 *            the BIRT operator
	 * @return the BRE operator
	 */
	private String toBREOperator(String birtOperator) {
		for (int i = 0; i < operatorMaps.length; i++) {
			String[] oneItem = operatorMaps[i];
			if (birtOperator.equalsIgnoreCase(oneItem[BIRT_INDEX]))
				return oneItem[BRE_INDEX];
		}
		return null;
	}

	/**
	 * Returns the BRE function based on BIRT operator.
	 * 
	 * @param birtOperator
	 *            the BIRT operator
	 * @return the BRE function
	 */
	private String toBREFunction(String birtOperator) {
		for (int i = 0; i < functionMaps.length; i++) {
			String[] oneItem = functionMaps[i];
			if (birtOperator.equalsIgnoreCase(oneItem[BIRT_INDEX]))
				return oneItem[BRE_INDEX];
		}
		return null;
	}

	/**
	 * Returns the not BRE operator based on BIRT operator.
	 * 
	 * @param birtOperator
	 *            the BIRT operator
	 * @return the BRE operator
	 */
	private String toNotBREOperator(String birtOperator) {
		for (int i = 0; i < notFunctionMaps.length; i++) {
			String[] oneItem = notFunctionMaps[i];
			if (birtOperator.equalsIgnoreCase(oneItem[BIRT_INDEX]))
				return oneItem[BRE_INDEX];
		}
		return null;
	}

	/**
	 * Returns the not BIRT operator based on BRE operator.
	 * 
	 * @param breOperator
	 *            the BRE operator
	 * @return the not BIRT operator
	 */
	private String toNotBirtOperator(String breOperator) {
		for (int i = 0; i < notFunctionMaps.length; i++) {
			String[] oneItem = notFunctionMaps[i];
			// This is a reverse lookup, so "BETWEEN" gives "not-between". Because the match
			// ignores case, the BIRT id "between" also matches here.
			if (breOperator.equalsIgnoreCase(oneItem[BRE_INDEX]))
				return oneItem[BIRT_INDEX];
		}
		return null;
	}

	public String[] parseBreExpression(String breExpression, String paramName) {
		IBirtExpressionParser parser = BirtExpressionParserFactory
				.getFactoryInstance().getParserInstance(null);
		// If the parser returns no tree, the result is null. A root of type "function" is handled
		// as a function, and anything else as an operator.
		IExpressionTreeNode rootNode = parser.getBrdTree(breExpression);
		if (rootNode == null)
			return null;
		if ("function".equalsIgnoreCase(rootNode.getNodeType())) //$NON-NLS-1$
			return parseBreFunction(rootNode, paramName);
		return parseBreOperator(rootNode, paramName);
	}

	/**
	 * Parses BRE function to BIRT filter arguments
	 * 
	 * @param rootNode
	 *            the root node
	 * @param paramName
	 *            the parameter name
	 * @return BIRT filter arguments
	 */
	private String[] parseBreFunction(IExpressionTreeNode rootNode,
			String paramName) {
		// NOT appears in neither table, so operator is null for a NOT root until the nested
		// function replaces it.
		String operator = toBIRTOperator(rootNode.getNodeValue());
		String breParam = constructBREParameter(paramName);
		boolean isNot = false;
		if ("NOT".equalsIgnoreCase(rootNode.getNodeValue())) //$NON-NLS-1$
			isNot = true;
		List<IExpressionTreeNode> values = rootNode.getChildren();
		List<String> retValues = new ArrayList<String>();
		String nestedType = "leaf"; //$NON-NLS-1$
		// a single non-leaf child means a nested expression
		if (values.size() == 1) {
			IExpressionTreeNode oneNode = values.get(0);
			if (!"leaf".equalsIgnoreCase(oneNode.getNodeType())) //$NON-NLS-1$
				nestedType = oneNode.getNodeType();
		}
		// The result is the operator followed by every child except the bracketed parameter. For
		// example, "BETWEEN( [x], 1, 5 )" gives {"between", "1", "5"}. paramName must be non-null,
		// since breParam is dereferenced for each child.
		if ("leaf".equalsIgnoreCase(nestedType)) { //$NON-NLS-1$
			retValues.add(operator);
			for (int i = 0; i < values.size(); i++) {
				IExpressionTreeNode oneNode = values.get(i);
				String text = oneNode.getNodeValue();
				if (breParam.equalsIgnoreCase(text))
					continue;
				retValues.add(text);
			}
			return retValues.toArray(new String[0]);
		}
		// nestedOperator is already a BIRT id such as "in". toNotBirtOperator still finds it
		// because its match ignores case. For example, "NOT( IN( [x], a, b ) )" gives {"not-in",
		// "a", "b"}.
		if ("function".equalsIgnoreCase(nestedType)) { //$NON-NLS-1$
			String[] nestedRetValue = parseBreFunction(values.get(0), paramName);
			String nestedOperator = nestedRetValue[0];
			if (isNot) {
				operator = toNotBirtOperator(nestedOperator);
			} else {
				// Only NOT is expected to wrap a nested function.
				assert (false);
			}
			retValues.add(operator);
			for (int i = 1; i < nestedRetValue.length; i++) {
				retValues.add(nestedRetValue[i]);
			}
			return retValues.toArray(new String[0]);
		}
		// Any other nested node type yields an empty array.
		assert (false);
		return new String[0];
	}

	/**
	 * Parses BRE Operator to BIRT filter arguments
	 * 
	 * @param rootNode
	 *            the root node
	 * @param paramName
	 *            the parameter name
	 * @return BIRT filter arguments
	 */
	private String[] parseBreOperator(IExpressionTreeNode rootNode,
			String paramName) {
		// For example, "[x] < 5" gives {"lt", "5"}.
		String operator = toBIRTOperator(rootNode.getNodeValue());
		String breParam = constructBREParameter(paramName);
		List<IExpressionTreeNode> values = rootNode.getChildren();
		List<String> retValues = new ArrayList<String>();
		retValues.add(operator);
		for (int i = 0; i < values.size(); i++) {
			IExpressionTreeNode oneNode = values.get(i);
			String text = oneNode.getNodeValue();
			// A non-leaf child, such as a nested expression, empties the result. Callers treat an
			// empty array as unparseable.
			if (!"leaf".equalsIgnoreCase(oneNode.getNodeType())) { //$NON-NLS-1$
				retValues.clear();
				break;
			}
			if (breParam.equalsIgnoreCase(text))
				continue;
			retValues.add(text);
		}
		return retValues.toArray(new String[0]);
	}

	/**
	 * Returns the BIRT operator based on BRE operator.
	 * 
	 * @param breOperator
	 *            the BRE operator
	 * @return the BIRT operator
	 */
	private String toBIRTOperator(String breOperator) {
		// Operators are searched before functions. NOT is in neither table, so it gives null.
		for (int i = 0; i < operatorMaps.length; i++) {
			String[] oneItem = operatorMaps[i];
			if (breOperator.equalsIgnoreCase(oneItem[BRE_INDEX]))
				return oneItem[BIRT_INDEX];
		}
		for (int i = 0; i < functionMaps.length; i++) {
			String[] oneItem = functionMaps[i];
			if (breOperator.equalsIgnoreCase(oneItem[BRE_INDEX]))
				return oneItem[BIRT_INDEX];
		}
		return null;
	}
}
