/*
 * Tests BreExpressionHelper in both directions. constructBreExpression builds BRE text from an
 * operator id, a column and its values. parseBreExpression splits text back into the operator id
 * followed by the values. Both return null for input they cannot handle.
 */
package com.obvivio.birt.report.model.adapter.oda.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BreExpressionHelperTest {

	private final IBreExpressionHelper helper = BreExpressionHelper.getInstance();

	/**
	 * Every construct call uses the column "Price", so all expected strings reference [Price].
	 */
	private String construct(String operator, Object... values) {
		return helper.constructBreExpression(operator, "Price", values);
	}

	@Test
	public void constructsComparisonsAndFunctions() {
		assertEquals("[Price] < 5", construct("lt", "5"));
		assertEquals("ISNULL( [Price] )", construct("is-null"));
		assertEquals("IN( [Price], 1 )", construct("in", "1"));
		// BETWEEN joins its two bounds with a bare comma, whereas IN separates values with ", ".
		// The negated forms wrap the positive function in NOT( ... ).
		assertEquals("BETWEEN( [Price], 1,5 )", construct("between", "1", "5"));
		assertEquals("IN( [Price], 1, 2, 3 )", construct("in", "1", "2", "3"));
		assertEquals("NOT( BETWEEN( [Price], 1,5 ) )", construct("not-between", "1", "5"));
	}

	@Test
	public void constructGivesNullForBlankValueOrUnknownOperator() {
		// A bound that is only whitespace makes the whole result null, and so does the operator
		// "top-n".
		assertNull(construct("between", "1", " "));
		assertNull(construct("top-n", "5"));
	}

	@Test
	public void parsesOperatorsFunctionsAndNegatedFunctions() {
		// A comparison parses without spaces around ">=", and it comes back as the id "ge".
		assertArrayEquals(new String[] { "ge", "5" }, helper.parseBreExpression("[Price]>=5", "Price"));
		assertArrayEquals(new String[] { "between", "1", "5" },
				helper.parseBreExpression("BETWEEN( [Price], 1,5 )", "Price"));
		// Quoted values keep their quotes, and the comma inside "a, b" does not split that value.
		// NOT( IN( ... ) ) is reported as "not-in".
		assertArrayEquals(new String[] { "not-in", "\"a, b\"", "\"c\"" },
				helper.parseBreExpression("NOT( IN( [Price], \"a, b\", \"c\" ) )", "Price"));
	}

	@Test
	public void parseGivesNullForTextThatIsNotBre() {
		// Null is expected for empty text, a missing ")", an unclosed "[", a stray trailing ")"
		// and an unclosed quote.
		assertNull(helper.parseBreExpression("", "Price"));
		assertNull(helper.parseBreExpression("IN( [Price], 1", "Price"));
		assertNull(helper.parseBreExpression("[Price < 5", "Price"));
		assertNull(helper.parseBreExpression("[Price] < 5 )", "Price"));
		assertNull(helper.parseBreExpression("IN( [Price], \"a )", "Price"));
	}

	@Test
	public void parseGivesBackWhatWasConstructed() {
		String[] values = { "\"France\"", "\"Spain\"", "\"Italy\"" };
		// Round trip: the values parsed from the constructed text equal the input values, quotes
		// included.
		String bre = helper.constructBreExpression("not-in", "Country", values);
		assertArrayEquals(new String[] { "not-in", "\"France\"", "\"Spain\"", "\"Italy\"" },
				helper.parseBreExpression(bre, "Country"));
	}
}
