package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Builds a scrollable, disconnected result set from column descriptions and rows of Java values.
 */
public final class ResultSetBuilder
{
    private ResultSetBuilder() {}

    public static ResultSet build(String[] names, int[] types, String[] typeNames, List<Object[]> rows) throws SQLException
    {
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(names.length);
        for (int c = 1; c <= names.length; c++) {
            md.setColumnName(c, names[c - 1]);
            md.setColumnLabel(c, names[c - 1]);
            md.setColumnType(c, types[c - 1]);
            md.setColumnTypeName(c, typeNames == null ? null : typeNames[c - 1]);
            md.setNullable(c, ResultSetMetaData.columnNullableUnknown);
        }
        rs.setMetaData(md);
        for (Object[] row : rows) {
            // Each row goes after the last one; the insert row is placed at the cursor.
            rs.last();
            rs.moveToInsertRow();
            for (int c = 1; c <= names.length; c++) {
                Object value = c <= row.length ? row[c - 1] : null;
                if (value == null) rs.updateNull(c); else rs.updateObject(c, value);
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        rs.beforeFirst();
        return rs;
    }
}
