package com.obvivio.common.breparser.impl;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.api.IExpressionTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses BRE expressions by recursive descent. The grammar is:
 * 
 * <pre>
 * expression := operand [ comparison operand ]
 * comparison := = | &lt;&gt; | &lt; | &lt;= | &gt;= | &gt;
 * operand    := NAME( [ expression { , expression } ] ) | leaf
 * leaf       := [column] | "literal" | word
 * </pre>
 * 
 * A word is a run of characters other than whitespace and ( ) [ ] , " &lt; &gt; =, such as a
 * number. Whitespace between tokens is free.
 */
public class BirtExpressionParser implements IBirtExpressionParser {

	private static final String LEAF = "leaf"; //$NON-NLS-1$
	private static final String FUNCTION = "function"; //$NON-NLS-1$
	private static final String OPERATOR = "operator"; //$NON-NLS-1$

	private static final String[] COMPARISONS = { "<=", ">=", "<>", "=", "<", ">" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	/**
	 * A token that starts with one of these can never begin an operand.
	 */
	private static final String PUNCTUATION = "(),<>="; //$NON-NLS-1$
	/**
	 * These characters end a word, so "a[b]" splits into the word a and the column [b].
	 */
	private static final String DELIMITERS = PUNCTUATION + "[]\""; //$NON-NLS-1$

	/**
	 * Per-parse state held by the instance; parse is synchronized so two calls on one parser
	 * cannot interleave their tokens.
	 */
	private List<String> tokens;
	private int index;

	/**
	 * Both malformed text and null give null here instead of an exception.
	 */
	public IExpressionTreeNode getBrdTree(String breExpression) {
		try {
			return parse(breExpression);
		} catch (BirtExpressionParseException e) {
			return null;
		}
	}

	/**
	 * bindingType is not read; the output always uses the table binding.
	 */
	public String convertBrdToJS(String breExpression, BindingType bindingType)
			throws BirtExpressionParseException {
		StringBuilder js = new StringBuilder();
		appendJS(parse(breExpression), js);
		return js.toString();
	}

	/**
	 * Appends the JavaScript of a node for a table binding: a column reference reads the data
	 * set row, a comparison uses the JavaScript operator and a function keeps its name.
	 */
	private static void appendJS(IExpressionTreeNode node, StringBuilder js) {
		String value = node.getNodeValue();
		List<IExpressionTreeNode> children = node.getChildren();
		if (LEAF.equals(node.getNodeType())) {
			if (value.startsWith("[")) { //$NON-NLS-1$
				// The tokenizer only yields a token starting with [ when it also ends with ], so
				// this strips both brackets: "[Unit Price]" gives dataSetRow["Unit Price"].
				String column = value.substring(1, value.length() - 1);
				// Backslashes are escaped before quotes, so the backslashes added for quotes are
				// not doubled.
				js.append("dataSetRow[\"") //$NON-NLS-1$
						.append(column.replace("\\", "\\\\").replace("\"", "\\\"")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						.append("\"]"); //$NON-NLS-1$
			} else {
				// Literals and words are copied as written, quotes included.
				js.append(value);
			}
		} else if (FUNCTION.equals(node.getNodeType())) {
			js.append(value).append('(');
			for (int i = 0; i < children.size(); i++) {
				if (i > 0)
					js.append(", "); //$NON-NLS-1$
				appendJS(children.get(i), js);
			}
			js.append(')');
		} else {
			// Only operator nodes reach here, and expression() always gives them exactly two
			// operands.
			appendJS(children.get(0), js);
			// Only = and <> differ in JavaScript: "[Price] <> 5" gives dataSetRow["Price"] != 5.
			js.append(' ').append("=".equals(value) ? "==" : "<>".equals(value) ? "!=" : value).append(' '); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			appendJS(children.get(1), js);
		}
	}

	private synchronized IExpressionTreeNode parse(String text) throws BirtExpressionParseException {
		if (text == null)
			throw new BirtExpressionParseException("No BRE expression"); //$NON-NLS-1$
		tokens = tokenize(text);
		index = 0;
		IExpressionTreeNode root = expression();
		// Tokens left over are an error, so "[Price] < 5 )" is rejected instead of being read as
		// "[Price] < 5".
		if (index < tokens.size())
			throw new BirtExpressionParseException("Unexpected " + tokens.get(index) + " in " + text); //$NON-NLS-1$ //$NON-NLS-2$
		return root;
	}

	private static List<String> tokenize(String text) throws BirtExpressionParseException {
		List<String> result = new ArrayList<String>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int end = i;
			if (c == '[') {
				// With no closing ] indexOf gives -1, so end becomes 0 and the check below rejects
				// it. Brackets do not nest.
				end = text.indexOf(']', i) + 1;
			} else if (c == '"') {
				// An unclosed quote is rejected the same way; a literal cannot contain a quote.
				end = text.indexOf('"', i + 1) + 1;
			} else if (c == '<' || c == '>' || c == '=') {
				end = i + 1;
				// Looks one character ahead for <=, >= and <>; "=<" stays two tokens and later
				// fails as an operand.
				if (end < text.length() && isComparison(text.substring(i, end + 1)))
					end++;
			} else if (PUNCTUATION.indexOf(c) >= 0) {
				end = i + 1;
			} else {
				while (end < text.length() && !Character.isWhitespace(text.charAt(end))
						&& DELIMITERS.indexOf(text.charAt(end)) < 0)
					end++;
			}
			// Also catches a stray ] or ", which the word loop cannot consume.
			if (end <= i)
				throw new BirtExpressionParseException("Unclosed or stray " + c + " at " + i + " in " + text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			result.add(text.substring(i, end));
			i = end;
		}
		return result;
	}

	private static boolean isComparison(String token) {
		for (String comparison : COMPARISONS) {
			if (comparison.equals(token))
				return true;
		}
		return false;
	}

	private IExpressionTreeNode expression() throws BirtExpressionParseException {
		IExpressionTreeNode left = operand();
		// At most one comparison per expression, so "a < b < c" leaves tokens and fails in parse.
		// Function arguments may themselves be comparisons.
		if (index < tokens.size() && isComparison(tokens.get(index))) {
			String comparison = tokens.get(index++);
			List<IExpressionTreeNode> operands = new ArrayList<IExpressionTreeNode>();
			operands.add(left);
			operands.add(operand());
			return new ExpressionTreeNode(OPERATOR, comparison, operands);
		}
		return left;
	}

	private IExpressionTreeNode operand() throws BirtExpressionParseException {
		if (index >= tokens.size())
			throw new BirtExpressionParseException("Unexpected end of expression"); //$NON-NLS-1$
		String token = tokens.get(index++);
		// Rejects an operand such as ")", "," or a comparison sign.
		if (PUNCTUATION.indexOf(token.charAt(0)) >= 0)
			throw new BirtExpressionParseException("Unexpected " + token); //$NON-NLS-1$
		if (!accept("(")) //$NON-NLS-1$
			return new ExpressionTreeNode(LEAF, token, Collections.<IExpressionTreeNode> emptyList());
		// A token only becomes a function when ( follows it, and then it must start with a letter,
		// so "5(" and "[Price](" are errors.
		if (!Character.isLetter(token.charAt(0)))
			throw new BirtExpressionParseException("No function name: " + token); //$NON-NLS-1$
		List<IExpressionTreeNode> arguments = new ArrayList<IExpressionTreeNode>();
		// An empty argument list such as NOW() is allowed.
		if (!accept(")")) { //$NON-NLS-1$
			do {
				arguments.add(expression());
			} while (accept(",")); //$NON-NLS-1$
			if (!accept(")")) //$NON-NLS-1$
				throw new BirtExpressionParseException("Missing ) after the arguments of " + token); //$NON-NLS-1$
		}
		return new ExpressionTreeNode(FUNCTION, token, arguments);
	}

	private boolean accept(String token) {
		if (index < tokens.size() && tokens.get(index).equals(token)) {
			index++;
			return true;
		}
		return false;
	}
}
