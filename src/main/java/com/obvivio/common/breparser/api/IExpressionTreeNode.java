package com.obvivio.common.breparser.api;

import java.util.List;

/**
 * A node of a parsed BRE expression.
 */
public interface IExpressionTreeNode {

	/**
	 * Returns the node type: "leaf" for a column reference or a literal, "function" for a
	 * function call, "operator" for a comparison.
	 * 
	 * @return the node type
	 */
	public String getNodeType();

	/**
	 * Returns the token as written for a leaf, the function name for a function, or the
	 * comparison operator for an operator.
	 * 
	 * @return the node value
	 */
	public String getNodeValue();

	/**
	 * Returns the arguments of a function or the two operands of a comparison.
	 * 
	 * @return the child nodes, empty for a leaf
	 */
	public List<IExpressionTreeNode> getChildren();
}
