package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Paging;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultCursorBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AbstractValueConverter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Represents a list of result pages. The request is responsible for segmenting the SQL request into a set of URL parameters and then evaluating the
 * set of next page URLs.
 */
public class PageRequest extends ResultCursorBase
{
    private final PhoenixErrorFactory errorFactory;

    /**
     * Holds the connection fetch size, set in initialize, not a row position.
     */
    private int rowOffset;

    private String pathPrefix;

    private final UriBuilder cachedUrl;

    /**
     * Set only when the table has no CSV headers and a row id list parameter exists. Otherwise it
     * stays null.
     */
    private String lastValue = null;

    /**
     * Creates the request.
     *
     * @param query        the original SQL query
     * @param context      the current connection context
     * @param errorFactory the provider of errors
     */
    public PageRequest(QueryBlock query, AbstractPhoenixSession context, PhoenixErrorFactory errorFactory)
    {
        super(query, context);
        this.errorFactory = errorFactory;
        cachedUrl = null;
    }

    /**
     * Gets the model for the source table.
     *
     * @return the query meta data
     */
    public Table getQueryMeta()
    {
        return (Table) super.getMetaObject();
    }

    public int getRowOffset()
    {
        return rowOffset;
    }

    /**
     * Captures all the columns and links the URL builder.
     *
     * @param context the context
     */
    @Override protected void initialize(AbstractPhoenixSession context)
    {
        Table meta = getQueryMeta();
        RouteTemplate[] indexes = meta.getIndexes();

        // 1. Select a mapping from a relative url
        // 2. Set all the parameters that can be resolved from the query
        // 3. Map the query columns to the page values

        _values = new HashMap<>(); // Constant values resolved from the query, by column
        StringBuilder uri = new StringBuilder();
        // The context must be a CloudConnection. Any other context fails this cast.
        rowOffset = ((CloudConnection) context).getFetchSize();

        RequestHandler delegate = ((CloudConnection) context).getDelegate();
        if (delegate.getBaseUri() != null)
        {
            uri.append(delegate.getBaseUri());
        }

        // step 0. Set the path conversion
        if (this.handler == null)
        {
            // The path selector is taken from the context once and reused on later calls.
            this.handler = context.getPathSelector();
        }

        QueryNode rawPredicate = query.getPredicate();

        _values.clear();
        finished = false;

        if (indexes != null && indexes.length > 0)
        {
            // step 1. Now we should extract the target file path (if possible).
            RouteTemplate element = handler.findFirst(context, query, _values, indexes, true);

            uri.append(element.uri());

            pageToken = element.getSuffix();
            // An identity template gives one fixed URL. initialize then takes the single URL
            // branch, and buildUrl adds no paging parameters.
            finished = element.isIdentity();
        }

        // step 2. Collect the wide columns, which may receive default query options
        Set<Column> defaultColumnList = new HashSet<>();
        for (Column column : query.getTableMetadata().getColumns2())
        {
            ZephyrColumnDefinition columnMeta = (ZephyrColumnDefinition) column.getDefinition();
            if (columnMeta.isWide())
            {
                defaultColumnList.add(column);
            }
        }

        // step 3. URL builder seeded with the base URI and the selected path
        UriBuilder url = new UriBuilder(uri);

        // step 4. List parameters by name; the columns are appended to them below
        Map<String, ListParameter> params = new LinkedHashMap<>();

        ListParameter rowIdParam = null;

        // Comparing from the literal means a null pageToken takes the else branch rather than
        // failing.
        if ("/".equals(pageToken))
        {
            // A root token is replaced by '.' and no path prefix is used
            pageToken = ".";
            pathPrefix = null;
        }
        else
        {
            // The field list is both the prefix and the name of the default list parameter.
            // buildUrl later reads the parameter name from this prefix up to '='.
            pathPrefix = meta.getFieldList();
            if (pathPrefix != null)
            {
                rowIdParam = new ListParameter(meta.getFieldList());
                params.put(rowIdParam.name(), rowIdParam);
            }
        }

        // We need to package columns to match up with page values in the correct order
        int columnCount = query.getColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            Column column = query.getColumn(i);

            ZephyrColumnDefinition columnMeta = (ZephyrColumnDefinition) column.getDefinition();
            // Columns without their own parameter join the row id list. When there is none (a root
            // token or no field list), their paths go into no parameter.
            ListParameter chunk = rowIdParam; // Use default chunk
            if (columnMeta.getParameter() != null)
            {
                // @formatter:off
                chunk = params.get(columnMeta.getParameter());
                if (chunk == null)
                {
                    // The first column naming a parameter creates it. Later columns naming the
                    // same parameter append their paths to it, in query column order.
                    chunk = new ListParameter(column);
                    params.put(chunk.name(), chunk);
                }
                // @formatter:on
            }
            if (chunk != null)
            {
                chunk.append(columnMeta.getPath());
            }

            // @formatter:off
            if (columnMeta.isRowId())
            { // Remember the position of the row id column
                // Each pair keeps both indexes: rowCount is the page position and i is the query
                // column index. The reader takes metadata by the query index and the row value by
                // the page position.
                beforeFirstIndex = rowCount;
                firstIndex = i;
            }

            if (columnMeta.isDeleteFlag())
            { // Remember the position of the delete flag column
                lastIndex = rowCount;
                afterLastIndex = i;
            }

            if (columnMeta.isTimestamp())
            { // Remember the position of the timestamp column
                pageIndex = rowCount;
                pageEndIndex = i;
            } // @formatter:on

            // rowCount is not reset here, so positions continue from its current value. Starting
            // from 0, three columns give columnIndexes {0, 1, 2}.
            columnIndexes[i] = rowCount; // map the query column to its page position
            columnMetadata[rowCount++] = column; // Set the column data
        }

