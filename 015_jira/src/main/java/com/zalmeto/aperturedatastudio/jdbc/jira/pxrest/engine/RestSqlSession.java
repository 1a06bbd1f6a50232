package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.AndFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.LikeFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ValueNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.TableReference;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.PxRestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AndNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * The SQL engine's session of a REST connection: the engine's reads, writes and row counts are
 * served by the part's REST session (PxRestSession), made by the driver's factory over the
 * connection's options. A read takes the comparisons of the WHERE that stand in an AND as the
 * part's condition (a key value picks the key path, as /issue/{id}); the engine applies the
 * whole WHERE to the rows.
 */
public class RestSqlSession extends RestSession {
    private final RestDriverApi api;
    private PxRestSession context;
    private MetaDatabase model;

    RestSqlSession(RestDriverApi api, ResultContext resultContext, ConnectionOptions options, ConnectionOptions configOptions,
                   com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase database) {
        super(api, resultContext, options, configOptions, database);
        this.api = api;
        // the configuration is located when the connection opens, on a kept map as on a new one
        call(() -> getContext().getRESTConfigUrl());
    }

    /** The part's REST session, over the configuration and connection options, made on first use. */
    public PxRestSession getContext() {
        if (context == null) {
            Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            getConfigOptions().getProperties().forEach((k, v) -> settings.put(k.toString(), v.toString()));
            getOptions().getProperties().forEach((k, v) -> settings.put(k.toString(), v.toString()));
            context = call(() -> {
                PropertySet props = api.configTemplate.getTemplate().createOptions(null, settings);
                return (PxRestSession) api.restFactory.createSession(new ConnectionInfo(), props, props, new DatabaseInfo());
            });
        }
        return context;
    }

    /** The REST metadata of the connection, loaded once from the configuration the session locates. */
    public MetaDatabase getModel() {
        if (model == null) {
            model = call(() -> {
                MetaDatabase metaData = (MetaDatabase) api.restFactory.createNativeMetaData(new DatabaseInfo(), getContext().getConfigOptions());
                metaData.initializeNativeMetaData(getContext());
                return metaData;
            });
        }
        return model;
    }

    /** What work returns; an error of the part's session as the engine's error, with its code and message. */
    static <T> T call(Callable<T> work) {
        try {
            return work.call();
        } catch (ApiException e) {
            throw new SqlException(e, e.getMessage(), "HY000", e.getErrorCode());
        } catch (java.sql.SQLException e) {
            throw new SqlException(e, e.getMessage(), e.getSQLState(), e.getErrorCode());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException(e, e.getMessage(), "HY000", 0);
        }
    }

    /** The REST table the engine's object stands for. */
    QueryMetadata getTable(MetaObject object) {
        return getModel().getPackage(object.getOwner().getName()).getTable(object.getName());
    }

    /** The statement of the part's session that reads the select's columns under the pushed condition. */
    QueryStatement statement(NestedSelect select) {
        QueryMetadata table = getTable(select.getTableMetadata().getMetaObject());
        Map<String, Column> columns = RestNativeMetaData.columns(table, new LinkedHashMap<>());
        ColumnMetadata[] selected = new ColumnMetadata[select.getColumnCount()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = columns.get(select.getColumn(i).getColumn().getName());
        }
        return new QueryStatement(getContext(), new TableReference(table), selected, condition(select.getFilter(), columns), null, null);
    }

    /** The comparisons of the filter that stand in an AND, as the part's condition; null when there are none. */
    private QueryContext condition(QueryNode node, Map<String, Column> columns) {
        if (node instanceof AndNode) {
            List<QueryContext> terms = new ArrayList<>();
            for (int i = 0; i < ((AndNode) node).getChildCount(); i++) {
                QueryContext term = condition(((AndNode) node).getChild(i), columns);
                if (term != null) {
                    terms.add(term);
                }
            }
            return terms.isEmpty() ? null : terms.size() == 1 ? terms.get(0) : new AndFilter(terms);
        }
        Column column = node instanceof FilterNode ? columns.get(node.getColumnMeta().getColumn().getName()) : null;
        if (column == null || node.getNodeType() < QueryContext.EQ || node.getNodeType() > QueryContext.LIKE) {
            return null;
        }
        ValueNode value = new ValueNode(RestRowCursor.toJava(((FilterNode) node).evaluate(this, node.getColumnMeta().getTypeInfo())));
        return node.getNodeType() == QueryContext.LIKE ? new LikeFilter(column, value) : new ColumnFilter(node.getNodeType(), column, value);
    }

    @Override
    public RowCursor executeReader(NestedSelect select, long maxRows, boolean computeTotal) {
        return new RestRowCursor(select, this, call(() -> getContext().executeReader(statement(select), 0, false)));
    }

    @Override
    public String getNativeCommandText(NestedSelect select) {
        return getContext().getNativeCommandText(statement(select));
    }

    @Override
    public void pushSkipAndLimit(NestedSelect select, int skip, int limit) {
    }

    @Override
    public long getTableRowCount(SqlStatement statement, TableMeta table) {
        return getContext().getTableRowCount(getContext().getOwnerSession(), new MetadataEntity(getTable(table.getMetaObject())));
    }

    /** The rows go to the part's session as its change of the table; values the service returns come back. */
    @Override
    public int changeRows(RowBatch batch) {
        QueryMetadata table = getTable(batch.table.getMetaObject());
        Map<String, Column> columns = RestNativeMetaData.columns(table, new LinkedHashMap<>());
        ColumnMetadata[] changed = new ColumnMetadata[batch.columns.length];
        for (int c = 0; c < changed.length; c++) {
            changed[c] = columns.get(batch.columns[c].getColumn().getName());
        }
        Object[][] rows = new Object[batch.rows.length][changed.length];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < changed.length; c++) {
                rows[r][c] = RestRowCursor.toJava(batch.rows[r][c]);
            }
        }
        ChangeSet change = new ChangeSet(new MetadataEntity(table), batch.kind, changed, rows);
        int count = call(() -> getContext().changeRows(change));
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < changed.length; c++) {
                batch.rows[r][c] = RestRowCursor.toEngine(change.values[r][c], batch.columns[c]);
            }
        }
        return count;
    }
}
