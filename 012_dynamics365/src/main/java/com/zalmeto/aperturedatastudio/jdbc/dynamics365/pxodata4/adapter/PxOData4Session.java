/*
 * Turns a select query into an OData V4 request URI, runs it and returns a cell reader over the
 * results. buildUri assembles $select, $expand, $filter, $top, $skip and $orderby, and records any
 * pushed top and skip in fields. createReader then hands those fields to a client-driven pager, so
 * they reflect only the latest buildUri call. Fetches lock the shared request object. A filter
 * that is a bare IN, or a compound with exactly one IN operand, is instead served by a batch
 * reader, so such filters and orderings are not pushed down. countRows asks the $count segment for
 * a plain-text number.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.http.util.CharArrayBuffer;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.uri.QueryOption;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.client.core.domain.ClientEntitySetImpl;
import org.apache.olingo.commons.api.format.ContentType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ResultLimits;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser.SortColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompoundExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.NotExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.OrderItem;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractQueryPushdown;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.BomAwareReader;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.TopSkipReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * OData session for communicating with an OData V4 service.
 */
public class PxOData4Session extends AbstractQueryPushdown {
    /**
     * Returned by buildExpandClauses when no column has a navigation.
     */
    public static final String[] EMPTY_STRINGS = new String[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];
    /**
     * These are the results of getInClauseMode. findInClauseValues tests mode != 0, so MODE_NONE
     * must stay zero.
     */
    private final static int MODE_NONE = 0;
    private final static int MODE_KEY_LOOKUP = 2;
    private final static int MODE_IN_CLAUSE = 3;
    private final static int MODE_NESTED_IN_CLAUSE = 4;
    /**
     * Top and skipOffset are reset to 0 at the start of every buildUri and set only when the limit
     * or offset is pushed into the URI. A nonzero value is later passed to the pager by
     * createReader.
     */
    private int top;
    private int skipOffset;

    /**
     * Creates a new PxOData4Session.
     *
     * @param owner The parent connection
     */
    public PxOData4Session(ODataSession owner) {
        super(owner);
    }

    @Override
    public Cell createReader(SelectQuery query) {
        // This call also resets and records top and skipOffset for this query, which the paging
        // branch below reads.
        URIBuilder builder = buildUri(query);
        URI uri = builder.build();

        if (serverContext.isConfigLoggable()) {
            serverContext.startLogMessage("Executing OData Query:");
            serverContext.addLogPair("uri", context.decodeUriForLog(uri));
            serverContext.log(Level.CONFIG, "Session.executeReader");
        }

        ClientEntitySet entitySet;
        PagingUriBuilder pager = null;

        // Holds the shared request object for the whole fetch. fetchEntitySet takes the same lock,
        // so requests through this session never overlap.
        synchronized (this.request) {
            try {
                // When the IN path applies, the URI built above is only logged and is not sent.
                // The paged reader fetches the rows for the IN values itself, all inside this
                // lock.
                Object[] keys = getInClauseValues(query);
                if (keys.length > 0) {   // Use direct fetch as an emulation of an 'IN' operation.
                    if (serverContext.isLoggable(Level.FINE)) {
                        serverContext.log(Level.FINE, "Querying results using InClause Reader");
                    }
                    PagedEntityReader inReader = new PagedEntityReader(query, this);
                    inReader.fetchBatch(keys);
                    return inReader;
                }

                ODataMetadataSet table = (ODataMetadataSet) query.getTableMetadata().getTable();
                // A singleton returns one entity, which is wrapped in a new entity set so the same
                // entity reader serves both cases.
                if (table.isSingleton()) {
                    ClientEntity entity = this.request.getEntity(uri, this.context);
                    entitySet = new ClientEntitySetImpl();
                    entitySet.getEntities().add(entity);
                } else if (pageMode && this.context.supportsClientDrivenPaging(table)) {
                    pager = new PagingUriBuilder(builder, fetchSize);
                    if (this.top != 0) {
                        pager.setRemaining(this.top);
                    }
                    if (this.skipOffset != 0) {
                        pager.setOffset(this.skipOffset);
                    }
                    // The first request goes to the pager's URI rather than to the plain one built
                    // earlier.
                    pager.fetchPage();  // Get the first page of results, then get its next URL.
                    uri = pager.getUri();
                    entitySet = this.request.getEntitySet(uri, this.context);
                } else {
                    entitySet = this.request.getEntitySet(uri, this.context);
                }
            } catch (ODataClientErrorException e) {
                // Status 414 means the request URI was too long, for example from a long $select
                // or $filter. It maps to its own error, and every other client error maps to 9502.
                if (e.getStatusLine().getStatusCode() == 414) {   // request URI too long
                    throw ErrorFactory.createException((LogBuilder) null, e, 9534, new Object[]{"unknown"});
                }
                throw ErrorFactory.createException(this.serverContext, e, 9502);
            }
        }

        // The pager is null unless client paging was chosen. With it, the reader's next() can
        // request further pages. bindEntitySet leaves the cursor before the first entity.
        ODataEntityReader result = new ODataEntityReader(query, this, pager);
        result.bindEntitySet(entitySet);

        // When emulation is required, the returned cell is a TopSkipReader initialised over the
        // entity reader instead of the entity reader itself.
        if (requiresTopSkipEmulation(query)) {
            TopSkipReader topSkipReader = new TopSkipReader(query, this.context);
            topSkipReader.initialize(result);
            return topSkipReader;
        }

        return result;
    }

