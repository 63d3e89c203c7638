package org.eclipse.birt.report.model.adapter.oda.impl;

import com.obvivio.birt.report.model.adapter.oda.impl.BreExpressionHelper;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.model.adapter.oda.util.ParameterValueUtil;
import org.eclipse.birt.report.model.api.AbstractScalarParameterHandle;
import org.eclipse.birt.report.model.api.DynamicFilterParameterHandle;
import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.filterExtension.OdaFilterExprHelper;
import org.eclipse.birt.report.model.api.filterExtension.interfaces.IFilterExprDefinition;
import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.datatools.connectivity.oda.design.FilterExpressionType;
import org.eclipse.datatools.connectivity.oda.design.InputElementAttributes;
import org.eclipse.datatools.connectivity.oda.design.InputElementUIHints;
import org.eclipse.datatools.connectivity.oda.design.InputParameterAttributes;
import org.eclipse.datatools.connectivity.oda.design.InputPromptControlStyle;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.StaticValues;

/**
 * Transforms dynamic filter parameter between BIRT report model and ODA model.
 * 
 */
class DynamicFilterParameterAdapter extends AbstractReportParameterAdapter {

    /**
     * The data set handle associated with dynamic filter parameter.
     */

    private final OdaDataSetHandle setHandle;

    /**
     * The data set design associated with dynamic filter parameter.
     */

    private final DataSetDesign setDesign;

    /**
     * Temporary store resultSetDynamicFilter for data set design to dynamic
     * filter parameter
     */

    private ResultSetCriteriaAdapter.DynamicFilter tmpFilter = null;

    /**
     * Temporary store FilterExpressionType for dynamic filter parameter Default
     * Value List
     */

    private FilterExpressionType tmpType = null;

    /**
     * Constructs the parameter adapter with empty filter.
     * 
     * @param setHandle
     *            data set handle
     * @param setDesign
     *            data set design
     */

    DynamicFilterParameterAdapter(OdaDataSetHandle setHandle,
            DataSetDesign setDesign) {
        this.setHandle = setHandle;
        this.setDesign = setDesign;
    }

    /**
     * Updates input parameter definition from the given dynamic filter
     * parameter handle.
     * 
     * @param paramDefn
     *            an ODA parameter definition
     * @param defaultType
     *            filter expression type for default
     * @param dynamicParamHandle
     *            a ROM dynamic filter parameter handle.
     */
    protected void updateODADynamicFilter(ParameterDefinition paramDefn,
            FilterExpressionType defaultType,
            DynamicFilterParameterHandle dynamicParamHandle) {
        // This is stored before the update so that the overridden updateDefaultStaticValues can
        // write the converted ODA operator id into it.
        tmpType = defaultType;
        updateParameterDefinitionFromReportParam(paramDefn, dynamicParamHandle,
                setDesign);
    }

    /**
     * Updates the filter parameter handle from the given dynamic filter object.
     * 
     * @param dynamicFilter
     *            the dynamic filter object.
     * @param dynamicFilterParamHandle
     *            a ROM dynamic filter parameter handle
     * @throws SemanticException
     *             if operation fails
     */
    protected void updateROMDynamicFilterParameter(
            ResultSetCriteriaAdapter.DynamicFilter dynamicFilter,
            DynamicFilterParameterHandle dynamicFilterParamHandle)
            throws SemanticException {
        // This is stored before the update so that updateDefaultValueToReportParam can read the
        // default type and column name. If it is null, that method falls back to the superclass.
        tmpFilter = dynamicFilter;
        updateAbstractScalarParameter(dynamicFilterParamHandle,
                dynamicFilter.exprParamDefn.getDynamicInputParameter(), null,
                setHandle);
        // Operators are filled in only when the parameter has none yet, so an existing list is
        // never overwritten.
        initFilterOperators(dynamicFilterParamHandle);
    }

    /**
     * Updates the ODA static values for default value based on the given ROM
     * parameter. This method is override the abstract class. Index 0 is Filter
     * Operator. Convert BRE expression to BIRT filter, which can get
     * static values. And then replace index 0 with converted BIRT
     * FilterExpressionType. Others are all static values.
     * 
     * @param inputAttrs
     *            the input element attributes
     * @param paramHandle
     *            a ROM parameter handle
     */

