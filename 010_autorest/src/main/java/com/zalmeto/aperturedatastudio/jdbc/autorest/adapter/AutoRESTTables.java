package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.CollectionKind;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NormalizeMode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.Endpoint;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.SessionRegistry;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ComplexColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ReaderOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestTable;
import org.hsqldb.Trigger;
import org.hsqldb.types.TimestampData;
import org.hsqldb.types.Type;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the REST tables of a loaded database to the SQL engine: each becomes a view of the same
 * (upper-case) name in a schema of its schema's name, over a table function that reads its rows
 * through the session's reader on each query; a field marked NORMALIZE is a child view of its own,
 * TABLE_FIELD. The view's INSTEAD OF triggers (this class) send its inserts, updates and deletes to
 * the table's #insert, #update and #delete endpoints. The session is the one the connection binds
 * to the thread for the statement being run.
 */
public final class AutoRESTTables implements Trigger
{
    private static final ErrorOperation[] WRITES = { ErrorOperation.INSERT, ErrorOperation.UPDATE, ErrorOperation.DELETE };

    public static void serve(Connection engine, RestDatabase database) throws SQLException
    {
        for (MetaItem pkg : database.getPackages())
        {
            String schema = quote(pkg.getName());
            try (Statement st = engine.createStatement())
            {
                st.execute("CREATE SCHEMA " + schema);
                for (MetaObjectBase o : pkg.getObjects())
                {
                    RestTable table = (RestTable) o;
                    // the name the table's function takes and its triggers carry
                    String qualified = pkg.getName() + "." + table.getName();
                    String name = schema + "." + quote(table.getName());
                    serve(st, table, null, name, qualified);
                    for (MetaElement e : table.getColumns())
                    {
                        if (isChildTable(e))
                        {
                            serve(st, table, (ComplexColumn) e, schema + "." + quote(table.getName() + "_" + e.getName()), qualified + "/" + e.getName());
                        }
                    }
                    Endpoint[] writes = { table.getInsertPath(), table.getUpdatePath(), table.getDeletePath() };
                    for (int i = 0; i < writes.length; i++)
                    {
                        if (writes[i] != null)
                        {
                            String operation = WRITES[i].name();
                            st.execute("CREATE TRIGGER " + schema + "." + quote(qualified + "$" + operation) + " INSTEAD OF " + operation + " ON " + name + " FOR EACH ROW CALL \"" + AutoRESTTables.class.getName() + "\"");
                        }
                    }
                }
            }
        }
    }

    /**
     * The view of the table, or of its child table of a normalized field, over its function.
     */
    private static void serve(Statement st, RestTable table, ComplexColumn field, String name, String qualified) throws SQLException
    {
        StringBuilder ddl = new StringBuilder();
        for (MetaElement c : columns(table, field))
        {
            String column = field == null ? c.getName() : c.getParent() == table ? table.getName() + "_" + c.getName() : c.getName().isEmpty() ? field.getName() : c.getName();
            ddl.append(ddl.length() == 0 ? "" : ", ").append(quote(column)).append(' ').append(sqlType(c));
        }
        String rows = name.substring(0, name.length() - 1) + "$ROWS\"";
        st.execute("CREATE FUNCTION " + rows + "(t VARCHAR(1024)) RETURNS TABLE(" + ddl + ") LANGUAGE JAVA READS SQL DATA EXTERNAL NAME 'CLASSPATH:" + AutoRESTTables.class.getName() + ".read'");
        st.execute("CREATE VIEW " + name + " AS SELECT * FROM TABLE(" + rows + "('" + qualified.replace("'", "''") + "'))");
    }

    /**
     * A list or structure field marked NORMALIZE is a child table of its own.
     */
    private static boolean isChildTable(MetaElement e)
    {
        return e instanceof ComplexColumn && ((ComplexColumn) e).getNormalization() == NormalizeMode.NORMALIZE && ((ComplexColumn) e).kind != CollectionKind.MAP;
    }

    /**
     * The table's columns but its child tables' fields; or the columns of its child table of the
     * field: the table's key columns, then the fields of the field (or of its list's item).
     */
    private static List<MetaElement> columns(RestTable table, ComplexColumn field)
    {
        List<MetaElement> columns = new ArrayList<>();
        for (MetaElement c : table.getColumns())
        {
            if (field == null ? !isChildTable(c) : c.isColumn() && c.getKeyPosition() >= 0)
            {
                columns.add(c);
            }
        }
        if (field != null)
        {
            MetaElement item = field.kind == CollectionKind.LIST ? field.getChild(0) : field;
            columns.addAll(item.isColumn() ? List.of(item) : ((MetaContainer) item).getFields());
        }
        return columns;
    }