    /**
     * This produces the same decoded URI that createReader logs. As a side effect of buildUri, it
     * also resets top and skipOffset.
     */
    @Override
    public String getNativeCommandText(SelectQuery query) {
        URIBuilder uri = buildUri(query);
        URI built = uri.build();
        return context.decodeUriForLog(built);
    }

    @Override
    public long countRows(TableMetadata table) {
        ODataMetadataSet odataTable = (ODataMetadataSet) table.getTable();
        if (odataTable.isSingleton()) {
            return 1;       // A singleton is a 1 row table.
        }

        // -1 means the count cannot be asked for this table.
        if (!odataTable.isCountable()) {
            return -1;
        }

        URIBuilder builder = this.context.getOData4URIBuilderForTable(odataTable, true);
        builder.appendCountSegment();
        URI uri = builder.build();

        if (serverContext.isLoggable(Level.CONFIG)) {
            serverContext.startLogMessage("Executing OData Query:");
            serverContext.addLogPair("uri", context.decodeUriForLog(uri));
            serverContext.log(Level.CONFIG, "Session.getTableRowCount");
        }

        ODataRawRequest request = this.context.getRawRequest(uri);
        // The $count segment answers as plain text. The body is read whole, 100 chars at a time,
        // through a UTF-8 BOM-aware reader, then parsed, so a body of 1234 returns 1234.
        request.setAccept(ContentType.TEXT_PLAIN.toContentTypeString());

        ODataRawResponse raw = this.context.executeRawRequest(request);

        try (InputStream in = raw.getRawResponse();
             BomAwareReader bom = new BomAwareReader(in, "UTF-8")) {
            CharArrayBuffer buffer = new CharArrayBuffer(100);
            char[] data = new char[100];
            int read;
            while ((read = bom.read(data)) != -1) {
                buffer.append(data, 0, read);
            }

            String str = buffer.toString();
            return Long.parseLong(str);
        } catch (IOException e) {
            throw ErrorFactory.createException(serverContext, e, 9502);
        } finally {
            // The raw response is closed whether parsing succeeds or throws.
            raw.close();
        }
    }

    @Override
    public boolean canPushFullWhereFilter(SelectQuery query, QueryExpression filter) {
        // A filter handled by the IN path is not pushed whole, because createReader serves it with
        // key fetches and not this filter.
        Object[] ids = findInClauseValues(query, filter);
        if (ids.length > 0) {
            return false;
        }
        return this.context.getOData4FilterChecker().canPushFullWhereFilter(filter);
    }