    @Override
    protected void updateDefaultStaticValues(InputElementAttributes inputAttrs,
            AbstractScalarParameterHandle paramHandle) {
        // paramHandle must be a DynamicFilterParameterHandle, or this cast throws.
        DynamicFilterParameterHandle dynamicParam = (DynamicFilterParameterHandle) paramHandle;
        String[] tmpArray = parseBREExpressionToBIRT(dynamicParam
                .getDefaultValueList(), dynamicParam.getColumn());
        // A null or empty parse result means no usable BRE default exists, so the superclass
        // handles the plain default values.
        if (tmpArray == null || tmpArray.length == 0) {
            super.updateDefaultStaticValues(inputAttrs, paramHandle);
            return;
        }

        String birtOperator = tmpArray[0];

        // The default type's id and extension id are rewritten only when a default type was
        // supplied through updateODADynamicFilter.
        if (this.tmpType != null) {
            String[] ids = convertToODAOperator(birtOperator);
            if (ids != null) {
                tmpType.setId(ids[0]);
                tmpType.setDeclaringExtensionId(ids[1]);
            }
        }

        // process static values
        StaticValues newValues = null;
        // Index 0 is the operator, and the remaining entries are values converted by the
        // parameter's data type. With no values, such as for "is-null", newValues stays null and
        // that null is stored as the default values.
        for (int i = 1; i < tmpArray.length; i++) {
            if (newValues == null) {
                newValues = designFactory.createStaticValues();
            }
            newValues.add(ParameterValueUtil.toODAValue(tmpArray[i], paramHandle
                    .getDataType()));
        }
        inputAttrs.setDefaultValues(newValues);
    }

    /**
     * Parse BRE Expression to BRE there are default/Constant type expression in
     * list and just return this type.
     * 
     * @param defaultValues
     *            the default value list
     * @param columnName
     *            the column name
     * @return BIRT static value
     */

    private String[] parseBREExpressionToBIRT(List<Expression> defaultValues,
            String columnName) {
        // An empty result here makes updateDefaultStaticValues fall back to the superclass.
        if (defaultValues == null || defaultValues.isEmpty()) {
            return new String[0]; // return empty array
        }

        // Only the first "bre" or "constant" expression is parsed, and later entries are ignored.
        // "constant" is accepted because updateROMDefaultValues stores BRE text under that type.
        for (int i = 0; i < defaultValues.size(); i++) {
            Expression tmpExpr = defaultValues.get(i);
            if (BreExpressionHelper.BRE_EXPRESSION_TYPE
                    .equalsIgnoreCase(tmpExpr.getType())
                    || "constant".equalsIgnoreCase(tmpExpr //$NON-NLS-1$
                            .getType())) {
                return BreExpressionHelper.getInstance().parseBreExpression(tmpExpr.getStringExpression(), columnName);                
            }
        }
        return new String[0];
    }

    /**
     * Updates the default value from ODA default values into report parameter
     * default values list.
     * 
     * @param elementAttrs
     *            the ODA element attributes
     * @param cachedElementAttrs
     *            the ODA element attributes from the design file before
     *            updating
     * @param reportParam
     *            the ROM parameter handle
     * @throws SemanticException
     */

    @Override
    protected void updateDefaultValueToReportParam(
            InputElementAttributes elementAttrs,
            InputElementAttributes cachedElementAttrs,
            AbstractScalarParameterHandle reportParam) throws SemanticException {
        // Without a dynamic filter taken from the data set design, the superclass default handling
        // applies.
        if (tmpFilter == null) {
            super.updateDefaultValueToReportParam(elementAttrs,
                    cachedElementAttrs, reportParam);
            return;
        }

        FilterExpressionType defaultType = tmpFilter.getDefaultType();
        if (defaultType == null) {
            super.updateDefaultValueToReportParam(elementAttrs,
                    cachedElementAttrs, reportParam);
            return;
        }

        // An ODA operator with no static filter mapping, or an empty value list, leaves the ROM
        // defaults unchanged.
        String birtOperator = this.convertToBIRTOperator(defaultType.getId());
        if (birtOperator == null)
            return;

        StaticValues defaultValues = elementAttrs.getDefaultValues();

        if (defaultValues == null || defaultValues.isEmpty()) {
            return;
        }
        // This is null when any value is blank or the helper does not know the operator. In that
        // case nothing is written.
        String breExpression = BreExpressionHelper.getInstance()
                .constructBreExpression(
                        birtOperator,
                        tmpFilter.getColumnName(),
                        convertODAValuesToArray(defaultValues.getValues(),
                                reportParam.getDataType()));
        if (breExpression == null)
            return;
        updateROMDefaultValues(breExpression, reportParam);
    }

    /**
     * Converts the values into array of Strings as the input of Bre Operator
     * 
     * @param tmpValues
     *            a list of values whose type are given by dataSetDesgin
     * @param parameterType
     *            parameter data type.
     * @return the values converted to ROM values
     */

