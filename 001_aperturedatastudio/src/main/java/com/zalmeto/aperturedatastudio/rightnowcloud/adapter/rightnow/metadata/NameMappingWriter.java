/*
 * Builds the name map that turns native table and column names into shorter SQL-style identifiers.
 * write first registers one ColumnMap per table that is not excluded, keyed by the table's native
 * name. Each ColumnMap works out every kept column's mapped name as it is built. Only then does
 * the base writer run, and it calls back into formatTableName and formatColumnName, which read
 * those maps. This order matters: a table that was never registered has no entry in the map.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MapWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowAdapterOptions;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapAccessLevel;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * This is used to create a name map for native column names to more user
 * friendly names.
 */
public class NameMappingWriter extends MapWriter
{
    private static String revision7 = "$Revision$";

    private HashMap<String, ColumnMap> classes = new HashMap<String, ColumnMap>(); // name to class definition map
    private HashSet<String> seenNames = new HashSet<String>();

    private int mode;
    private int filterMode;
    private int nameStyle;

    /**
     * The options object must be a RightNowAdapterOptions or the cast throws ClassCastException;
     * the three settings are read once here and stay fixed for this writer.
     */
    public NameMappingWriter(AbstractDialectSettings options, ErrorFactory errorFactory)
    {
        super(options, errorFactory);
        RightNowAdapterOptions options2 = (RightNowAdapterOptions) options;
        mode = options2.getCustomPrefix();
        filterMode = options2.getAuditColumns();
        nameStyle = options2.getNamedIdBehavior();
    }

    @Override
    public void write(NativeMetadata tables, OutputStream out) throws SchemaException
    {
        // register a class name for every table that is not excluded
        int size = tables.getTableCount();

        for (int i = 0; i < size; i++)
        {
            RightNowObjectMetadata table = (RightNowObjectMetadata) tables.getTable(i);
            if (isTableExcluded(table))
                continue;
            String name = null;
            // When the custom-prefix option is 0, custom tables take their SQL name; in every
            // other case the table takes its native name. Dots become underscores before
            // formatting, so "A.B" is registered as "A_B".
            if (mode == 0)
            {
                if (table.isCustom())
                    name = table.getSqlName();
                else
                    name = table.getName();
            } else
                name = table.getName();
            registerClass(table, formatIdentifier(name.replace('.', '_')));
        }
        // Runs only after every kept table has been registered, because the callbacks below look
        // up classes by native table name.
        super.write(tables, out);
    }

    /**
     * Only valid for tables registered in write; for any other table, classes.get returns null and
     * the field access throws NullPointerException.
     */
    @Override
    protected String formatTableName(MetaDataObject table)
    {
        // return the registered class name
        return classes.get(table.getName()).className;
    }

    @Override
    protected String formatColumnName(MetaDataAttribute column)
    {
        MetaDataObject parent = column.getOwner();
        return classes.get(parent.getName()).getColumn(column);
    }

    @Override
    protected boolean isTableExcluded(MetaDataObject table)
    {
        // A table with no primary key, joins, nested tables or relations is dropped without
        // looking at its columns.
        if (!table.hasPrimaryKey() && !table.hasJoins() && !table.hasNestedTables() && !table.hasRelations())
            return true;

        int count = table.getColumnCount();
        int j = 0;
        for (; j < count; j++)
        {
            MetaDataAttribute column = table.getColumn(j);
            if (!isColumnExcluded(column))
                break;
        }

        // The loop stops at the first kept column, so j reaches count only when every column is
        // excluded; a table with zero columns is excluded too, since 0 == 0.
        if (j == count)
            return true;

        String name = table.getName();

        // special handling for some internal tables
        if (name.equals("AnalyticsReport.Filters") || name.equals("AnalyticsReport.Columns"))
            return true;

        return super.isTableExcluded(table);
    }

