package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoadFactory;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DatabaseMetaData through RedshiftDatabaseMetaData, and the bulk-load factory.
 */
class RedshiftMetaDataTest
{
    private static List<String> column(ResultSet rs, String name) throws SQLException
    {
        List<String> values = new ArrayList<>();
        while (rs.next()) values.add(rs.getString(name));
        return values;
    }

    @Test
    void catalogQueriesDescribeATable() throws SQLException
    {
        try (Connection c = RedshiftDriverTest.connect(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS p008_parent, p008_child");
            s.execute("CREATE TABLE p008_parent (id int PRIMARY KEY, label varchar(30) NOT NULL)");
            s.execute("CREATE TABLE p008_child (id serial, parent int REFERENCES p008_parent (id))");
            try {
                DatabaseMetaData md = c.getMetaData();
                assertEquals(List.of("TABLE"), column(md.getTables(null, "public", "p008_parent", new String[] { "TABLE" }), "TABLE_TYPE"));
                assertEquals(List.of(), column(md.getTables(null, "public", "p008_parent", new String[] { "VIEW" }), "TABLE_TYPE"));

                ResultSet columns = md.getColumns(null, "public", "p008_parent", "%");
                assertTrue(columns.next());
                assertEquals("id", columns.getString("COLUMN_NAME"));
                assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
                assertTrue(columns.next());
                assertEquals(Types.VARCHAR, columns.getInt("DATA_TYPE"));
                assertEquals(30, columns.getInt("COLUMN_SIZE"));
                assertEquals(DatabaseMetaData.columnNoNulls, columns.getInt("NULLABLE"));
                assertNull(columns.getString("TABLE_CAT"));
                assertEquals(List.of("YES", "NO"), column(md.getColumns(null, "public", "p008_child", null), "IS_AUTOINCREMENT"));

                assertEquals(List.of("id"), column(md.getPrimaryKeys(null, "public", "p008_parent"), "COLUMN_NAME"));
                assertEquals(List.of("parent"), column(md.getImportedKeys(null, "public", "p008_child"), "FKCOLUMN_NAME"));
                assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("public"));
                // without catalog support every catalog row is dropped
                assertEquals(List.of(), column(md.getCatalogs(), "TABLE_CAT"));
                assertEquals(List.of("SYSTEM TABLE", "TABLE", "VIEW"), column(md.getTableTypes(), "TABLE_TYPE"));
                assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("XML"));
                assertEquals("", md.getCatalogTerm());
                assertFalse(md.supportsCatalogsInDataManipulation());
                assertTrue(md.supportsResultSetType(java.sql.ResultSet.TYPE_FORWARD_ONLY));
            } finally {
                s.execute("DROP TABLE p008_child, p008_parent");
            }
        }
    }

    @Test
    void bulkLoadObjectOnlyForOpenDriverConnections() throws SQLException
    {
        Connection c = RedshiftDriverTest.connect();
        DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
        assertNotNull(load);
        c.close();
        SQLException e = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(c));
        assertEquals("HY000", e.getSQLState());
        assertTrue(e.getMessage().contains("closed"), e.getMessage());
    }
}
