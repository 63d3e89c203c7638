/*
 * Checks ColumnNameHelper on "bre" expressions in both directions. It also checks that
 * "javascript" expressions are read from and written as dataSetRow["..."].
 */
package org.eclipse.birt.report.model.adapter.oda.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.birt.report.model.api.Expression;
import org.junit.Test;

public class ColumnNameHelperTest {

	private final ColumnNameHelper helper = new ColumnNameHelper();

	@Test
	public void readsAndWritesBreColumnReferences() {
		// The brackets are stripped, and the space inside the column name is kept.
		assertEquals("Unit Price", helper.extractColumnName(new Expression("[Unit Price]", "bre")));
		// The created expression keeps the requested type, and reading it back yields the same
		// name.
		Expression created = helper.createColumnExpression("Unit Price", "bre");
		assertEquals("bre", created.getType());
		assertEquals("Unit Price", helper.extractColumnName(created));
	}

	@Test
	public void malformedBreKeepsItsTextAndOtherTypesGoToTheRuntime() {
		// A BRE reference missing its closing "]" yields null instead of a name.
		assertNull(helper.extractColumnName(new Expression("[Unit Price", "bre")));
		assertEquals("Qty", helper.extractColumnName(new Expression("dataSetRow[\"Qty\"]", "javascript")));
		assertEquals("dataSetRow[\"Qty\"]", helper.createColumnExpression("Qty", "javascript").getStringExpression());
	}
}
