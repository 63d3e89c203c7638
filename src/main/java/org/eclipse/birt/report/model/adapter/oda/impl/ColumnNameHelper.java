/*
 * Handles column names for expressions of type "bre" and hands every other expression or type to
 * the superclass. Reading a name converts the BRE text to JavaScript with the shared parser and
 * checks the result with checkColumnName. Creating an expression checks the column name and wraps
 * it as a data-set column reference that keeps the given type.
 */
package org.eclipse.birt.report.model.adapter.oda.impl;

import com.obvivio.birt.report.model.adapter.oda.impl.BreExpressionHelper;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.api.Util;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import org.eclipse.birt.report.model.api.Expression;
import org.eclipse.birt.report.model.api.util.StringUtil;

/**
 * A utility class for helping handle column names.
 * 
 * @see com.obvivio.common.breparser.api.BirtExpressionParserFactory
 * @see com.obvivio.common.breparser.api.IBirtExpressionParser
 * 
 */
public class ColumnNameHelper extends ColumnNameHelperImpl {

    @Override
    public String extractColumnName(Expression columnExpr) {
        if (columnExpr != null && BreExpressionHelper.BRE_EXPRESSION_TYPE.equalsIgnoreCase(columnExpr.getType())) {
            String value = columnExpr.getStringExpression();
            try {
                // If parsing throws, the catch leaves value holding the original BRE text, so
                // checkColumnName still gets a string. A blank conversion result is passed on as
                // is.
                value = BirtExpressionParserFactory.getFactoryInstance()
                        .getParserInstance(null).convertBrdToJS(value,
                                IBirtExpressionParser.BindingType.TABLE);
                if (!StringUtil.isBlank(value))
                    columnExpr = new Expression(value,
                            "javascript"); //$NON-NLS-1$
            } catch (BirtExpressionParseException e) {
                // keep the original expression text
            }
            return checkColumnName(value);
        }

        return super.extractColumnName(columnExpr);
    }

    @Override
    public Expression createColumnExpression(String column, String type) {
        if (!StringUtil.isBlank(column)
                && BreExpressionHelper.BRE_EXPRESSION_TYPE
                        .equalsIgnoreCase(type)) {
            String columnName = checkColumnName(column);
            // The raw column is non-blank, as tested at the top of this branch, so falling back to
            // it means the reference is never built from an empty name.
            if (StringUtil.isBlank(columnName))
                columnName = column;
            columnName = Util.generateDataSetColumnReference(columnName);
            return new Expression(columnName, type);

        }
        return super.createColumnExpression(column, type);
    }
}
