package com.obvivio.birt.report.model.adapter.oda.impl;

/**
 * A utility to translate BIRT operators and BIRT arguments to BRE expression,
 * and vice versa.
 * @see BreExpressionHelper
 * @see com.obvivio.common.breparser.api.BirtExpressionParserFactory
 * @see com.obvivio.common.breparser.api.IBirtExpressionParser
 */

public interface IBreExpressionHelper {
	/**
	The expression-type for BRE expressions.
	*/
	public static String BRE_EXPRESSION_TYPE = "bre";
	

	
	/**
	 * Gets BRE expression with the given parameters.
	 * 
	 * @param birtOperator the BIRT operator of expression
	 * @param parameterName the name of the parameter
	 * @param arg the arguments of expression
	 * @return the BRE expression based on input
	 */

	public String constructBreExpression( String birtOperator, String parameterName, Object []arg );
		
	
/**
 * parse BRE expression and returns an array that includes BIRT operator
 * and BIRT arguments. For in and between operators, all arguments are stored
 * sequentially.
 * @param breExpr the BRE expression
 * @param parameterName the name of the parameter
 * @return the BIRT operator followed by the BIRT arguments
 */
	public String[] parseBreExpression( String breExpr,String parameterName );

	
}
