/*
 * Runs the ODA round trip on the command line and prints what each direction produces. The BIRT
 * platform starts first. FilterMappingProviderFactory is registered next, and then the design
 * session is created. All of this happens before ModelOdaAdapter converts anything, so operator
 * ids map to the filter types that factory supplies. A single session opens the input design and
 * also creates a fresh design for every data set that is rebuilt. printFilter walks the ODA filter
 * tree that the first step yields, and the second step reads the parameters back from the rebuilt
 * design.
 */
package com.obvivio.birt.example;

import com.ibm.icu.util.ULocale;
import com.obvivio.stubs.oda.FilterMappingProviderFactory;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.report.model.adapter.oda.ModelOdaAdapter;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.extension.oda.ODAProviderFactory;
import org.eclipse.datatools.connectivity.oda.design.CompositeFilterExpression;
import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.datatools.connectivity.oda.design.DynamicFilterExpression;
import org.eclipse.datatools.connectivity.oda.design.ExpressionParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.FilterExpression;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.ResultSetDefinition;

/**
 * Does the host's part: converts each ODA data set of the report design named by the argument to
 * ODA and prints its dynamic filters, then creates the data set from that ODA design in a new
 * report design and prints the dynamic filter parameters that it gets.
 */
public class DynamicFilterExample {

	/**
	 * The design path comes from args[0], so running without an argument ends with
	 * ArrayIndexOutOfBoundsException before anything is printed.
	 */
	public static void main(String[] args) throws Exception {
		Platform.startup(new PlatformConfig());
		// Operators missing from the factory's table fall back to ODABaseProviderFactory, so they
		// get no ODA filter type.
		ODAProviderFactory.initeTheFactory(new FilterMappingProviderFactory());
		SessionHandle session = new DesignEngine(new DesignConfig()).newSessionHandle(ULocale.ENGLISH);
		ReportDesignHandle design = session.openDesign(args[0]);
		ModelOdaAdapter adapter = new ModelOdaAdapter();
		// Data sets of any other kind in the design are skipped without output.
		for (Object dataSet : design.getDataSets().getContents()) {
			if (!(dataSet instanceof OdaDataSetHandle))
				continue;
			DataSetDesign setDesign = adapter.createDataSetDesign((OdaDataSetHandle) dataSet);
			System.out.println("ODA data set " + setDesign.getName());
			// A data set without a primary result set, or without criteria, prints its name but no
			// filter lines.
			ResultSetDefinition resultSet = setDesign.getPrimaryResultSet();
			if (resultSet != null && resultSet.getCriteria() != null)
				printFilter(resultSet.getCriteria().getFilterSpecification());

			// Each data set is rebuilt in its own new design, so parameters created for earlier
			// data sets never appear in a later listing.
			ReportDesignHandle rebuilt = session.createDesign();
			adapter.createDataSetHandle(setDesign, rebuilt);
			System.out.println("Rebuilt report parameters");
			// Only dynamic filter parameters are listed, and any other parameter kind is skipped.
			for (Object parameter : rebuilt.getParameters().getContents()) {
				if (!(parameter instanceof DynamicFilterParameterHandle))
					continue;
				DynamicFilterParameterHandle filterParameter = (DynamicFilterParameterHandle) parameter;
				System.out.println("  column " + filterParameter.getColumn() + ", control type "
						+ filterParameter.getControlType() + ", operators " + filterParameter.getFilterOperatorList()
						+ ", default " + filterParameter.getDefaultValueList());
			}
		}
		Platform.shutdown();
	}

	/**
	 * Composite filters are walked depth first and every dynamic filter is printed. Any other
	 * kind, and a null filter, prints nothing because both instanceof checks fail.
	 */
	private static void printFilter(FilterExpression filter) {
		if (filter instanceof CompositeFilterExpression) {
			for (FilterExpression child : ((CompositeFilterExpression) filter).getChildren())
				printFilter(child);
		} else if (filter instanceof DynamicFilterExpression) {
			DynamicFilterExpression dynamicFilter = (DynamicFilterExpression) filter;
			// A filter with no default type prints "null" as its type.
			String type = dynamicFilter.getDefaultType() == null ? null : dynamicFilter.getDefaultType().getId();
			// Each context argument gets its own line, and all of them repeat the same default
			// type.
			for (ExpressionParameterDefinition argument : dynamicFilter.getContextArguments()
					.getExpressionParameterDefinitions()) {
				ParameterDefinition parameter = argument.getDynamicInputParameter();
				System.out.println("  dynamic filter on column " + parameter.getAttributes().getName()
						+ ", default filter type " + type + ", default values "
						+ (parameter.getDefaultValues() == null ? null : parameter.getDefaultValues().getValues()));
			}
		}
	}
}
