package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser.ParseMarker;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ColumnMap;

/**super class for any database container that handles columns.
 */
public abstract class AbstractColumnSet extends AbstractMetaObject
{

    static String footprint = "$Revision$";

    public static final int STATE_ONE        = 1;
    public static final int STATE_TWO    = 2;
    public static final int STATE_THREE    = 3;


    /**
     * Result descriptor for this container.
     */
    private Names.NameSpace resultDescriptor;

    /** container headers. */
    private final ColumnMap columns = new ColumnMap();

    /**
     *     set the result descriptor for this container.
     * @param nameSpace    result descriptor.
     */
    public void setResultDescriptor(Names.NameSpace nameSpace)
    {
        this.resultDescriptor = nameSpace;
    }

    /**
     *     get result descriptor for this container.
     * @return result descriptor for this container.
     */
    public Names.NameSpace getResultDescriptor()
    {
        return resultDescriptor;
    }

    /** * Return Number of columns in this container. */
    public int getColumnCount()
    {
        return columns.size();
    }

    /** get column container at position {@code index}. 
     * indices are zero-based so 0 <= index < getColumnCount().
     */
    public NamedRequest getColumnAt(int index)
    {
        return (NamedRequest) columns.get(index);
    }

    /** get column container by name. */
    public NamedRequest getColumnByName(String name)
    {
        return (NamedRequest) columns.get(name);
    }

    /** add a column for this. */
    public void addColumn(NamedRequest c)
    {
        // Columns are keyed by their own name, and that key is what getColumnByName and findColumn
        // look up.
        columns.put(c.getName(), c);
    }

    /**
     *     get column index of 'colName' in the list of columns.
     * @param colName column name to be find.
     * @return column index in the column list.
     * @throws SqlException when column name not found in the list of columns.
     */
    @Override
    public int getColumnIndex(String colName) throws SqlException
    {
        // A missing name is an error here rather than -1: error 421 is thrown with the name as its
        // argument.
        int index = columns.indexOf(colName);
        if (index == -1)
        {
            throw PhoenixErrorFactory.createErrorWithArg(421, colName);
        }
        return index;
    }

    /** 
    * find Column container by name. 
    * @param name the name to find - must not be null. 
    * @param exactMatch if true and the lookup by name fails, the columns are searched again ignoring case;
    *        null is returned if that search finds nothing.
    * @return the Column container or null. 
    */
    public NamedRequest findColumn(String name, boolean exactMatch)
    {
        int index = columns.indexOf(name);
        // Despite its name, exactMatch true is what enables the case-insensitive fallback. It runs
        // only after the exact lookup fails and returns the first column, in position order, whose
        // name matches ignoring case. For example, with "Id" stored, "ID" finds it.
        if (index == -1 && exactMatch)
        {
            for (int i = 0; i < columns.size(); i++)
            {
                NamedRequest tmpCol = (NamedRequest) columns.get(i);
                // name must not be null, because equalsIgnoreCase is called on it.
                if (name.equalsIgnoreCase(tmpCol.getName()) )
                {
                    return tmpCol;
                }
            }
            return null;
        }
        return (NamedRequest) columns.get(index);
    }


    public void parseDefinition(AbstractPhoenixSession session, ParseMarker marker) throws SqlException
    {
        // Subclasses that are defined from SQL text must override this; the base implementation
        // always throws error 9073.
        throw PhoenixErrorFactory.createSqlError(9073);
    }

}
