package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ParameterizedStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.GroupQuery;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.InFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.convert.ValueConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Resolves query filter values into REST request parameters.
 */

public class QueryParameterResolver extends ParameterizedStatement
{
	/**
	 * Format a value for REST usage.  This takes into account default
	 * formatting return by a REST field.
	 * @param pColumnMeta Column meta data.
	 * @param pType Type returned by service.
	 * @param pValue Value to format.
	 * @return formatted value.
	 */
	static String formatValue(Column pColumnMeta, int pType, Object pValue)
	{
		// Returns null when there is no value and no URL default, or when the type needs no quotes
		// and there is no URL formatting. Callers then fall back to the converter.
		String ret = null;
		String urlFormatting = ((RestField)pColumnMeta).getUrlFormatting();
		if (null == pValue)
			pValue = ((RestField)pColumnMeta).getUrlDefaultValue();
		if (pValue != null)
			if (urlFormatting != null || needsQuotes(pType))
				ret = ValueFormatter.formatValue(pType, pValue, urlFormatting, false, true);
		return ret;
	}

	/**
	 * Format a values for REST usage.  This takes into account default
	 * formatting return by a REST field.
	 * @param pRequest The request.
	 * @param pColumnMeta Column meta data.
	 * @param pType Type returned by service.
	 * @param inValues Values to format.
	 * @return formatted value.
	 */
	static String [] formatValues(Request pRequest, Column pColumnMeta, int pType, Object[] inValues)
	{
		// A null array becomes a single URL default entry, which may itself be null. An empty
		// array returns null rather than an empty result.
		if (null == inValues)
		{
			inValues = new Object[1];
			inValues[0] = ((RestField)pColumnMeta).getUrlDefaultValue();
		}
		String [] ret = null;
		if (inValues.length > 0)
		{
			ret = new String[inValues.length];
			for (int i = 0; i < inValues.length; i++)
				ret[i] = formatValue(pColumnMeta, pType, inValues[i]);
		}
		return ret;
	}
	
	private final ValueConverter converter = ValueConverter.getInstance();