    private String[] convertODAValuesToArray(List<Object> tmpValues,
            String parameterType) {
        // Each ODA value must be a String, or the cast throws. Each is converted to ROM form by
        // the parameter data type.
        String[] tmpRet = new String[tmpValues.size()];
        for (int i = 0; i < tmpValues.size(); i++) {
            tmpRet[i] = ParameterValueUtil.toROMValue((String) tmpValues.get(i),
                    parameterType);
        }
        return tmpRet;
    }

    /**
     * Updates the ROM default value using BRE expression
     * 
     * @param breExpression
     *            BRE expression
     * @param reportParam
     *            a dynamic filter parameter
     * @throws SemanticException
     *             if operation fails
     */

    private void updateROMDefaultValues(String breExpression,
            AbstractScalarParameterHandle reportParam)
            throws SemanticException {
        if (breExpression == null || reportParam == null)
            return;

        // The whole default list is replaced by a single "constant" expression holding the BRE
        // text. parseBREExpressionToBIRT reads it back later.
        List<Expression> newValues = new ArrayList<Expression>();
        newValues.add(new Expression(breExpression,
                "constant")); //$NON-NLS-1$

        reportParam.setDefaultValueList(newValues);
    }

    private String convertToBIRTOperator(String odaOperator) {
        if (odaOperator == null)
            return null;

        String dataSetExtId = setDesign.getOdaExtensionDataSetId();
        String dataSourceExtId = setDesign.getOdaExtensionDataSourceId();

        List<IFilterExprDefinition> filters = OdaFilterExprHelper
                .getMappedFilterExprDefinitions(dataSetExtId, dataSourceExtId,
                        OdaFilterExprHelper.STATIC_FILTER);
        // Static filter definitions for this data set and data source are searched. The comparison
        // ignores case, and the first match wins.
        for (int i = 0; i < filters.size(); i++) {
            IFilterExprDefinition filter = filters.get(i);
            String extFilterExprId = filter.getExtFilterExprId();
            if (extFilterExprId != null
                    && extFilterExprId.equalsIgnoreCase(odaOperator)) {
                return filter.getBirtFilterExprId();
            }
        }
        return null;
    }

    /**
     * Initialize the filtering operator and its display name list if it has not
     * been set.
     */
    private void initFilterOperators(DynamicFilterParameterHandle reportParam)
            throws SemanticException {
        List<String> filterOperatorList = reportParam.getFilterOperatorList();
        if (filterOperatorList != null && !filterOperatorList.isEmpty())
            return;

        String dataSetExtId = setDesign.getOdaExtensionDataSetId();
        String dataSourceExtId = setDesign.getOdaExtensionDataSourceId();

        List<IFilterExprDefinition> filters = OdaFilterExprHelper
                .getMappedFilterExprDefinitions(dataSetExtId, dataSourceExtId,
                        OdaFilterExprHelper.DYNAMIC_FILTER);

        List<String> operatorNames = new ArrayList<String>();
        final Map<String, String> operatorDisplayNames = new LinkedHashMap<String, String>();
        for (int i = 0; i < filters.size(); i++) {
            IFilterExprDefinition filter = filters.get(i);
            String id = filter.getBirtFilterExprId();
            // Only definitions that BIRT supports alone or that map to an extension filter are
            // offered. When no BIRT display name exists, the extension's display name is used.
            switch (filter.expressionSupportedType()) {
            case IFilterExprDefinition.BIRT_SUPPORT_ONLY:
            case IFilterExprDefinition.EXPR_MAPPING_SUPPORTED:
                operatorNames.add(id);
                String displayName = filter.getBirtFilterExprDisplayName();
                if (displayName == null)
                    displayName = filter.getExtFilterDisplayName();
                operatorDisplayNames.put(id, displayName);

            }
        }

        // Operator ids are ordered by display name using the ICU collator for the default locale.
        Collections.sort(operatorNames, new Comparator<String>() {

            public int compare(String o1, String o2) {
                return Collator.getInstance().compare(
                        operatorDisplayNames.get(o1),
                        operatorDisplayNames.get(o2));
            }

        });
        reportParam.setFilterOperator(operatorNames);
    }

    /**
     * Return ODA operator for given BIRT operator
     * 
     * @param birtOperator
     *            the BIRT operator
     * @return a array of String which contains ID and the provider extension ID
     */

    private String[] convertToODAOperator(String birtOperator) {
        if (birtOperator == null)
            return null;

        String dataSetExtId = setDesign.getOdaExtensionDataSetId();
        String dataSourceExtId = setDesign.getOdaExtensionDataSourceId();

        List<IFilterExprDefinition> filters = OdaFilterExprHelper
                .getMappedFilterExprDefinitions(dataSetExtId, dataSourceExtId,
                        OdaFilterExprHelper.STATIC_FILTER);
        String[] retValues = new String[2];
        // The loop does not stop, so the last matching definition wins. When nothing matches, both
        // entries stay null.
        for (int i = 0; i < filters.size(); i++) {
            IFilterExprDefinition filter = filters.get(i);
            String birtFilterExprId = filter.getBirtFilterExprId();
            if (birtFilterExprId != null
                    && birtFilterExprId.equalsIgnoreCase(birtOperator)) {
                retValues[0] = filter.getExtFilterExprId();
                retValues[1] = filter.getProviderExtensionId();
            }
        }
        return retValues;
    }