    /**
     * Collects the distinct display names of matching columns, comma-joined in column order. With
     * a null navigation, matching means the column has no navigation. Otherwise it means the
     * column has that navigation. For example, columns a, b, a give a,b. A null result means no
     * $select should be added.
     */
    private String buildSelectClause(ResultSet rs, String callingNavigation) {
        String result;
        int count = 0;
        final StringBuilder clausePart = new StringBuilder();
        HashSet<String> columnSet = new HashSet<>();
        for (int i = 0; i < rs.getColumnCount(); i++) {
            PxoDataProperty column = (PxoDataProperty) rs.getColumnAt(i).getDefinition();
            boolean matches = (callingNavigation == null && !column.hasNavigation()) ||
                    (callingNavigation != null && column.hasNavigation() && callingNavigation.equals(column.getNavigation()));

            if (matches) {
                String displayName = column.getDisplayName();
                // Repeated display names are dropped. count only records whether a comma is
                // needed.
                if (!columnSet.contains(displayName)) {
                    if (count != 0) {
                        clausePart.append(",");
                    } else {
                        count = 1;
                    }
                    clausePart.append(displayName);
                    columnSet.add(displayName);
                }
            }
        }

        // This check applies only at top level: when every field of the table is chosen, $select
        // adds nothing.
        if (columnSet.size() == rs.getTableMetadata().getTable().getFieldCount()
                && callingNavigation == null) {
            return null;        // Not needed - we're selecting everything
        }

        // Avoid overly long URIs when selecting many columns.
        if (columnSet.size() > this.context.maxSelectColumns()) {
            return null;
        }

        // At top level with no match, the first field is selected so the $select is never empty.
        if (clausePart.length() == 0 && callingNavigation == null) {
            result = getFieldNameForEmptySelect((ODataMetadataSet) rs.getTableMetadata().getTable());
        } else {
            result = clausePart.toString();
        }

        return result;
    }

    /**
     * Builds a list of items for use by an $expand expression.
     *
     * @param rs The table whose column list is being checked.
     * @return A list of expand clauses, empty means no expand needed.
     */
    String[] buildExpandClauses(ResultSet rs) {
        // Produces one item per distinct navigation among the columns, in HashSet order rather
        // than column order. For example, two columns under navigation N with display names a and
        // b give N($select=a,b), unless the select clause returns null.
        HashSet<String> expandSet = new HashSet<>();
        for (int i = 0; i < rs.getColumnCount(); i++) {
            PxoDataProperty column = (PxoDataProperty) rs.getColumnAt(i).getDefinition();
            if (column.hasNavigation()) {
                expandSet.add(column.getNavigation());
            }
        }

        if (expandSet.isEmpty()) {
            return EMPTY_STRINGS;
        }

        String[] result = new String[expandSet.size()];
        int count = 0;
        StringBuilder builder = new StringBuilder();
        for (String navigation : expandSet) {
            builder.setLength(0);
            builder.append(navigation);
            String select = buildSelectClause(rs, navigation);
            if (select != null) {
                builder.append("($select=");
                builder.append(select);
                builder.append(')');
            }
            result[count] = builder.toString();
            count++;
        }

        return result;
    }

    /**
     * Builds the $expand items for the query's child queries and child columns.
     *
     * @param query The query whose children to examine.
     * @return A list of expand clauses, with '$select' included where necessary.
     */
    private String[] buildExpandPaths(SelectQuery query) {
        int localJoinCount = query.getChildQueryCount();
        int remoteJoinCount = query.getChildColumnCount();
        // Child queries fill the first slots and child columns the rest, so slot localJoinCount +
        // i holds the i-th child column.
        String[] result = new String[localJoinCount + remoteJoinCount];
        StringBuilder expandItem = new StringBuilder();
        for (int i = 0; i < localJoinCount; i++) {
            SelectQuery child = query.getChildQuery(i);
            expandItem.setLength(0);
            String navigation = child.getJoin().getNavigationProperty().getName();
            result[i] = buildExpandItem(child, navigation);
        }

        for (int i = 0; i < remoteJoinCount; i++) {
            ResultColumn child = query.getChildColumn(i);
            expandItem.setLength(0);
            String navigation = child.getJoin().getComplexProperty().getName();
            result[localJoinCount + i] = buildExpandItem(child, navigation);
        }

        return result;
    }

