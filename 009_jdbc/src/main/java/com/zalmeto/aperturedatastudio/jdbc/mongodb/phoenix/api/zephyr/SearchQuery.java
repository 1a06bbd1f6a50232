/*
 * Turns a select into one or more request URIs and records where each selected column sits in a
 * returned row. init assembles the base URI from the engine base and the path the resolver picks.
 * It then adds field-list and grouped parameters and fills in defaults for mandatory columns. When
 * the filter is not fully handled by an identity path, it lets an ExpressionVisitor expand the URI
 * into a list. ResultReader walks that list with next and calls buildQuery for each page request,
 * which adds paging parameters and checks the URL length limit.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.AbstractTypeConverter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SearchQuery extends ResultSetBase {

    private final ExceptionFactory errorFactory;
    
    private int          offset;
    /**
     * Holds the fields-path parameter text; buildQuery uses the part before '=' as the key it may
     * drop.
     */
    private String       rootPath;
    private String       rootValue = null;
    
    // When set, buildQuery returns this instead of the generated query
    private final UriBuilder fixedQuery;

    // Sent in the has-more (or total-results) parameter, asking the service to report it
    private static final String hasMoreValue = "true";

    public SearchQuery(NestedSelect query, RestSession cnn, ExceptionFactory errorFactory) {
        super(query, cnn);
        this.errorFactory = errorFactory;
        fixedQuery = null;
    }
    
    public ZephyrNativeMetaObject getQueryMeta() {
        return (ZephyrNativeMetaObject)super.getMetaObject();
    }
    
    public int getOffset() {
        return offset;
    }
    
	/**
	 * Must run before buildQuery or next, since it fills rows, the field positions and the special
	 * column indices.
	 */
	@Override
    protected void init(RestSession cnn) {
        //
        // Select optimum uri if paths exist
        //
        ZephyrNativeMetaObject nm = getQueryMeta();
        ParsedRequest[] pps = nm.getPaths();
        _values = new HashMap<>();

        StringBuilder uri = new StringBuilder();
        offset = ((ZephyrConnection)cnn).getFetchSize();
        BaseConnector hcon = ((ZephyrConnection)cnn).getEngine();
        if (hcon.getBaseUri() != null) {
            uri.append(hcon.getBaseUri());
        }
        
        if (resolver == null) {
            resolver = cnn.getPathSelector();
        }
        
        QueryNode where = query.getFilter();

        // Iterate through each query selection and attempt to get the
        // parameter value for their uri fields.
        _values.clear();
        complete = false;

        if (pps != null && pps.length > 0) {
            // The resolver fills _values with raw filter values. complete is set when the chosen
            // path reports identity, which later skips both expression expansion and paging
            // parameters.
            ParsedRequest result = resolver.resolveFirst(cnn, query, _values, pps, true);
            uri.append(result.getUri());
            displayName = result.getAlias();
            complete = result.isIdentity();
        }

        // See if a default value has been provided for any mandatory columns
        // that are not explicit defined in the Uri
        Set<ColumnMetadata2> remaining_columns = new HashSet<>();
        for (ColumnMetadata2 meta : query.getTableMetadata().getColumns2()) {
            ZephyrColumn col = (ZephyrColumn)meta.getColumn();
            if (col.isMandatory()) {
                remaining_columns.add(meta);
            }
        }
        
        // Now that we have determined the base uri, build up the filter
        // mapping and add the parameters to the uri.
        UriBuilder url = new UriBuilder(uri);
        NamedParameter nameless;
        Map<String, NamedParameter> tmpParams = new LinkedHashMap<>();
        // A display name of "/" is stored as "." and gets no fields parameter. Otherwise ungrouped
        // columns share one parameter built from the metadata's fields path, when it has one.
        if ("/".equals(displayName)) {
        	displayName = ".";
        	nameless = null;
            rootPath = null;
        } else {
        	rootPath = nm.getFieldsPath();
	        if (rootPath != null) {
	        	nameless = new NamedParameter(nm.getFieldsPath());
	        	tmpParams.put(nameless.name(), nameless);
	        } else {
	        	nameless = null;
	        }
        }

        ZephyrColumn col;
        NamedParameter param;
        for (int i = 0, cnt = query.getColumnCount(); i < cnt; i++) {
            ColumnMetadata2 meta = query.getColumn(i);
            col = (ZephyrColumn)meta.getColumn();
            param = nameless;
            // Grouped columns collect their paths in one parameter per group name, created on
            // first use and owned by that column's metadata.
            if (col.getGroupName() != null) {
                param = tmpParams.get(col.getGroupName());
                if (param == null) {
                    param = new NamedParameter(meta);
                    tmpParams.put(param.name(), param);
                }
            }
            
            if (param != null) {
                param.append(col.getPath());
            }

            // Each special column stores two indices: its row position in keyIndex, startIndex or
            // sortIndex, and its column index in valueIndex, endIndex or groupIndex.
            if (col.isRowId()) {
                keyIndex = fieldCount;
                valueIndex = i;
            }
            
            if (col.isDeleteFlag()) {
            	startIndex = fieldCount;
            	endIndex = i;
            }

            if (col.isLastUpdated()) {
            	sortIndex = fieldCount;
            	groupIndex = i;
            }

            // columnWidths maps a column to its position in the row, and excludeField can later
            // set that position to -1.
            columnWidths[i] = fieldCount;
            columnMetas[fieldCount++] = meta;
        }

        // Without CSV headers, keep the value of the fields parameter
        if (!nm.isCsvHeaders() && nameless != null) {
            rootValue = nameless.value();
        }

        for (Map.Entry<String, NamedParameter> pair : tmpParams.entrySet()) {
            if (pair.getValue().isEmpty()) {
                continue;
            }

            String expr = pair.getValue().toString();
            ColumnMetadata2 meta = pair.getValue().getOwner();
            // A "{}" placeholder with an owning column is filled only when the filter supplied a
            // value for it; otherwise the whole parameter is left out. A filled column no longer
            // counts as mandatory.
            if (expr.contains("{}") && meta != null) {
                if (!_values.containsKey(meta)) {
                    continue;
                }
                // If a value has been discovered for this parameter not mapped to an identifier path,
                // this has been used in the filter and is no longer a mandatory column for the Uri.
                remaining_columns.remove(meta);
                col = (ZephyrColumn)meta.getColumn();
                // For example, a value 5 in _values replaces "{}" with the converter's native text
                // for 5.
                expr = expr.replace("{}", col.getConverter().convertToNative(_values.get(meta), (NativeMetaField)col, cnn).toString());
            }
            url.setParameter(pair.getKey(), expr);
        }
        
        // Mandatory columns still unfilled take a value from the connection defaults, keyed by the
        // column's unquoted meta path. Columns without a default are passed over.
        Map<String, String> defaults = cnn.getDefaultQueryOptions();
        if (defaults != null) {
            String val;
            for (ColumnMetadata2 meta : remaining_columns) {
                val = defaults.get(meta.getColumn().getMetaPath().toUnquotedString());
                if (val == null) {
                    continue;
                }

                param = new NamedParameter(meta);
                param.append(val);
                url.setParameter(param.name(), param.toString());
            }
        }

        // Without a visitor class the URI is used alone. With one, its expansion may yield several
        // URIs, each read in turn.
        if (where != null && !complete) {
            ExpressionVisitor import_query = (ExpressionVisitor)factory.createQueryExpressionVisitorClass(cnn);
            if (import_query == null) {
             // Add the modified uri to the set of possible uris for the import query
                rows = new LinkedList<>();
                rows.add(url);
            } else {
                rows = import_query.expandExpression(url, this, where);
            }
        } else {
            rows = new LinkedList<>();
            // With no filter left to apply, any '{' still in the URI is an unfilled placeholder
            // and raises a path error.
            if (url.toString().indexOf('{') != -1) {
                throw cnn.getError().pathError(query.getTableMetadata(), pps);
            }

            // Exact match on URL
            rows.add(url);
        }
        currentRow = 0;
    }
    
    /**
     * Finds the first field whose column path equals path and marks its position -1, so the reader
     * returns null for it. An unknown path changes nothing.
     */
    public void excludeField(String path) {
        int column = -1;
        for (int i = 0; i < fieldCount && column == -1; i++) {
            if (((ZephyrColumn)columnMetas[i].getColumn()).getPath().equals(path)) {
                column = i;
            }
        }
        
        if (column == -1) {
            return;
        }
        
    	columnWidths[column] = -1;
    }
    
    @Override
    public boolean next() {
        // Advances to the next URI and reports whether one remains. init starts at 0, so the first
        // call moves to the second URI.
        return ++currentRow < rows.size();
    }
    
    public UriBuilder buildQuery(BaseConnector connector, RowCursor cursor) {
        if (fixedQuery != null) {
            return fixedQuery;
        }
        
        ZephyrDriver probe = (ZephyrDriver)factory;
        UriBuilder url = new UriBuilder(rows.get(currentRow));

        // Complete requests get no paging parameters, and the connector is passed a null cursor.
        if (complete) {
            if (connector != null) {
                connector.onResultFetch(url, null, this);
            }
        } else {
            // Are we dynamically controlling paging?
            if (getQueryMeta().getMaximumPageSize() > 0) {
                String next_page = getQueryMeta().getFirstRowParam();
                String new_pages = getQueryMeta().getPageNumberParam();
                if (next_page != null) {
                    int page_size = probe.getPageRowsParam();
                    url.setParameter(next_page, Long.toString(cursor.getPosition() + page_size));
                    if (new_pages != null) {
                        url.setParameter(new_pages, Integer.toString(cursor.getLimit()));
                    }
                } else {
                    String page_size = getQueryMeta().getPageSizeParam();
                    if (page_size != null) {
                        int next_size = probe.getNextPageParam();
                        url.setParameter(page_size,
                            Long.toString(cursor.getTotal() + next_size));
                    }
                    if (new_pages != null) {
                        url.setParameter(new_pages, Integer.toString(cursor.getLimit()));
                    }
                }
            }
    
            // The has-more parameter is preferred; the total-results parameter is used only when
            // it is absent.
            String hasmore = getQueryMeta().getHasMoreParam();
            if (getQueryMeta().getHasMoreParam() == null) {
                hasmore = getQueryMeta().getTotalResultsParam();
            }
            
            if (hasmore != null) {
                url.setParameter(hasmore, hasMoreValue);
            }
            if (connector != null) {
                connector.onResultFetch(url, cursor, this);
            }
        }

        String uri = url.toString();
        int max_size = probe.getMaxUrlLength();
        int max_parm = probe.getMaxParamCount();
        // When empty fields may read as null, the fields parameter is dropped if its value is
        // longer than a positive max-param count or if the whole URL exceeds the maximum length.
        // For example, a 2300-character URL with a 500-character fields value falls to 1800 and
        // passes a 2000 limit.
        if (rootPath != null && probe.isEmptyFieldsAsNull()) {
            String key = StringUtils.substringUntil((CharSequence)rootPath, 0, '=');
            String value = url.getParameter(key);
            if (value != null) {
                if (max_parm > 0 && value.length() > max_parm) {
                    url.setParameter(key, null);
                    uri = url.toString();
                }
                if (uri.length() > max_size) {
                    url.setParameter(key, null);
                    uri = url.toString();
                }
            }
        }
        
        // A URL still over the limit cannot be shortened further, so the query fails.
        if (uri.length() > max_size) {
            throw errorFactory.queryTooLong(max_size);
        }
        return url;
    }

    /**
     * Non-null only when the metadata has no CSV headers and a fields parameter was built.
     */
    public String getRootValue() {
        return rootValue;
    }
    
    @Override
    public NativeMetaObject getMetaObject() {
        return getQueryMeta();
    }
}