    /**
     * Updates the ROM input element attributes when changed the control type
     * name in ODA model.
     */

    @Override
    protected void updateInputElementAttrsToReportParam(
            InputElementAttributes elementAttrs,
            InputElementAttributes cachedElementAttrs,
            AbstractScalarParameterHandle reportParam,
            OdaDataSetHandle setHandle) throws SemanticException {
        InputElementUIHints uiHints = elementAttrs.getUiHints();
        // The control type is rewritten when no cached style exists or the prompt style value has
        // changed. With no cached style and no current style, it is set to null.
        if (uiHints != null) {
            InputElementUIHints cachedUiHints = cachedElementAttrs == null ? null
                    : cachedElementAttrs.getUiHints();
            InputPromptControlStyle style = uiHints.getPromptStyle();
            InputPromptControlStyle cachedStyle = cachedUiHints == null ? null
                    : cachedUiHints.getPromptStyle();

            // update the changed control type.

            if (cachedStyle == null
                    || (style != null && cachedStyle.getValue() != style
                            .getValue())) {
                ((DynamicFilterParameterHandle) reportParam)
                        .setControlType(style == null ? null
                                : newROMControlType(style));
            }
        }

        super.updateInputElementAttrsToReportParam(elementAttrs,
                cachedElementAttrs, reportParam, setHandle);
    }

    /**
     * Returns the new ROM control type for given InputPromptControlStyle.
     * 
     * @param promptStyle
     *            the InputPromptControlStyle
     * @return ROM control type
     */

    static String newROMControlType(InputPromptControlStyle promptStyle) {
        if (promptStyle == null)
            return null;

        // A text field maps to "text-box", every list, check box or radio button style maps to
        // "list-box", and any other value gives null.
        switch (promptStyle.getValue()) {
        case InputPromptControlStyle.TEXT_FIELD:
            return "text-box"; //$NON-NLS-1$
        case InputPromptControlStyle.SELECTABLE_LIST:
        case InputPromptControlStyle.SELECTABLE_LIST_WITH_TEXT_FIELD:
        case InputPromptControlStyle.CHECK_BOX:
        case InputPromptControlStyle.RADIO_BUTTON:
            return "list-box"; //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Updates the input attributes from the parameter handle.
     * 
     * @param inputParamAttrs
     *            the parameter element
     * @param paramHandle
     *            the parameter handle
     * @param dataSetDesign
     *            the data set design
     */

    @Override
    protected InputParameterAttributes updateInputElementAttrs(
            InputParameterAttributes inputParamAttrs,
            AbstractScalarParameterHandle paramHandle,
            DataSetDesign dataSetDesign) {
        assert paramHandle instanceof DynamicFilterParameterHandle;
        DynamicFilterParameterHandle dynamicParam = (DynamicFilterParameterHandle) paramHandle;

        InputParameterAttributes retInputParamAttrs = super
                .updateInputElementAttrs(inputParamAttrs, paramHandle,
                        dataSetDesign);
        InputElementAttributes inputAttrs = retInputParamAttrs
                .getElementAttributes();

        // This overwrites any UI hints the superclass set. The prompt style comes only from the
        // ROM control type.
        InputElementUIHints uiHints = designFactory.createInputElementUIHints();
        uiHints.setPromptStyle(newPromptStyle(dynamicParam.getControlType()));
        inputAttrs.setUiHints(uiHints);

        return retInputParamAttrs;
    }

    /**
     * Returns the new InputPromptControlStyle for the given ROM control type.
     * 
     * @param controlType
     *            the ROM control type.
     * @return InputPromptControlStyle
     */

    static InputPromptControlStyle newPromptStyle(String controlType) {
        if (controlType == null)
            return null;

        // "list-box" maps to a selectable list and "text-box" to a text field, and any other text
        // keeps -1. Any list style read through newROMControlType therefore comes back here as a
        // selectable list.
        int type = -1;
        if ("list-box" //$NON-NLS-1$
                .equalsIgnoreCase(controlType)) {
            type = InputPromptControlStyle.SELECTABLE_LIST;
        } else if ("text-box" //$NON-NLS-1$
                .equalsIgnoreCase(controlType)) {
            type = InputPromptControlStyle.TEXT_FIELD;
        }
        return InputPromptControlStyle.get(type);
    }
}
