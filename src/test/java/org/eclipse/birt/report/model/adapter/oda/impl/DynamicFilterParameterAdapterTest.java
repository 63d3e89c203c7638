/*
 * Runs ModelOdaAdapter both ways on the CountryFilter parameter of the Orders data set in
 * src/example/sample.rptdesign. toOda turns the report data set into an ODA DataSetDesign, and
 * toRom builds it into a new design. startHost starts the platform once per class and registers
 * FilterMappingProviderFactory before any conversion. Each test calls sampleParameter first
 * because it reopens the sample and sets the design field that toOda and updateDataSetHandle read.
 */
package org.eclipse.birt.report.model.adapter.oda.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.icu.util.ULocale;
import com.obvivio.stubs.oda.FilterMappingProviderFactory;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.report.model.adapter.oda.ModelOdaAdapter;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.extension.oda.ODAProviderFactory;
import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.datatools.connectivity.oda.design.DynamicFilterExpression;
import org.eclipse.datatools.connectivity.oda.design.ExpressionParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.InputPromptControlStyle;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the adapter as the runtime joins it: ModelOdaAdapter on the sample report design, with the
 * stand-in for an ODA driver's filter support from stubs/.
 */
public class DynamicFilterParameterAdapterTest {

	/**
	 * The session is shared by all tests because startHost creates it only once per class.
	 */
	private static SessionHandle session;
	private final ModelOdaAdapter adapter = new ModelOdaAdapter();
	/**
	 * This field stays null until sampleParameter runs, so toOda fails if it is called first.
	 */
	private ReportDesignHandle design;

	@BeforeClass
	public static void startHost() throws Exception {
		Platform.startup(new PlatformConfig());
		ODAProviderFactory.initeTheFactory(new FilterMappingProviderFactory());
		session = new DesignEngine(new DesignConfig()).newSessionHandle(ULocale.ENGLISH);
	}

	/**
	 * The file is reopened on every call, so changes made by one test never reach another.
	 */
	private DynamicFilterParameterHandle sampleParameter() throws Exception {
		design = session.openDesign("src/example/sample.rptdesign");
		return (DynamicFilterParameterHandle) design.findParameter("CountryFilter");
	}

	private DataSetDesign toOda() {
		return adapter.createDataSetDesign((OdaDataSetHandle) design.findDataSet("Orders"));
	}

	/**
	 * The cast assumes the filter specification is one DynamicFilterExpression, not a composite.
	 */
	private static DynamicFilterExpression filter(DataSetDesign setDesign) {
		return (DynamicFilterExpression) setDesign.getPrimaryResultSet().getCriteria().getFilterSpecification();
	}

	private static ParameterDefinition parameter(DataSetDesign setDesign) {
		// Only the first context argument is examined.
		ExpressionParameterDefinition argument = filter(setDesign).getContextArguments()
				.getExpressionParameterDefinitions().get(0);
		return argument.getDynamicInputParameter();
	}

	private DynamicFilterParameterHandle toRom(DataSetDesign setDesign) throws Exception {
		ReportDesignHandle rebuilt = session.createDesign();
		adapter.createDataSetHandle(setDesign, rebuilt);
		// The rebuilt design is assumed to hold the dynamic filter parameter as its first
		// parameter.
		return (DynamicFilterParameterHandle) rebuilt.getParameters().get(0);
	}

	private static void assertOdaDefault(DataSetDesign setDesign, String typeId, Object... values) {
		// A missing default type compares as a null id, so passing null checks that no type was
		// written.
		assertEquals(typeId, filter(setDesign).getDefaultType() == null ? null : filter(setDesign).getDefaultType().getId());
		// Values are compared in order, as a list.
		assertEquals(Arrays.asList(values), parameter(setDesign).getDefaultValues().getValues());
	}

