package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.impl.BirtExpressionParser;

/**
 * Hands out BRE expression parsers.
 */
public class BirtExpressionParserFactory {

	/**
	 * Created once, when the class loads.
	 */
	private static final BirtExpressionParserFactory factory = new BirtExpressionParserFactory();

	/**
	 * Returns the single instance of the factory.
	 * 
	 * @return the factory
	 */
	public static BirtExpressionParserFactory getFactoryInstance() {
		return factory;
	}

	/**
	 * Returns a BRE expression parser.
	 * 
	 * @param context the caller's context; the BRE parser reads none, so it may be null
	 * @return the parser
	 */
	public IBirtExpressionParser getParserInstance(Object context) {
		// A new parser per call, so callers never share parse state; the context is not read.
		return new BirtExpressionParser();
	}
}