        if(!meta.isCsvHeaders() && rowIdParam != null) {
            lastValue = rowIdParam.value();
        }

        // Set the non-empty list parameters on the URL
        for (Map.Entry<String, ListParameter> kv : params.entrySet())
        {
            // Parameters with no paths are left off the URL.
            if (kv.getValue().isEmpty())
            {
                continue;
            }

            String value = kv.getValue().toString();

            // A '{}' placeholder is filled with the constant filter value of the owning column
            Column valuesColumn = kv.getValue().getOwner();
            // Every "{}" is replaced. For example "a{}b" with the constant 7 becomes "a7b".
            if (value.contains("{}") && valuesColumn != null)
            {
                if (!_values.containsKey(valuesColumn))
                {
                    // The parameter is left out entirely, and the column stays eligible for a
                    // default option below.
                    continue; // No constant value for this column: skip the parameter
                }

                // The column no longer needs a default option
                defaultColumnList.remove(valuesColumn);

                ZephyrColumnDefinition columnMeta = (ZephyrColumnDefinition) valuesColumn.getDefinition();
                // The stored constant is converted by the column's type handler, which must be an
                // AbstractValueConverter.
                Object constant = columnMeta.getTypeHandler().toObject(_values.get(valuesColumn), (NativeColumn) columnMeta, context);

                value = value.replace("{}", constant.toString());
            }

            url.setParameter(kv.getKey(), value);
        }

        // Add default query options for the remaining wide columns
        Map<String, String> columnParams = context.getDefaultQueryOptions();
        if (columnParams != null)
        {
            for (Column column : defaultColumnList)
            {
                // Default options are keyed by the serialized value type. Columns whose type has
                // no entry get no parameter.
                String base = columnParams.get(column.getValueType().serialize());
                if (base == null)
                {
                    continue;
                }
                ListParameter param = new ListParameter(column);
                param.append(base);
                url.setParameter(param.name(), param.toString());
            }
        }