	@Test
	public void breDefaultBecomesOdaDefaultTypeAndValues() throws Exception {
		sampleParameter();
		DataSetDesign setDesign = toOda();
		// The not-in default maps to "NotIn" through the factory's table. The values arrive
		// without the quotes of the BRE literals.
		assertOdaDefault(setDesign, "NotIn", "France", "Spain", "Italy");
		assertEquals(FilterMappingProviderFactory.PROVIDER_ID, filter(setDesign).getDefaultType().getDeclaringExtensionId());
		// On the ODA side the prompt style is a selectable list, which maps back to the "list-box"
		// control type.
		assertEquals(InputPromptControlStyle.SELECTABLE_LIST_LITERAL,
				parameter(setDesign).getInputAttributes().getElementAttributes().getUiHints().getPromptStyle());
	}

	@Test
	public void odaDefaultBecomesBreDefaultWithOperatorsAndControlType() throws Exception {
		sampleParameter();
		DynamicFilterParameterHandle rebuilt = toRom(toOda());
		// Going back to BIRT, the default becomes a single BRE expression with [Country] and the
		// quotes restored.
		assertEquals("NOT( IN( [Country], \"France\", \"Spain\", \"Italy\" ) )",
				((Expression) rebuilt.getDefaultValueList().get(0)).getStringExpression());
		assertEquals("list-box", rebuilt.getControlType());
		// sorted by display name: "Greater than" (gt) comes before "Greater than or Equal" (ge)
		assertEquals(Arrays.asList("between", "bottom-n", "bottom-percent", "eq", "gt", "ge", "in", "is-false",
				"is-not-null", "is-null", "is-true", "lt", "le", "like", "match", "not-between", "ne", "not-in",
				"not-like", "not-match", "top-n", "top-percent"), rebuilt.getFilterOperatorList());
	}

	@Test
	public void textBoxControlTypeAndTextFieldPromptStyleFollowEachOther() throws Exception {
		// The control type is changed only in the opened design in memory, and toOda reads it from
		// there.
		sampleParameter().setControlType("text-box");
		DataSetDesign setDesign = toOda();
		assertEquals(InputPromptControlStyle.TEXT_FIELD_LITERAL,
				parameter(setDesign).getInputAttributes().getElementAttributes().getUiHints().getPromptStyle());
		assertEquals("text-box", toRom(setDesign).getControlType());
	}

	@Test
	public void existingOperatorListIsLeftAlone() throws Exception {
		DynamicFilterParameterHandle parameter = sampleParameter();
		parameter.setFilterOperator(Arrays.asList("in", "not-in"));
		DataSetDesign setDesign = toOda();
		filter(setDesign).getDefaultType().setId("In");
		// Updating the existing handle rewrites the default from the changed "In" type, while the
		// operator list set above is left alone.
		adapter.updateDataSetHandle(setDesign, (OdaDataSetHandle) design.findDataSet("Orders"), false);
		assertEquals(Arrays.asList("in", "not-in"), parameter.getFilterOperatorList());
		assertEquals("IN( [Country], \"France\", \"Spain\", \"Italy\" )",
				((Expression) parameter.getDefaultValueList().get(0)).getStringExpression());
	}

	@Test
	public void defaultThatIsNotBreOrHasNoOdaOperatorKeepsPlainValues() throws Exception {
		DynamicFilterParameterHandle parameter = sampleParameter();
		// A "javascript" default has no ODA type, and its value loses the surrounding quotes.
		parameter.setDefaultValueList(Collections.singletonList(new Expression("\"France\"", "javascript")));
		assertOdaDefault(toOda(), null, "France");
		// "like" is not in the factory's table, so no default type is written, although the value
		// F% still is.
		parameter.setDefaultValueList(Collections.singletonList(new Expression("LIKE( [Country], \"F%\" )", "bre")));
		assertOdaDefault(toOda(), null, "F%");
	}

	@Test
	public void odaOperatorWithoutMappingWritesNoDefault() throws Exception {
		sampleParameter();
		DataSetDesign setDesign = toOda();
		// "Like" maps back to no BIRT operator, so the rebuilt parameter has no default value list
		// at all.
		filter(setDesign).getDefaultType().setId("Like");
		assertNull(toRom(setDesign).getDefaultValueList());
	}
}
