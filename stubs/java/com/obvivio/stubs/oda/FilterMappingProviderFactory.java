package com.obvivio.stubs.oda;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.report.model.api.filterExtension.FilterExprDefinition;
import org.eclipse.birt.report.model.api.filterExtension.interfaces.IFilterExprDefinition;
import org.eclipse.birt.report.model.plugin.ODABaseProviderFactory;

/**
 * Stand-in for an ODA driver's filter mapping (stubs/, test class path only). It maps the BIRT
 * filter operators to the filter type ids that stubs/plugin.xml declares. Register it with
 * ODAProviderFactory.initeTheFactory before OdaFilterExprHelper is first used.
 */
public class FilterMappingProviderFactory extends ODABaseProviderFactory {

	/** The id of the dynamicResultSet extension in stubs/plugin.xml. */
	public static final String PROVIDER_ID = "com.obvivio.stubs.oda.filters";

	private static final Map<String, String> ODA_IDS = new HashMap<String, String>();

	static {
		String[][] pairs = { { "eq", "Equal" }, { "ne", "NotEqual" }, { "lt", "LessThan" },
				{ "le", "LessThanOrEqual" }, { "ge", "GreaterThanOrEqual" }, { "gt", "GreaterThan" },
				{ "between", "Between" }, { "not-between", "NotBetween" }, { "in", "In" },
				{ "not-in", "NotIn" }, { "is-null", "IsNull" }, { "is-not-null", "IsNotNull" } };
		for (String[] pair : pairs)
			ODA_IDS.put(pair[0], pair[1]);
	}

	@Override
	public IFilterExprDefinition createFilterExprDefinition(String birtFilterExprId) {
		final String odaId = ODA_IDS.get(birtFilterExprId);
		if (odaId == null)
			return super.createFilterExprDefinition(birtFilterExprId);
		return new FilterExprDefinition(birtFilterExprId) {

			@Override
			public int expressionSupportedType() {
				return EXPR_MAPPING_SUPPORTED;
			}

			@Override
			public String getExtFilterExprId() {
				return odaId;
			}

			@Override
			public String getProviderExtensionId() {
				return PROVIDER_ID;
			}
		};
	}
}
