package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchemaEntry;

import java.util.ArrayList;
import java.util.Collections;

public class TableCatalog
{
    static String footprint = "$Revision$";

    ArrayList<SchemaTable> tables;
    SchemaProvider provider;
    /**
     * Static, so one value is shared by all catalogs. getDefaultSchemaName turns null into "".
     */
    public static String defaultSchemaName = null;

    public TableCatalog(SchemaProvider provider)
    {
        this.provider = provider;
    }

    /**
     *
     * @param provider provider of the tables
     * @param unfilteredTables tables provided directly
     */
    public TableCatalog(SchemaProvider provider, ArrayList<SchemaTable> unfilteredTables)
    {
        this.provider = provider;

        // The given list is stored by reference. If it is non-null, getTables returns it without
        // loading.
        tables = unfilteredTables;
    }

    public ArrayList<SchemaTable> getTableList()
    {
        return tables;
    }

    public boolean isEmpty()
    {
        return null == tables || tables.isEmpty();
    }

    /**
     * Load the tables named by the provider's table objects. Tables that fail to load are skipped.
     */
    public void loadTables() throws PhoenixException
    {

        // If getTableObjects throws, the existing list is kept. Once past this point the list is
        // replaced, and a null or empty result leaves it empty. An empty list still counts as
        // loaded, so getTables will not ask again.
        ArrayList<MetaSchemaEntry> tableMetaList = provider.getTableObjects();


        tables = new ArrayList<SchemaTable>();
        if ((null != tableMetaList) && (!tableMetaList.isEmpty()))
        {
            MetaSchemaEntry nextSchema;
            SchemaTable nextTable;

            final boolean useUpperCaseNames = provider.useUpperCaseIdentifiers();
            for (int nth = 0; nth < tableMetaList.size(); nth++)
            {
                try
                {
                    nextSchema = tableMetaList.get(nth);
                    nextTable = new SchemaTable(nextSchema.getName(), provider, useUpperCaseNames);
                    nextTable.load();

                    tables.add(nextTable);
                }
                catch(Exception e)
                {
                    // table could not be loaded, skipped
                }
            }
        }
    }


    public ArrayList<SchemaTable> getTables() throws PhoenixException
    {
        if (null == tables) loadTables();
        return tables;
    }


    /**
     * tables must already be loaded. This and sortAll throw NullPointerException while it is null.
     */
    public int countColumns()
    {
        int count = 0;
        for (SchemaTable table : tables)
            count += table.getKeys().size();
        return count;
    }

    public void sortAll()
    {
        Collections.sort(tables);
        for (SchemaTable table : tables)
            Collections.sort(table.getKeys());
    }

    /**
     * Get the keys of the given table.
     *
     * @param table non-null
     * @return key objects of the table
     */
    public ArrayList<SchemaKey> getTableColumns(SchemaTable table) throws PhoenixException
    {
        return table.getKeys();
    }

    /**
     * Get the columns that make up the index.
     *
     * @param index index to inquire
     * @return column objects of the index
     */
    public ArrayList<SchemaColumn> getIndexColumns(SchemaKey index) throws PhoenixException
    {
        return index.getColumns();
    }

    /**
     * Find a table with the given native name, loading the tables first if needed.
     *
     * @param tableName name of table to find, non-null (not enforced)
     * @return table found in set of collected tables
     */
    public SchemaTable findTable(String tableName) throws PhoenixException
    {
        // This loads the tables on first use. A null tableName throws NullPointerException, and
        // the first table with an equal native name wins.
        getTables();
        for (SchemaTable table : tables)
        {
            if (tableName.equals(table.getNativeName())) return table;
        }
        return null;
    }

    public void setTablesVisible(boolean isVisible)
    {
        if (null != tables)
        {
            for (SchemaTable table : tables)
            {
                table.setTableVisible(isVisible);
            }
        }
    }

    public void setTablesInternal(boolean isInternal)
    {
        if (null != tables)
        {
            for (SchemaTable table : tables)
            {
                table.setTableInternal(isInternal);
            }
        }
    }

    public static String getDefaultSchemaName() {
            if (defaultSchemaName != null) return defaultSchemaName;
            return "";
            }
    
}
