package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientEntitySet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompositeExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ParameterSource;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Reads a selection of results.
 *
 * It's possible that they could be very large, so the OData call could potentially take
 * multiple round trips. For instance, if there are 5000 values in an expression.
 */
public class PagedEntityReader extends ODataReaderBase implements Cell
{
    static String footprint = "$Revision: #0 $";

    /** The base query, from which filters will be built. */
    private final SelectQuery query;

    /** The columns of the returned dataset. */
    private final PxoDataProperty[] columns;

    /** Reads the results of each chunk. */
    private final ODataEntityReader resultReader;

    private boolean exhausted = false;


    // Current state.
    private Object[] pendingValues;
    private int valueOffset;
    InExpression currentFilter;
    CompositeExpression composite; // the composite filter whose IN operand currentFilter stands for, or null.
    int inOperand;
    // End of current state.


    // Criteria for filtering.
    int maxLength;
    URI uri;
    static final String FILTER_PREFIX = "%24filter=%28";
    static final String OR_SEPARATOR = "%20or%20";
    static final String FILTER_SUFFIX = "%29";

    int filterStart; // offset in the raw query just past the '$filter=(' prefix.
    int segmentLengths[]; // lengths of the values between the ' or ' separators. Allows us to compute how many will fit.


    // Temp values.
    String filterText;

    /**
     * Creates a new instance to read results from an OData data store.
     *
     * @param query -- {@link SelectQuery} to run.
     * @param session adapter session
     */
    public PagedEntityReader(SelectQuery query, PxOData4Session session)
    {
        super(session, query);
        this.query = query.copy();
        resultReader = new ODataEntityReader(query, session, null);
        maxLength = metadata.maxRawQueryLength();

        int colCount = query.getColumnCount();
        columns = new PxoDataProperty[colCount];
        for (int n = 0; n < colCount; n++)
        {
            Field column = query.getColumn(n);
            columns[n] = (PxoDataProperty) column.getProperty();
        }
    }

    /**
     * Fetches a batch of results.
     * 
     * @param values -- the commaSeparatedValues which would normally be used in a filter expression.
     */
    public void fetchBatch(Object[] values)
    {
        // The offsets and segment lengths below index into this deduplicated array, not the
        // caller's.
        pendingValues = removeDuplicates(values);
        valueOffset = 0;

        URI uri = context.buildUri(query).build();
        currentFilter = null;
        composite = null;

        // Check if all vals will fit. If not we need to segment!
        QueryExpression filterExp = query.getFilter();
        // Segmenting only happens with a filter, more than one distinct value, and a raw query
        // from the base query that is longer than maxLength. Otherwise the single request in the
        // else branch is used.
        if (filterExp != null && pendingValues.length > 1 && uri.getRawQuery().length() > maxLength)
        {
            // 28: composite expression
            if (filterExp.getExpressionType() == 28)
            {
                CompositeExpression comp = (CompositeExpression)filterExp;
                for (int n = 0; n < comp.getOperandCount(); n++)
                {
                    // 30: IN expression
                    if (comp.getOperand(n).getExpressionType() == 30)
                    {
                        // If the composite holds several IN operands, the last one found is used.
                        currentFilter = (InExpression)comp.getOperand(n);
                        composite = comp;
                        inOperand = n;
                    }
                }
            }

            if (currentFilter == null)
            {
                // Without an IN operand, the whole filter is cast to InExpression, so any other
                // filter type throws ClassCastException here.
                currentFilter = (InExpression)filterExp;
            }

            // The query is rebuilt with every pending value, the IN list alone, so the URI can be
            // measured value by value in computeFilterSegments. Each chunk's query keeps the other
            // conditions of a composite filter (see withOtherConditions).
            InExpression filter = createFilter(currentFilter.getField(), pendingValues);
            query.setFilter(filter);
            this.uri = context.buildUri(query).build();
            computeFilterSegments();

            loadNextChunk();
        }
        else
        {
            // Pushing valueOffset past the end stops next() from ever calling loadNextChunk for
            // this batch.
            valueOffset = pendingValues.length+1;
            ClientEntitySet entitySet = metadata.getRequest().getEntitySet(uri, metadata);
            resultReader.bindEntitySet(entitySet);
        }
    }

