/*
 * Holds one node of a parsed BRE expression as a type, a value and its children. The children list
 * is stored by reference, so getChildren returns the very list the parser built.
 */
package com.obvivio.common.breparser.impl;

import com.obvivio.common.breparser.api.IExpressionTreeNode;

import java.util.List;

/**
 * A node of a parsed BRE expression.
 */
class ExpressionTreeNode implements IExpressionTreeNode {

	private final String type;
	private final String value;
	private final List<IExpressionTreeNode> children;

	ExpressionTreeNode(String type, String value, List<IExpressionTreeNode> children) {
		this.type = type;
		this.value = value;
		this.children = children;
	}

	public String getNodeType() {
		return type;
	}

	public String getNodeValue() {
		return value;
	}

	public List<IExpressionTreeNode> getChildren() {
		return children;
	}
}