    /**
     * The rows of the table named "schema.table", or of its child table "schema.table/field", as
     * read now from its service.
     */
    public static ResultSet read(Connection engine, String name) throws SQLException
    {
        AutoRESTSession session = (AutoRESTSession) SessionRegistry.current().getSession();
        String[] parts = name.split("/", 2);
        RestTable table = ((RestDatabase) session.getMetaMap().getDatabase()).findTable(parts[0]);
        ComplexColumn field = parts.length == 1 ? null : (ComplexColumn) table.findField(parts[1]);
        List<MetaElement> columns = columns(table, field);
        List<Object[]> rows = new ArrayList<>();
        for (JsonNode item : ((RestResultReader) session.createReader(new QueryContext(parts[0], null), new ReaderOptions(table.getPageSize()))).readItems())
        {
            if (field == null)
            {
                rows.add(RestResultReader.row(columns, item));
                continue;
            }
            JsonNode value = item.path(field.getName());
            for (JsonNode e : field.kind == CollectionKind.LIST ? value : value.isObject() ? List.of(value) : List.<JsonNode>of())
            {
                Object[] row = RestResultReader.row(columns, e);
                for (int i = 0; i < row.length && columns.get(i).getParent() == table; i++)
                {
                    row[i] = RestResultReader.row(columns.subList(i, i + 1), item)[0];
                }
                rows.add(row);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM UNNEST(");
        for (int i = 0; i < columns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append("CAST(? AS ").append(sqlType(columns.get(i))).append(" ARRAY)");
        }
        PreparedStatement ps = engine.prepareStatement(sql.append(')').toString());
        for (int i = 0; i < columns.size(); i++)
        {
            Object[] values = new Object[rows.size()];
            for (int r = 0; r < values.length; r++)
            {
                values[r] = rows.get(r)[i];
            }
            // the values go as they are (the CAST converts no item), dates in an array of dates
            ps.setArray(i + 1, engine.createArrayOf(sqlType(columns.get(i)).equals("DATE") ? "DATE" : "OTHER", values));
        }
        return ps.executeQuery();
    }

    /**
     * One row inserted (no old row), updated or deleted (no new row) in the view of the table the
     * trigger is named after.
     */
    @Override
    public void fire(int type, String trigger, String view, Object[] oldRow, Object[] newRow)
    {
        AutoRESTSession session = (AutoRESTSession) SessionRegistry.current().getSession();
        for (Object[] row : new Object[][] { oldRow, newRow })
        {
            for (int i = 0; row != null && i < row.length; i++)
            {
                // a date goes to the service as its text
                row[i] = row[i] instanceof TimestampData ? Type.SQL_DATE.convertToString(row[i]) : row[i];
            }
        }
        new RestResultReader(new QueryContext(trigger.substring(0, trigger.lastIndexOf('$')), null), session, null).writeRow(oldRow, newRow);
    }

    private static String quote(String identifier)
    {
        return '"' + identifier.toUpperCase().replace("\"", "\"\"") + '"';
    }

    /**
     * Numbers, booleans and dates keep their type, text of a known length is VARCHAR of that length;
     * everything else, lists, maps and structures (as JSON) included, is LONGVARCHAR.
     */
    private static String sqlType(MetaElement column)
    {
        if (!column.isColumn())
        {
            return "LONGVARCHAR";
        }
        MetaColumn c = (MetaColumn) column;
        switch (c.getColumnType().getSqlType())
        {
        case Types.BOOLEAN:
        case Types.BIT:
            return "BOOLEAN";
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.DECIMAL:
            int precision = c.getPrecision() > 0 ? c.getPrecision() : 38;
            return "DECIMAL(" + Math.max(precision, c.getScale() + 1) + "," + c.getScale() + ")";
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.DATE:
            return "DATE";
        case Types.VARCHAR:
            return c.getLength() == null || c.getLength() <= 0 ? "LONGVARCHAR" : "VARCHAR(" + c.getLength() + ")";
        default:
            return "LONGVARCHAR";
        }
    }
}