        // Without a predicate, or with a fixed path, there is a single URL which must have no unresolved placeholders
        if (rawPredicate == null || finished)
        {
            this.rows = new LinkedList<>();
            // Any '{' left after substitution means the selected template could not be filled. The
            // error lists the table's templates.
            if (url.toString().indexOf('{') != -1)
            {
                throw context.getError().createUnresolvedTemplateError(query.getTableMetadata(), indexes);
            }
            this.rows.add(url);
        }
        else
        {
            // Without a visitor, the single URL is used as is. A visitor may return several URLs,
            // each read in turn through next().
            QueryExpressionVisitor converter = (QueryExpressionVisitor) factory.createQueryExpressionVisitorClass(context);
            if (converter == null)
            {
                this.rows = new LinkedList<>();
                this.rows.add(url);
            }
            else
            {
                this.rows = converter.expand(url, this, rawPredicate);
            }
        }
        // next() increments before comparing, so the first URL is used without calling next().
        rowIndex = 0;
    }

    /**
     * Excludes a column from the list of values returned
     *
     * @param name the expected column name
     */
    public void excludeColumn(String name)
    {
        int indexOf = -1;

        // The first column whose path equals the name is the one excluded.
        for (int i = 0; i < rowCount && indexOf == -1; i++)
        {
            ZephyrColumnDefinition columnMeta = (ZephyrColumnDefinition) columnMetadata[i].getDefinition();
            if (columnMeta.getPath().equals(name))
            {
                indexOf = i;
            }
        }
        if (indexOf == -1)
        {
            return; // no such column
        }

        // Otherwise we mark as unused and ignore it
        columnIndexes[indexOf] = -1;
    }

    /**
     * Advances to the next result page.
     *
     * @return a valid page returns true or the last page returns false
     */
    @Override public boolean next()
    {
        // With two URLs, rowIndex moves 0 to 1 (true) and then 1 to 2 (false).
        return ++rowIndex < rows.size();
    }

    /**
     * Gets current page URL with or without the next request token and URL parameter deltas.
     *
     * @param delegate a handler that may adjust the URL before it is returned
     * @param page     the current paging state
     *
     * @return the URL
     */
    public UriBuilder buildUrl(RequestHandler delegate, Paging page)
    {
        if (cachedUrl != null)
        {
            return cachedUrl;
        }

        ZephyrDialect zephyrDialect = (ZephyrDialect) factory;
        // Parameters are set on a copy, so paging values never build up on the stored URL across
        // calls.
        UriBuilder uri = new UriBuilder(rows.get(rowIndex)); // Take a copy

        // A fixed URL gets no paging parameters, and the delegate receives a null page.
        if (finished)
        {
            if (delegate != null)
            {
                delegate.onRequest(uri, null, this);
            }
        }
        else
        {
            // Paging parameters
            if (getQueryMeta().getDepth() > 0)
            {
                String pageSizeParam = getQueryMeta().getPageSizeParam();
                String firstRowParam = getQueryMeta().getFirstRowParam();

                if (pageSizeParam != null)
                {
                    int pageSize = zephyrDialect.getPagingLimit();
                    // Sends offset plus limit. For example, offset 200 and limit 100 send 300.
                    uri.setParameter(pageSizeParam, Long.toString(page.offset() + pageSize));

                    if (firstRowParam != null)
                    {
                        uri.setParameter(firstRowParam, Integer.toString(page.count()));
                    }
                }
                else
                {
                    String firstPageParam = getQueryMeta().getFirstPageParam();
                    if (firstPageParam != null)
                    {
                        int pageSize = zephyrDialect.getPagingOffset();

                        // Sends the page total plus the dialect paging offset.
                        uri.setParameter(firstPageParam, Long.toString(page.getTotal() + pageSize));
                    }

                    if (firstRowParam != null)
                    {
                        uri.setParameter(firstRowParam, Integer.toString(page.count()));
                    }
                }
            }

            String startParam = getQueryMeta().getStartRowParam();
            // The start row parameter is preferred. The page number parameter is used only when no
            // start row parameter is set, and either one carries nextPageToken.
            if (getQueryMeta().getStartRowParam() == null)
            {
                startParam = getQueryMeta().getPageNumberParam();
            }

            if (startParam != null)
            {
                uri.setParameter(startParam, nextPageToken);
            }

            if (delegate != null)
            {
                delegate.onRequest(uri, page, this);
            }
        }

        String testUrl = uri.toString();

        int max = zephyrDialect.getMaxUrlLength();
        int maxParam = zephyrDialect.getMaxParamCount();

        // If the path prefix parameter makes the URL too long, drop its value
        // @formatter:off
        if (pathPrefix != null && zephyrDialect.isEmptyFields())
        {
            // The parameter name is read from pathPrefix up to '='. Its value is the one that may
            // be dropped to fit the limits.
            String fold = StringUtils.readUntil((CharSequence) pathPrefix, 0, '=');
            String folded = uri.getParameter(fold);

            if (folded != null)
            {
                // The value is dropped when it exceeds maxParam (checked only if positive), or
                // when the whole URL exceeds max. A URL still too long after that raises the limit
                // error below.
                if (maxParam > 0 && folded.length() > maxParam)
                { // The value is too long so drop it
                    uri.setParameter(fold, null);
                    testUrl = uri.toString();
                }

                if (testUrl.length() > max)
                {
                    uri.setParameter(fold, null);
                    testUrl = uri.toString();
                }
            }
        }
        // @formatter:on
        if (testUrl.length() > max)
        {
            throw errorFactory.createLimitError(max);
        }

        return uri;
    }

    public String getLastValue()
    {
        return lastValue;
    }

    /**
     * Returns query metadata.
     *
     * @return the query meta object
     */
    @Override public NativeTable getMetaObject()
    {
        return getQueryMeta();
    }
}