    /**
     * Builds navigation followed by an optional parenthesised option list. For example,
     * Nav($select=a,b;$filter=f), Nav($filter=f) or just Nav. The parenthesis opens with whichever
     * option comes first and closes once at the end.
     */
    private String buildExpandItem(ResultSet table, String navigation) {
        StringBuilder clause = new StringBuilder();
        boolean needClosingParen = false;

        clause.append(navigation);
        String select = buildSelectClause(table, null); // null means the main table
        if (select != null) {
            clause.append("($select=");
            clause.append(select);
            needClosingParen = true;
        }

        QueryExpression filter = table.getFilter();
        if (filter != null) {
            String filterExpression = this.context.getOData4FilterBuilder().generateExpression(filter);

            // Without service support, the child filter is left out of the URI and only logged.
            if (this.context.supportsExpandFilter()) {
                if (needClosingParen) {
                    clause.append(';');
                } else {
                    clause.append('(');
                    needClosingParen = true;
                }
                clause.append("$filter=").append(filterExpression);
            } else if (this.serverContext.isConfigLoggable()) {
                this.serverContext.startLogMessage("Omitting expand filter");
                this.serverContext.addLogPair("$filter", filterExpression);
                this.serverContext.log(Level.CONFIG, "PxOData4Session.buildExpand");
            }
        }

        if (needClosingParen) {
            clause.append(')');
        }
        return clause.toString();
    }

    /**
     * Builds this session's URI builder instance from the query.
     *
     * @return An instance of the builder for this session
     */
    public URIBuilder buildUri(SelectQuery query) {
        // Without this reset, the limits of a previously built query would reach the pager in
        // createReader.
        this.skipOffset = 0;
        this.top = 0;
        ODataMetadataSet table = (ODataMetadataSet) query.getTableMetadata().getTable();
        URIBuilder builder = this.context.getOData4URIBuilderForTable(table, true);

        // Inject $select if desired...
        String select = buildSelectClause(query, null);
        if (select != null) {
            builder.addQueryOption(QueryOption.SELECT, select);
        }

        // Expand items come either from child queries and child columns or from the query's own
        // navigation columns, never both.
        if (query.getChildQueryCount() > 0 || query.getChildColumnCount() > 0) {
            String[] paths = buildExpandPaths(query);
            builder.expand(paths);
        } else {
            String[] joinExpressions = buildExpandClauses(query);
            if (joinExpressions.length != 0) {
                // Inject $expand if desired
                builder.expand(joinExpressions);
            }
        }

        // Singletons get no $filter, $top, $skip or $orderby.
        if (!table.isSingleton()) {  // Optionally, add optional params
            // Inject $filter if desired...
            QueryExpression filter = query.getFilter();
            if (filter != null) {
                builder.filter(this.context.getOData4FilterBuilder().generateExpression(filter));
            }

            ResultLimits limits = null;
            // The instanceof test also rules out null limits.
            if (query.getLimits() instanceof ResultLimits) {
                limits = query.getLimits();
            }

            // top and skipOffset change only when pushed here, so they stay 0 if the service
            // cannot take $top and $skip for this query.
            if (limits != null        // Inject $top and/or $skip if desired ...
                    && this.context.supportsTopSkipOperation(query)) {
                if (query.hasLimit) {
                    this.top = limits.getLimit();
                    builder.top(this.top);
                }

                if (query.hasOffset) {
                    this.skipOffset = limits.getOffset();
                    builder.skip(this.skipOffset);
                }
            }

            // Inject $orderby if desired...
            if (query.hasOrderBy) {
                // Uses property names, not the display names used in $select. For example, Name
                // descending and City under navigation Owner give "Name desc, Owner/City asc".
                StringBuilder orderbyClause = new StringBuilder();
                boolean needComma = false;
                for (OrderItem orderItem : query.getOrderItems()) {
                    if (needComma) {
                        orderbyClause.append(", ");
                    }
                    PxoDataProperty orderCol = (PxoDataProperty) orderItem.getColumn().getDefinition();
                    if (orderCol.hasNavigation()) {
                        orderbyClause.append(orderCol.getNavigation());
                        orderbyClause.append('/');
                    }
                    orderbyClause.append(orderCol.getName());
                    if (orderItem.isDescending()) {
                        orderbyClause.append(" desc");
                    } else {
                        orderbyClause.append(" asc");
                    }
                    needComma = true;
                }

                builder.orderBy(orderbyClause.toString());
                this.context.incrementWebServiceOrderByCount();
            }
        }

        return builder;
    }

