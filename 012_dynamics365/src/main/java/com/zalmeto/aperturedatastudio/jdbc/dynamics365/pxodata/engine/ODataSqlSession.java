package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.Dynamics365Driver;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.RowError;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceRestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.NativeStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ListNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * The SQL engine's session of a Dynamics 365 connection. The engine's calls go to the part's
 * session (Dynamics365Session) under their names there: a select becomes a SelectQuery (its
 * condition the part's expressions, pushed down where the part's checker takes it), a row batch a
 * ChangeSet, and the part's readers the engine's row cursors.
 */
public class ODataSqlSession extends ServiceRestSession
{
    private Dynamics365Session session;

    ODataSqlSession(ODataDriverApi api, ResultContext resultContext, ConnectionOptions options, ConnectionOptions configOptions,
                    MetaDatabase database)
    {
        super(api, resultContext, options, configOptions, database);
    }

    /** The Dynamics 365 session of the connection's properties, opened with its metadata on first use. */
    public Dynamics365Session getSession()
    {
        if (session == null)
        {
            Properties settings = new Properties();
            settings.putAll(getOptions().getProperties());
            session = Dynamics365Driver.openSession(settings);
        }
        return session;
    }

    private ODataMetadataSet getTable(TableMeta table)
    {
        return (ODataMetadataSet) getSession().getCatalog().findTable(table.getMetaObject().getName());
    }

    private static Field[] fields(ODataMetadataSet table, ColumnMetadata2[] columns)
    {
        Field[] fields = new Field[columns.length];
        for (int c = 0; c < columns.length; c++)
            fields[c] = new Field(table.findProperty(columns[c].getColumn().getName()));
        return fields;
    }

    /** The part's query of the select, made once per select. */
    private SelectQuery query(NestedSelect select)
    {
        if (!(select.getUserData() instanceof SelectQuery))
        {
            ODataMetadataSet table = getTable(select.getTableMetadata());
            List<Field> columns = new ArrayList<>();
            for (int c = 0; c < select.getColumnCount(); c++)
                columns.add(new Field(table.findProperty(select.getColumn(c).getColumn().getName())));
            select.setUserData(new SelectQuery(new SqlTable(table.getName(), table), columns));
        }
        return (SelectQuery) select.getUserData();
    }

    /**
     * The value a comparison compares its column with, as a JDBC value. The engine hands a string
     * literal over as written: compared (not LIKE) with a date-time column, it is that type's value.
     */
    Object evaluate(FilterNode node)
    {
        SqlTypes type = (SqlTypes) node.getColumnMeta().getTypeInfo();
        Object value = node.evaluate(this, type);
        return toJava(value instanceof String && type.isDateTime() && node.getNodeType() != 27 ? type.convert(this, value, null) : value);
    }

    /** The values of an IN list, as JDBC values. */
    Object[] evaluateValues(ListNode node)
    {
        Object[] values = node.fetchValues(this, (SqlTypes) node.getColumnMeta().getTypeInfo());
        for (int i = 0; i < values.length; i++)
            values[i] = toJava(values[i]);
        return values;
    }

    /** An engine value as the part's value: a timestamp as its DateTimeValue. */
    private static Object toJava(Object value)
    {
        if (value instanceof TimestampValue)
        {
            TimestampValue timestamp = (TimestampValue) value;
            return DateTimeValueFactory.create(timestamp.getSeconds(), timestamp.getNanos(), timestamp.getZone());
        }
        return value;
    }

    /** A value of the part (a JDBC value or a DateTimeValue) as the engine's value of the type. */
    static Object toEngine(Object value, ColumnMetadata2 column)
    {
        if (value instanceof DateTimeValue)
        {
            DateTimeValue dateTime = (DateTimeValue) value;
            return new TimestampValue(dateTime.getEpochSeconds(), dateTime.getNanos(), dateTime.getOffsetSeconds());
        }
        return NativeStatement.convertValue(value, (SqlTypes) column.getTypeInfo());
    }

    @Override
    public RowCursor executeReader(NestedSelect select, long maxRows, boolean computeTotal)
    {
        if (select.getFilter() != null)
            canPushFullWhereFilter(select, select.getFilter());
        return new CellCursor(select, getSession().executeReader(query(select), maxRows, false));
    }

    @Override
    public String getNativeCommandText(NestedSelect select)
    {
        return getSession().getNativeCommandText(query(select));
    }

    /** The condition goes to the service where the part's checker takes it. */
    @Override
    public boolean canPushFullWhereFilter(NestedSelect select, QueryNode node)
    {
        SelectQuery query = query(select);
        QueryExpression filter = new FilterConverter(this, getTable(select.getTableMetadata())).convert(node);
        boolean pushed = filter != null && getSession().canPushFullWhereFilter(query, filter);
        query.setFilter(pushed ? filter : null);
        return pushed;
    }

    @Override
    public long getTableRowCount(SqlStatement statement, TableMeta table)
    {
        ODataMetadataSet set = getTable(table);
        return getSession().getTableRowCount(new SqlTable(set.getName(), set), set);
    }

    /** The rows go to the service as the part's change set; values it assigns (keys) and row errors come back. */
    @Override
    public int changeRows(RowBatch batch)
    {
        ODataMetadataSet table = getTable(batch.table);
        Object[][] rows = new Object[batch.rows.length][];
        for (int r = 0; r < rows.length; r++)
        {
            rows[r] = batch.rows[r].clone();
            for (int c = 0; c < rows[r].length; c++)
                rows[r][c] = toJava(rows[r][c]);
        }
        ChangeSet change = new ChangeSet(new SqlTable(table.getName(), table), batch.kind, fields(table, batch.columns),
            fields(table, batch.keyColumns), rows, batch);
        int count = getSession().changeRows(change);
        for (int r = 0; r < rows.length; r++)
        {
            for (int c = 0; c < rows[r].length; c++)
                batch.rows[r][c] = toEngine(rows[r][c], batch.columns[c]);
        }
        for (RowError error : change.getRowErrors())
            addRowError(batch, 0, batch.getBatchIndex() + error.getRow(), error.getMessage(), error.getSqlState(), error.getErrorCode());
        return count;
    }

    @Override
    public void close()
    {
        super.close();
        if (session != null)
        {
            session.close();
            session.disconnect();
        }
    }
}