    /**
     * Apply a list of {@link FilterChain}s to parameterized values.
     *
     * @param pRequest The request
     * @param pQueryStmnt   Statement.
     * @param pValues   Values map.
     * @param pFilterChain          Filter chain list.
     * @param pOptions  Query options
     * @return          Resolved chains.
     */
    @Override
    protected FilterChain[] applyFilterChain(Request pRequest, QueryStatement pQueryStmnt, Map<ColumnMetadata, Object> pValues,
    								FilterChain[] pFilterChain, Map<String, String> pOptions)
    {
    	QueryContext ctx = pQueryStmnt.getCondition();
    	// Seeded with the quoted URL defaults, so columns without a filter value can still fill
    	// template placeholders.
    	Map<ColumnMetadata, String[]> rm = buildColumnValueMap(pQueryStmnt);

    	if (ctx != null)
    	{
    		switch (ctx.getType())
    		{
    		case 21:
    		case 27:
    		{
    			ColumnFilter filter = (ColumnFilter)ctx;

    			//	Only equality comparisons are resolved.
    			if (filter.getComparison().getType() != 34)
    				return new FilterChain[] { pFilterChain[pFilterChain.length - 1] };

    			Column column = filter.getMetadata().getColumn();
                Object rawValue = filter.getValue(pRequest, column.getName());
    			if (rawValue == null)
    			{
                    //  Fall back to the column's URL default value.
                    rawValue = filter.getMetadata().parseValue(pRequest, filter.getMetadata().getDataType().getValueType(),
                            ((RestField)column).getUrlDefaultValue());
                    if (rawValue == null)
                        break;
    			}

                String value = formatValue(column, filter.getMetadata().getSqlType(), rawValue);

    			if (null == value)
    				value = filter.getMetadata().convertValue(pRequest, converter, rawValue);

    			// Patterns are not resolved for this comparison type.
    			if (ctx.getType() == 27 && isPattern(value))
    				break;

                rm.put(filter.getMetadata(), new String[] { value });
                if (column.isParameter())
                    pValues.put(filter.getMetadata(), rawValue);

                ctx.accept(this);
    			break;
    		}
    		case 22:
    		case 25:
    		{
    			ColumnFilter filter = (ColumnFilter)ctx;

    			//	Only equality comparisons are resolved.
    			if (filter.getComparison().getType() != 34)
    				break;

    			Column column = filter.getMetadata().getColumn();
                Object rawValue = filter.getValue(pRequest, column.getName());
    			if (rawValue == null)
    			{
                    //  Fall back to the column's URL default value.
                    rawValue = filter.getMetadata().parseValue(pRequest, filter.getMetadata().getDataType().getValueType(),
                            ((RestField)column).getUrlDefaultValue());
                    if (rawValue == null)
                        break;
    			}

                // Only the parameter value is recorded; no column value is mapped.
                String value = filter.getMetadata().convertValue(pRequest, converter, rawValue);
                if (column.isParameter())
                    pValues.put(filter.getMetadata(), value);

    			ctx.accept(this);
    			break;
    		}
    		case 28:
    		case 29:
    			applyGroupQuery(pRequest, pValues, rm, (GroupQuery)ctx);
                break;
    		case 30:
    		{
    			InFilter filter = (InFilter)ctx;

    			//	Only equality comparisons are resolved.
    			if (filter.getComparison().getType() != 34)
    				return new FilterChain[] { pFilterChain[pFilterChain.length - 1] };

                Column column = filter.getMetadata().getColumn();
                Object[] rawValues = filter.getValues(pRequest, column.getName());

    			// Missing or empty values fall back to one URL default. If that default is also
    			// null, only the chains are resolved.
    			if (rawValues == null || rawValues.length == 0)
    			{
                    //  Fall back to the column's URL default value.
                    rawValues = new Object[1];
                    rawValues[0] = filter.getMetadata().parseValue(pRequest, filter.getMetadata().getDataType().getValueType(),
                            ((RestField)column).getUrlDefaultValue());
                    if (rawValues[0] == null)
                        break;
    			}

                String values[] = formatValues(pRequest, column, filter.getMetadata().getSqlType(), rawValues);
                boolean null_list = false;

                // Falls back to the converter only when every formatted entry is null, and then
                // converts all values. Mixed results are kept as they are.
                if (values != null) {
                    int count = 0;
                    for (int i = 0; i < values.length; i++)
                        if (null == values[i])
                            count++;
                    if (count == values.length)
                        null_list = true;
                }

                if (values == null || null_list)
                    values = convertValues(pRequest, filter.getMetadata(), rawValues, converter);

                rm.put(filter.getMetadata(), values);
                if (column.isParameter())
                    pValues.put(filter.getMetadata(), rawValues);

                ctx.accept(this);
    			break;
    		}
    		default:
    			return new FilterChain[] { pFilterChain[pFilterChain.length - 1] };
    		}
    	}

        // Order matters: the first chain that returns a non-null result wins.
        for (FilterChain chain : pFilterChain)
        {
            FilterChain[] resolvedChains = chain.resolve(pRequest, pQueryStmnt.getTarget(), rm, pOptions);
            if (resolvedChains != null)
                return resolvedChains;
        }

        // pFilterChain must not be empty. If no chain resolved and the last template still has a
        // '{' placeholder, null is returned instead of an unfilled template.
        int openBrace = pFilterChain[pFilterChain.length - 1].getTemplate().indexOf('{');

        if (openBrace > -1)
            return null;

        return new FilterChain[] { pFilterChain[pFilterChain.length - 1] };
    }


	/**
	 * Build column value map based on statement reference.
	 * @param pQueryStmnt Statement reference.
	 * @return	Map of meta-data and values.
	 */
    Map<ColumnMetadata, String[]> buildColumnValueMap(QueryStatement pQueryStmnt)
    {
        final Map<ColumnMetadata, String[]> valueMap = new HashMap<ColumnMetadata, String[]>();

        String value = null;

        for (int i = 0; i < pQueryStmnt.getColumnCount(); ++i)
        {
            ColumnMetadata column = pQueryStmnt.getColumnMetadata(i);
            // Only columns with a URL default are entered. Their values are quoted per
            // needsQuotes.
            value = ((RestField)column.getColumn()).getUrlDefaultValue();

            if (value == null)
                continue;

            value = quoteIfNeeded(column.getSqlType(), value);

            valueMap.put(pQueryStmnt.getColumnMetadata(i), new String[] { value });
        }

        return valueMap;
    }