    /**
     * Removes duplicate values.
     * @param values array that may have duplicates.
     * @return New array with duplicates removed, or the original array if there were no duplicates.
     */
    public static Object[] removeDuplicates(Object[] values)
    {
        HashSet set = new HashSet();
        for (Object v : values)
        {
            set.add(v);
        }

        // Duplicates are judged by equals/hashCode. When some are removed, the order of the
        // returned values is the HashSet's, not the input's.
        return (set.size() != values.length) ? set.toArray() : values;
    }

    /**
     * Populates {@link #segmentLengths} with the lengths of the values between the ' or ' separators.
     */
    void computeFilterSegments()
    {
        List<Integer> positions = new ArrayList<Integer>();

        String rawQuery = uri.getRawQuery();
        filterStart = rawQuery.indexOf(FILTER_PREFIX);
        // Without the prefix there are no segments, and loadNextChunk then counts no values.
        if (filterStart < 0)
        {
            segmentLengths = new int[0];
            return;
        }
        filterStart += FILTER_PREFIX.length();

        String valuePart = rawQuery.substring(filterStart);
        int spPos = 0;

        while (true)
        {
            int nextSpace = valuePart.indexOf(OR_SEPARATOR, spPos);
            if (nextSpace == -1) break;

            // Entry n is taken as the encoded length of pendingValues[n]. loadNextChunk relies on
            // this to cut pendingValues at the same offsets; a value holding ' or ' adds entries,
            // so loadNextChunk also stops at the last value.
            positions.add(nextSpace-spPos);
            spPos = nextSpace + OR_SEPARATOR.length();
        }

        // The last segment. Just need its length.
        int segEnd = valuePart.indexOf(FILTER_SUFFIX, spPos);
        // If there is no closing "%29", the last segment runs to the end of the query.
        if (segEnd == -1) segEnd = valuePart.length();
        positions.add(segEnd-spPos);

        // Transfer to segmentLengths, as ints not Integers.
        segmentLengths = new int[positions.size()];
        for (int n = 0; n < segmentLengths.length; n++)
        {
            segmentLengths[n] = positions.get(n);
        }
    }


    /**
     * Loads the next chunk of data into {@link #resultReader}.
     */
    private void loadNextChunk()
    {
        // Running length of the query, starting with the filter prefix and suffix.
        int qlen = filterStart + FILTER_SUFFIX.length();

        int offset = valueOffset; // The next segment.

        // Add up until we're at the limit.
        while (qlen < maxLength && offset < segmentLengths.length && offset < pendingValues.length)
        {
            // The separator is counted before every value except the first in the chunk.
            if (offset != valueOffset)
            {
                qlen += OR_SEPARATOR.length();
            }

            qlen += segmentLengths[offset];
            // Unless it is the first in the chunk, the offset is not advanced, so the value that
            // overflowed starts the next chunk.
            if (qlen > maxLength && offset != valueOffset)
            {
                break;
            }
            offset++;
        }

        // Build the filter.
        URI uri;

        // The count above is an estimate. The real URI is rebuilt, dropping one value at a time
        // until its raw query fits or only one value is left.
        do
        {
            Object[] chunkValues = Arrays.copyOfRange(pendingValues, valueOffset, offset);
            currentFilter = createFilter(currentFilter.getField(), chunkValues);
            query.setFilter(withOtherConditions(currentFilter));
            uri = context.buildUri(query).build();
        }
        while (uri.getRawQuery().length() > maxLength && offset > valueOffset + 1 && --offset > valueOffset);

        // The next chunk starts at the first value not sent.
        valueOffset = offset;

        ClientEntitySet entitySet = metadata.getRequest().getEntitySet(uri, metadata);

        // Swaps the source of the reader.
        resultReader.close();
        resultReader.bindEntitySet(entitySet);
    }


    /**
     * Returns the filter of a chunk: its IN list alone, or, for a composite filter, the composite
     * with the chunk's IN list in place of its IN operand.
     */
    private QueryExpression withOtherConditions(InExpression chunk)
    {
        if (composite == null)
        {
            return chunk;
        }
        QueryExpression[] terms = new QueryExpression[composite.getOperandCount()];
        for (int n = 0; n < terms.length; n++)
        {
            terms[n] = (n == inOperand) ? chunk : composite.getOperand(n);
        }
        AndExpression and = new AndExpression(terms[0], terms[1]);
        for (int n = 2; n < terms.length; n++)
        {
            and.addOperand(terms[n]);
        }
        return and;
    }


    /**
     * Returns the number of columns in the Select clause.
     */
    @Override
    public int getFieldCount()
    {
        return columns.length;
    }

