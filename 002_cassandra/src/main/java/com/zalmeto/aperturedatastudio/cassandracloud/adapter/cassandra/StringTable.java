/*
 * Builds an in-memory table of string rows for display: addRow checks each row's length and tracks
 * the longest non-null value per column, computeWidths then gives columns with no recorded width
 * the width of "NULL", and next steps through the rows in insertion order. Every column reports
 * VARCHAR with scale and precision 0.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.error.ErrorFactory;

import java.sql.Types;
import java.util.ArrayList;

public class StringTable 
implements TableReader
{
    /**
     * Row arrays are stored as given, so a caller that changes an array after addRow changes the
     * table.
     */
    private final ArrayList<String[]> rows = new ArrayList<String[]>();
    private final String[] headers;
    private final int columnCount;
    /**
     * Longest non-null value length seen per column; stays 0 until addRow sees a non-empty value.
     */
    private final int[] columnWidths;
    /**
     * Index of the next row for next; it starts at 0 by default, so reading begins at the first
     * row.
     */
    int rowIndex;
    String[] currentRow;
    TypeRegistry typeLookup;
    
    StringTable(String[] columnNames, TypeRegistry types)
    {
        this.headers = columnNames;
        this.columnCount = columnNames.length;
        this.columnWidths = new int[columnCount]; // init to 0
        this.typeLookup = types;
    }
    
    /**
     * A row whose length differs from the header count fails with error code 5564 before any width
     * changes, so a rejected row leaves the table as it was.
     */
    final void addRow(String[] row)
    throws DriverException
    {
        // check row length
        if (row.length != columnCount)
            throw ErrorFactory.fromCode(5564);
        // update column lengths
        for (int i = 0; i < columnCount; i++)
        {
            String value = row[i];
            // Null values do not count toward width; a column holding only nulls or empty strings
            // keeps width 0.
            if (value != null)
            {
                int len = value.length();
                if (len >= columnWidths[i])
                    columnWidths[i] = len;
            }
        }
        // add the row
        rows.add(row);
    }

    /**
     * Call after the last addRow: a width of 0 becomes 4, the length of "NULL", so a column of
     * nulls still has room to display; widths above 0 are untouched.
     */
    final void computeWidths()
    throws DriverException
    {
        // give empty columns the width of "NULL"
        for (int i = 0; i < columnCount; i++)
            if (columnWidths[i] == 0)
            columnWidths[i] = "NULL".length();
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#close()
     */
    @Override
    public void close() throws DriverException
    {
        // Moving rowIndex to the end makes every later next return false.
        rowIndex = rows.size();
        currentRow = null;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getObject(int)
     */
    @Override
    public Object getObject(int columnIndex) throws DriverException
    {
        // currentRow is null before the first next and after close, so this needs a successful
        // next first.
        return currentRow[columnIndex];
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getColumnCount()
     */
    @Override
    public int getColumnCount()
    {
        return columnCount;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getColumnName(int)
     */
    @Override
    public String getColumnName(int columnIndex)
    {
        return headers[columnIndex];
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getScale(int)
     */
    @Override
    public int getScale(int columnIndex)
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getPrecision(int)
     */
    @Override
    public int getPrecision(int columnIndex)
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getDisplayWidth(int)
     */
    @Override
    public int getDisplayWidth(int columnIndex)
    {
        return columnWidths[columnIndex];
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getColumnType(int)
     */
    @Override
    public int getColumnType(int columnIndex)
    {
        return Types.VARCHAR;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getColumnTypeDescriptor(int)
     */
    @Override
    public int getColumnTypeDescriptor(int columnIndex)
    {
        // Looks up the VARCHAR entry in the type registry on each call and returns its JDBC type.
        return typeLookup.getType("VARCHAR").getJdbcType();
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#next()
     */
    @Override
    public boolean next() throws DriverException
    {
        // Returns each row once in insertion order; with no rows the first call returns false.
        if (rowIndex >= rows.size())
            return false;
        currentRow = rows.get(rowIndex);
        rowIndex++;
        return true;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader#getRowCount()
     */
    @Override
    public int getRowCount()
    {
        return rows.size();
    }
    


}