    /**
     * Apply group queries.
     * @param pRequest The request reference.
     * @param pValues Columns and values.
     * @param rm   Resolved column and values.
     * @param pCtx Query context.
     */
    private void applyGroupQuery(Request pRequest, Map<ColumnMetadata, Object> pValues, Map<ColumnMetadata, String[]> rm,
            GroupQuery pCtx)
    {
        // Records which children were consumed, so that only those are visited after the group.
        List<Integer> indexes = new LinkedList<Integer>();
        ColumnFilter filter;
        ColumnMetadata column;
        String value;
        int queryType;

        for (int i = 0; i < pCtx.getChildCount(); ++i)
        {
            QueryContext ctx = pCtx.getChild(i);
            queryType = ctx.getType();

            switch (queryType)
            {

            case 21:
            case 27:
                filter = (ColumnFilter)ctx;
                column = filter.getMetadata();
                Column columnMeta;
                Object rawValue;

                //	Only equality comparisons are resolved.
                if (filter.getComparison().getType() != 34)
                    continue;

                columnMeta = column.getColumn();
                rawValue = filter.getValue(pRequest, columnMeta.getName());

                if (rawValue == null)
                {
                    //  Fall back to the column's URL default value.
                    rawValue = column.parseValue(pRequest, column.getDataType().getValueType(),
                            ((RestField)columnMeta).getUrlDefaultValue());
                    if (rawValue == null)
                        continue;
                }

                value = formatValue(columnMeta, column.getSqlType(), rawValue);

                if (value == null)
                    value = column.convertValue(pRequest, converter, rawValue);

                if (queryType == 27 &&
                		isPattern(value))
                	continue;

                // Several equality filters on one column build up a value list without duplicates.
                rm.put(column, appendUnique(rm.get(column), value));

                // Only the first raw value per column is kept as the parameter value.
                if (columnMeta.isParameter() && !pValues.containsKey(column))
                    pValues.put(column, rawValue);

                indexes.add(i);
            }
        }

        //  Resolve the group query first, then its sub elements.
        pCtx.accept(this);

        for (Integer i : indexes)
            pCtx.getChild(i).accept(this);
    }


    /**
     * Append a value to a list of values not repeating values already in the list.
     * @param pList The list reference.
     * @param pComparator  Value to append.
     * @return  The list.
     */
    private static String [] appendUnique(String [] pList, String pComparator)
    {
        // Returns a new array when a value is added, and the same array when the value is already
        // present. Example: ["a"] plus "b" gives ["a","b"]; ["a"] plus "a" gives ["a"].
        if (pList == null || pList.length == 0)
            return new String[] { pComparator };
        for (String e : pList)
            if (e.equals(pComparator))
                return pList;
        pList = Arrays.copyOf(pList, pList.length + 1);
        pList[pList.length - 1] = pComparator;
        return pList;
    }


    protected String[] convertValues(Request pRequest, ColumnMetadata pColumnMeta, Object pValue[], ValueConverter pConvertor)
    {
		if(pValue == null)
			throw new IllegalArgumentException("Input values list cannot be null");

		// Null elements are passed on to convertValue as they are.
		String[] values = new String[pValue.length];

		for(int i = 0; i < pValue.length; i++)
			values[i] = pColumnMeta.convertValue(pRequest, pConvertor, pValue[i]);

		return values;
    }


	@Override
    protected String defaultValueOf(ColumnMetadata column)
    {
		// Uses the column default, not the URL default used by buildColumnValueMap.
		String value = column.getDefaultValue();

		if (value != null)
			value = quoteIfNeeded(column.getSqlType(), value);

		return value;
    }


	private String quoteIfNeeded(int pType, String pValue)
	{
		// For the listed types, "abc" becomes "%00abc%00". Other types are returned unchanged.
		return needsQuotes(pType) ? "%00" + pValue + "%00": pValue;
	}


	/************************************************************************
	 * Return true if value needs quoting.
	 * @param pType The type.
	 * @return true if value needs quoting.
	 *************************************************************************/
    private static boolean needsQuotes(int pType)
    {
        switch (pType)
        {
        case -10:
        case -9:
        case -8:
        case -1:
        case 1:
        case 12:
        case 40:
            return true;
        default:
            return false;
        }
    }

    /** True when a LIKE operand holds a wildcard ('%' or '_'), so it names no single value. */
    private static boolean isPattern(String value)
    {
        return value != null && (value.indexOf('%') >= 0 || value.indexOf('_') >= 0);
    }
}