    /**
     * Returns the count of children -- 0 as I don't imagine there could ever be a child set for this sort of query.
     */
    @Override
    public int getChildCount()
    {
        return 0;
    }

    /**
     * Gets the number of columns for which values are returned.
     *
     * @return -- zero.
     */
    @Override
    public int getRowFieldCount()
    {
        return 0;
    }

    @Override
    public Cell getFieldKey(int _i_col) throws ProcessingException
    {
        return null;
    }

    @Override
    public Column getField(int _i_col) throws ProcessingException
    {
        return null;
    }

    /**
     * Returns the datatype of the field at the specified index.
     *
     * @param offset -- index of the column
     * @return the datatype
     */
    @Override
    public ColumnMetadata getFieldType(int offset)
    {
        // The columns are PxoDataProperty instances taken from the query's fields, returned here
        // as their ColumnMetadata.
        return columns[offset];
    }

    /**
     * Returns the metadata.
     * @return -- container for the metadata.
     */
    @Override
    public Metadata getMetadata()
    {
        return query.getSource().getMetadata();
    }

    /**
     * Returns the designated column from the current row.
     *
     * @param offset -- index of the column.
     * @return -- the value of that column.
     * @throws ProcessingException
     */
    @Override
    public Object getValue(int offset) throws ProcessingException
    {
        return resultReader.getValue(offset);
    }

    /**
     * Advances to the next row.
     *
     * @return true if data was read, false if there are no more rows.
     * @throws ProcessingException
     */
    @Override
    public boolean next() throws ProcessingException
    {
        if (exhausted) return false;

        boolean foundMore = resultReader.next();

        // Keep trying until there is either value, or no more values remaining.
        while (!foundMore && valueOffset < pendingValues.length)
        {
            loadNextChunk();
            if (foundMore = resultReader.next())
            {
                break;
            }
        }

        if (!foundMore)
        {
            // Once set, later calls return false without touching resultReader.
            exhausted = true;
        }

        return foundMore;
    }

    /**
     * Indicates whether the reader is closed.
     *
     * @return -- true if the reader is closed, false if it is open.
     */
    @Override
    public boolean isClosed()
    {
        return resultReader == null || resultReader.isClosed();
    }

    /**
     * Closes the reader.
     * @throws ProcessingException
     */
    @Override
    public void close() throws ProcessingException
    {
        // Setting exhausted makes next() return false after close.
        exhausted = true;
        if (resultReader != null)
        {
            resultReader.close();
        }
    }

    @Override
    public boolean wasNull() throws ProcessingException
    {
        return false;
    }

    @Override
    public long getRowIdCount() throws ProcessingException
    {
        return 0;
    }

    @Override
    public Object getValueAs(int _i_row, ValueType _valueType) throws ProcessingException
    {
        return null;
    }

    /**
     * <code>ParameterSource</code> implementation for delegating the actual parameter values.
     */
    static class QueryParamValues implements ParameterSource
    {
        /** Used if only one value exists. */
        Object value;

        /** Used if more than one value exists. */
        Object[] values;

        QueryParamValues(Object value)
        {
            this.value = value;
        }

        QueryParamValues(Object[] values)
        {
            this.values = values;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValue(Row row, ValueType type)
        {
            // Only the single-value constructor sets this. createFilter uses the array
            // constructor, so this is null there.
            return value;
        }

        @Override
        public Object getValue(Row row)
        {
            return value;
        }

        @Override
        public ValueType getValueType()
        {
            return null;
        }

        @Override
        public Object[] getValues(Row row, ValueType type)
        {
            return values;
        }

        @Override
        public Object[] getValues(Row row)
        {
            return values;
        }

        @Override
        public boolean isParameterReference(int paramRef)
        {
            return false;
        }
    }

    /**
     * Builds an <code>InExpression</code> from a list of criteria values.
     * @param field -- the field to check.
     * @param criteria -- the list of comma values.
     * @return -- an <code>InExpression</code> object.
     */
    static InExpression createFilter(Field field, Object[] criteria)
    {
        PropertyExpression left = new PropertyExpression(field);
        QueryParamValues crits = new QueryParamValues(criteria);
        return new InExpression(left, crits);
    }

    /** The value of a condition built outside this package (the engine's), as QueryParamValues. */
    public static ParameterSource paramValues(Object value)
    {
        return new QueryParamValues(value);
    }

    /** The values of an IN list built outside this package, as QueryParamValues. */
    public static ParameterSource paramValues(Object[] values)
    {
        return new QueryParamValues(values);
    }
}