    /**
     * Gets the field to select when no column of the table itself is selected.
     */
    public String getFieldNameForEmptySelect(ODataMetadataSet table) {
        return table.getField(0).getName();
    }

    /**
     * Checks the expression to see if an 'IN' was used. Might be more than one point in the expression tree, depending on its use.
     */
    private Object[] getInClauseValues(SelectQuery query) {
        return findInClauseValues(query, query.getFilter());
    }

    /**
     * Checks the expression to see if an 'IN' was used. Might be more than one point in the expression tree, depending on its use.
     */
    private Object[] findInClauseValues(SelectQuery query, QueryExpression filter) {
        // An empty array means the IN path does not apply. For a compound filter, the values come
        // from its single IN operand; a second IN operand, or none at all, gives no values. A
        // negated IN gives none either: the rows it keeps are not those of its keys.
        if (filter != null) {
            // Joins, a null filter or a filter with no IN usage give mode 0 and thus no values.
            int mode = getInClauseMode(query, filter);
            if (mode != 0) {
                boolean usable = true;
                InExpression inExp = null;
                if (mode == MODE_IN_CLAUSE) {
                    CompoundExpression compound = (CompoundExpression) filter;
                    for (int i = 0; i < compound.getOperandCount(); i++) {
                        // This uses the same IN type test as getInClauseMode. A second IN operand
                        // makes the compound unusable rather than choosing one.
                        if (compound.getOperandAt(i).getExpressionType() == 30) {   // an 'IN' expression
                            if (inExp == null) {
                                inExp = (InExpression) compound.getOperandAt(i);
                            } else {
                                usable = false;
                            }
                        }
                    }
                } else if (mode == MODE_NESTED_IN_CLAUSE) { // Not
                    usable = false;
                } else {
                    inExp = (InExpression) filter;
                }

                if (inExp != null && usable) {
                    // The IN operand is taken to be a property expression. The values are
                    // converted to that column's data type.
                    ColumnMetadata column = ((PropertyExpression) inExp.getOperand()).getColumn();
                    return inExp.getValues(this.context, column.getDefinition().getDataType());
                }
            }
        }
        return EMPTY_OBJECTS;
    }

    /**
     * Can the expression be parsed locally to find an 'IN' usage?
     */
    private int getInClauseMode(SelectQuery query, QueryExpression filter) {
        // Any child query or child column rules out the IN path.
        if (query.getChildQueryCount() != 0 || query.getChildColumnCount() != 0) {
            return MODE_NONE;       // joins mean no.
        }

        if (filter == null) {
            return MODE_NONE;
        }

        // A compound is reported without checking its operands. findInClauseValues scans them and
        // may still find no single IN.
        if (filter.getExpressionType() == 28) {   // a compound expression
            return MODE_IN_CLAUSE;
        }

        if (filter.getExpressionType() != 30) {   // not an 'IN' expression
            // Only a NOT directly around an IN is recognised, and it is always rejected later.
            if (filter.getExpressionType() == 20 && ((NotExpression) filter).getOperand().getExpressionType() == 30) {
                return MODE_NESTED_IN_CLAUSE;
            }
            return MODE_NONE;
        }

        return MODE_KEY_LOOKUP;
    }

    /**
     * Fetches an entity set directly, without client-driven paging.
     *
     * @param uri The URI to use.
     */
    public ClientEntitySet fetchEntitySet(URI uri) {
        // Uses the same lock as createReader.
        synchronized (this.request) {
            return this.request.getEntitySet(uri, this.context);
        }
    }

    @Override
    public boolean canPushOrderBy(SelectQuery query, SortColumn[] sortColumns) {
        // Ordering is not pushed when the IN path will run, because that path never sends the
        // built URI or its $orderby.
        Object[] ids = getInClauseValues(query);
        if (ids.length > 0) {
            return false;
        }
        return super.canPushOrderBy(query, sortColumns);
    }
}
