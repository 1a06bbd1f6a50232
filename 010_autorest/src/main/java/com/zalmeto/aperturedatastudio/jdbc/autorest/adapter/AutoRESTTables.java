package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ReaderOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

/**
 * Serves the REST tables of a loaded database to the SQL engine: each becomes an engine table of
 * the same (upper-case) name in a schema of its schema's name, filled with the rows its session's
 * reader fetches.
 */
public final class AutoRESTTables
{
    private AutoRESTTables()
    {
    }

    public static void serve(Connection engine, AutoRESTSession session, RestDatabase database) throws SQLException
    {
        for (MetaItem pkg : database.getPackages())
        {
            String schema = quote(pkg.getName());
            try (Statement st = engine.createStatement())
            {
                st.execute("CREATE SCHEMA " + schema);
            }
            for (MetaObjectBase o : pkg.getObjects())
            {
                RestTable table = (RestTable) o;
                String name = schema + "." + quote(table.getName());
                RestResultReader reader = (RestResultReader) session.createReader(new QueryContext(pkg.getName() + "." + table.getName(), "SELECT * FROM " + name), new ReaderOptions(table.getPageSize()));
                List<MetaElement> columns = table.getColumns();
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(name).append(" (");
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < columns.size(); i++)
                {
                    ddl.append(i == 0 ? "" : ", ").append(quote(columns.get(i).getName())).append(' ').append(sqlType(columns.get(i)));
                    marks.append(i == 0 ? "?" : ", ?");
                }
                try (Statement st = engine.createStatement())
                {
                    st.execute(ddl.append(')').toString());
                }
                try (PreparedStatement ps = engine.prepareStatement("INSERT INTO " + name + " VALUES (" + marks + ")"))
                {
                    for (Object[] row : reader.readRows())
                    {
                        for (int i = 0; i < row.length; i++)
                        {
                            ps.setObject(i + 1, row[i]);
                        }
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    private static String quote(String identifier)
    {
        return '"' + identifier.toUpperCase().replace("\"", "\"\"") + '"';
    }

    /**
     * Numbers and booleans keep their type, text of a known length is VARCHAR of that length;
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
        case Types.VARCHAR:
            return c.getLength() == null || c.getLength() <= 0 ? "LONGVARCHAR" : "VARCHAR(" + c.getLength() + ")";
        default:
            return "LONGVARCHAR";
        }
    }
}