    @Override
    protected boolean isColumnExcluded(MetaDataAttribute col)
    {
        RightNowFieldMetadata column = (RightNowFieldMetadata) col;
        boolean isCustom = ((RightNowObjectMetadata) column.getOwner()).isCustom();

        // first look for unsupported data types
        if (!RightNowTypes.isSupportedType(column.getDataType()))
            return true;

        // Filter modes 0, 2 and 3 hide system fields for all, custom and standard objects
        // respectively; any other value, such as 1, hides none here.
        switch (filterMode)
        {
            case 0:
                // hide all system fields
                if (column.isSystemField())
                    return true;
                break;
            case 2:
                // hide system fields of custom objects
                if (isCustom && column.isSystemField())
                    return true;
                break;
            case 3:
                // hide system fields of standard objects
                if (!isCustom && column.isSystemField())
                    return true;
                break;
        }

        // if the usage access flag is not allowed and not String.Data
        if (column.getUsageOnGet() == SoapAccessLevel.NOT_ALLOWED
                && (!column.getName().equals("Data") || column.getDataType() != 0))
            return true;

        return super.isColumnExcluded(column);
    }

    private final void registerClass(RightNowObjectMetadata table, String className)
    {
        String name = table.getName();
        ColumnMap map = new ColumnMap(table, className);
        classes.put(name, map);
    }

    /**
     * Holds one table's class name and its map from native column name to mapped name. usedNames
     * is per table, so the same column name can appear in different tables.
     */
    private class ColumnMap
    {
        private HashMap<String, String> columns = new HashMap<String, String>();
        private HashSet<String> usedNames = new HashSet<String>();

        private String className;

        ColumnMap(RightNowObjectMetadata clazz, String tableName)
        {
            RightNowMetadata parent = (RightNowMetadata) clazz.getAdapter();
            className = tableName;

            int count = clazz.getColumnCount();
            for (int i = 0; i < count; i++)
            {
                RightNowFieldMetadata column = (RightNowFieldMetadata) clazz.getColumn(i);
                if (isColumnExcluded(column))
                    continue;

                LinkedList list = column.getMetaDataClasses();
                String key = column.getName();
                String name = column.getName();

                // Standard columns keep their fixed system names and skip uniqueName, but they are
                // put in usedNames first. A later custom column that formats to the same name then
                // gets a numeric suffix instead.
                if (parent.isStandardColumn(name))
                {
                    name = parent.getStandardColumnName(name);
                    usedNames.add(name);
                    if (nameStyle == 2 && list.size() > 0
                            && list.getLast().equals("NamedID"))
                        name = withIdSuffix(name);
                    columns.put(key, name);
                    continue;
                }

                if (clazz.isCustom())
                {
                    // special fix: change LookupName -> Name
                    if (name.contains("CreatedByAccount.LookupName"))
                        name = name.replace("CreatedByAccount.LookupName", "CreatedByAccount.Name");
                    else if (name.contains("UpdatedByAccount.LookupName"))
                        name = name.replace("UpdatedByAccount.LookupName", "UpdatedByAccount.Name");
                }

                if (mode == 0)
                {
                    // strip the CustomFields prefix and the part after it
                    if (name.startsWith(RightNowMetadata.CUSTOM_FIELDS_PREFIX))
                    {
                        int pos = name.indexOf(".", RightNowMetadata.CUSTOM_FIELDS_PREFIX_LENGTH);
                        name = name.substring(pos + 1);
                    } else
                        name = RightNowMetadata.stripNamespace(name);
                }
                name = name.replace('.', '_');

                if (nameStyle == 2 && list.size() > 0
                        && list.getLast().equals("NamedID"))
                    name = withIdSuffix(name);

                name = formatIdentifier(name);
                name = uniqueName(name);

                columns.put(key, name);
            }
        }

        final String getColumn(MetaDataAttribute column)
        {
            return columns.get(column.getName());
        }

        /**
         * Appends _1, _2, ... until the name is free, then reserves it. If "Name" and "Name_1" are
         * taken, "Name" becomes "Name_2".
         */
        final String uniqueName(String name)
        {
            String testName = name;
            int suffix = 1;
            while (usedNames.contains(testName))
                testName = name + "_" + Integer.toString(suffix++);
            usedNames.add(testName);
            return testName;
        }

        /**
         * Checks only the part after the last underscore. "Organization" becomes
         * "Organization_ID", while "Parent_ID" and "ID" stay as they are.
         */
        final String withIdSuffix(String name)
        {
            String test = name;
            int pos = name.lastIndexOf('_');
            if (pos != -1)
                test = name.substring(pos + 1);
            if (!test.equals(RightNowMetadata.ID_ATTRIBUTE))
                name = name + "_ID";
            return name;
        }
    }
}
