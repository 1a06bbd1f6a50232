package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceRestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ListNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.EntitySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.RowError;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter.ODataFilterPushdownChecker;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter.ODataFilterWriter;

import org.apache.http.client.methods.HttpRequestBase;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The SQL engine's session of an OData connection: the engine's reads, pushed-down filters,
 * skip/limit and changes are served by the part's OData session (ConnectionContext), whose HTTP
 * requests carry the headers of the connection's authentication method.
 */
public class ODataSqlSession extends ServiceRestSession {
    private static final Logger LOGGER = Logger.getLogger(ODataSqlSession.class.getPackage().getName());

    private final ODataDriverApi api;
    private ConnectionContext context;
    private ODataMetaData model;

    ODataSqlSession(ODataDriverApi api, ResultContext resultContext, ConnectionOptions options, ConnectionOptions configOptions,
                    MetaDatabase database) {
        super(api, resultContext, options, configOptions, database);
        this.api = api;
    }

    /** The part's OData session, over the connection and configuration options, made on first use. */
    public ConnectionContext getContext() {
        if (context == null) {
            Properties settings = new Properties();
            settings.putAll(getConfigOptions().getProperties());
            settings.putAll(getOptions().getProperties());
            context = (ConnectionContext) api.odataFactory.createSession(new Environment(LOGGER), api.configTemplate.createSettings(settings),
                new PropertySet(settings), new MetaInfo(api.getDriver()));
            context.setSqlSession(this);
        }
        return context;
    }

    /** The OData metadata of the connection's services, read once. */
    public ODataMetaData getModel() {
        if (model == null) {
            ODataMetaData metaData = (ODataMetaData) api.odataFactory.createNativeMetaData(new MetaInfo(api.getDriver()),
                new PropertySet(getOptions().getProperties()));
            metaData.initialize(getContext());
            model = metaData;
        }
        return model;
    }

    /** The OData object the engine's object stands for. */
    ODataMetaObject getObject(MetaObject object) {
        for (int p = 0; p < getModel().getPackageCount(); p++) {
            if (getModel().getPackage(p).getName().equals(object.getOwner().getName())) {
                return (ODataMetaObject) getModel().getPackage(p).getMetaObject(object.getName());
            }
        }
        return null;
    }

    /** Sets the headers of the connection's authentication method on a request. */
    public void authorize(HttpRequestBase request) {
        getAuthenticationModel().setHttpHeaders(this, request, RequestType.SELECT);
    }

    /** The OData property of the engine's column. */
    public PxoProperty getProperty(ColumnMetadata2 column) {
        return (PxoProperty) getObject(column.getTableMeta().getMetaObject()).getField(column.getColumn().getName());
    }

    /** The value a pushed-down comparison compares its column with, as a JDBC value. */
    public Object evaluate(FilterNode node) {
        return ODataRowCursor.toJava(node.evaluate(this, node.getColumnMeta().getTypeInfo()));
    }

    /** The values of a pushed-down IN list, as JDBC values. */
    public Object[] evaluateValues(ListNode node) {
        Object[] values = node.fetchValues(this, (SqlTypes) node.getColumnMeta().getTypeInfo());
        for (int i = 0; i < values.length; i++) {
            values[i] = ODataRowCursor.toJava(values[i]);
        }
        return values;
    }

    @Override
    public void close() {
        super.close();
        if (context != null) {
            context.close();
        }
    }

    /** The rows of the select; its filter goes to the service where canPushFullWhereFilter takes it. */
    @Override
    public RowCursor executeReader(NestedSelect select, long maxRows, boolean computeTotal) {
        if (select.getFilter() != null) {
            canPushFullWhereFilter(select, select.getFilter());
        }
        return new ODataRowCursor(this, select);
    }

    @Override
    public String getNativeCommandText(NestedSelect select) {
        return ODataRowCursor.plan(select).toString();
    }

    /** OData 4 filters the checker accepts are written to the entity set request's $filter. */
    @Override
    public boolean canPushFullWhereFilter(NestedSelect select, QueryNode node) {
        if (getObject(select.getTableMetadata().getMetaObject()).isOData2() || !new ODataFilterPushdownChecker(getContext()).isSupported(node)) {
            return false;
        }
        ODataRowCursor.plan(select).filter = new ODataFilterWriter(getContext()).buildFilter(node);
        return true;
    }

    @Override
    public void pushSkipAndLimit(NestedSelect select, int skip, int limit) {
        ODataRowCursor.Plan plan = ODataRowCursor.plan(select);
        plan.skip = skip;
        plan.top = limit;
    }

    /** The rows go to the service as the part's change of its entity set; keys it assigns come back. */
    @Override
    public int changeRows(RowBatch batch) {
        ODataMetaObject table = getObject(batch.table.getMetaObject());
        MetaObjectBase[] columns = new MetaObjectBase[batch.columns.length];
        for (int c = 0; c < columns.length; c++) {
            columns[c] = (MetaObjectBase) table.getField(batch.columns[c].getColumn().getName());
        }
        Object[][] rows = new Object[batch.rows.length][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                rows[r][c] = ODataRowCursor.toJava(batch.rows[r][c]);
            }
        }
        EntitySet change = new EntitySet(table, batch.kind, columns, rows);
        int count = getContext().changeRows(change);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < columns.length; c++) {
                batch.rows[r][c] = ODataRowCursor.toEngine(change.rows[r][c], batch.columns[c]);
            }
        }
        for (RowError error : change.getRowErrors()) {
            addRowError(batch, batch.getBatchIndex(), error.getRow(), error.getMessage(), error.getSqlState(), error.getErrorCode());
        }
        return count;
    }
}
