package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaObjectBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataHolder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one change to a table: the operation (1 insert, 2 delete, 3 update), the columns
 * and values of each row, and the table's key columns. Errors of single rows are collected here.
 */
public class EntitySet {
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;

    /** A column of the change. */
    public static class Column {
        private final MetaObjectBase property;

        Column(MetaObjectBase property) {
            this.property = property;
        }

        public MetaObjectBase getProperty() {
            return property;
        }
    }

    public final MetadataHolder table;
    public final int operationType;
    public final Object[][] rows;
    public final Column[] columns;
    /** The same columns, as the OData2 writer names them. */
    public final Column[] properties;
    public final Column[] primaryKeyColumns;
    public final Column[] keyProperties;
    /** The names of the key columns. */
    public final Object[] primaryKeys;
    public final Object[] keyColumns;
    private final List<RowError> rowErrors = new ArrayList<>();

    public EntitySet(MetadataHolder table, int operationType, MetaObjectBase[] columns, Object[][] rows) {
        this.table = table;
        this.operationType = operationType;
        this.rows = rows;
        this.columns = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            this.columns[i] = new Column(columns[i]);
        }
        this.properties = this.columns;
        List<Column> keys = new ArrayList<>();
        for (int i = 0; i < table.getFieldCount(); i++) {
            MetaProperty field = table.getField(i);
            if (field instanceof MetaObjectBase && ((MetaObjectBase) field).getKeyPosition() >= 0) {
                keys.add(new Column((MetaObjectBase) field));
            }
        }
        keys.sort((a, b) -> Integer.compare(a.property.getKeyPosition(), b.property.getKeyPosition()));
        this.primaryKeyColumns = keys.toArray(new Column[0]);
        this.keyProperties = this.primaryKeyColumns;
        this.primaryKeys = new Object[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            primaryKeys[i] = keys.get(i).property.getName();
        }
        this.keyColumns = primaryKeys;
    }

    public String getSourceName() {
        return table.getName();
    }

    /** What a row error names as its source: the table. */
    public Object getErrorContext() {
        return table.getName();
    }

    public void addRowError(RowError error) {
        rowErrors.add(error);
    }

    public List<RowError> getRowErrors() {
        return rowErrors;
    }
}
