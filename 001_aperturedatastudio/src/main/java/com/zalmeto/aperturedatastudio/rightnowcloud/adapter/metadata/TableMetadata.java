package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A mapped table, read from a Table element of the map XML: its name, the
 * native object it maps and its columns.
 */
public class TableMetadata extends EntityMetadata {
    static String revision = "$Revision$";

    private SchemaMetadata owner;
    private String objectName;
    private String schemaName;
    private Column[] columns = new Column[0];
    private Column[] keyColumns;

    public TableMetadata(SchemaMetadata owner) {
        this.owner = owner;
    }

    /**
     * Reads the Table element and its Column elements, up to its end tag.
     */
    final void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        objectName = reader.getAttributeValue(null, "objectName");
        schemaName = reader.getAttributeValue(null, "schema");
        ArrayList<Column> list = new ArrayList<Column>();
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            expectElement(reader, "Column");
            Column column = new Column();
            column.parse(reader, this, list.size());
            list.add(column);
            skipElement(reader);
        }
        columns = list.toArray(new Column[list.size()]);
        keyColumns = null;
    }

    public void setOwner(SchemaMetadata owner) {
        this.owner = owner;
    }

    @Override
    public SchemaMetadata getOwner() {
        return owner;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public Column getColumn(int n) {
        return columns[n];
    }

    public Column[] getColumns() {
        return columns;
    }

    public Column getColumnByName(String columnName) {
        for(Column column : columns) {
            if(column.getName().equals(columnName))
                return column;
        }
        return null;
    }

    /**
     * The key columns, ordered by their key ordinal.
     */
    @Override
    public Column[] getIndexedColumns() {
        if(keyColumns == null) {
            ArrayList<Column> keys = new ArrayList<Column>();
            for(Column column : columns) {
                if(column.getIndexOrdinal() != -1)
                    keys.add(column);
            }
            Column[] result = keys.toArray(new Column[keys.size()]);
            Arrays.sort(result, Comparator.comparingInt(Column::getIndexOrdinal));
            keyColumns = result;
        }
        return keyColumns;
    }

    /** The filter flags of the column at the index. */
    public int getColumnFlags(int n) {
        return columns[n].getFlags();
    }

    /**
     * The operations the native object allows: bit 0 query, 1 insert, 2 update, 3 delete.
     */
    public int getFlags() {
        MetaDataObject object = getMetaDataObject();
        if(object == null)
            return 0;
        return (object.isCanQuery() ? 1 : 0) | (object.isCanInsert() ? 2 : 0)
                | (object.isCanUpdate() ? 4 : 0) | (object.isCanDelete() ? 8 : 0);
    }

    /** The native metadata the schema was mapped from. */
    public NativeMetadata getAdapter() {
        return owner == null ? null : owner.getNativeMetadata();
    }

    /**
     * The native object the table maps, or null.
     */
    public MetaDataObject getMetaDataObject() {
        NativeMetadata nativeMetadata = getAdapter();
        if(nativeMetadata == null)
            return null;
        return nativeMetadata.getTableByName(objectName != null ? objectName : name);
    }

    public MetaDataObject getOptions() {
        return getMetaDataObject();
    }

    /** What a cache can do with the table. */
    public Capabilities getCapabilities() {
        return new Capabilities();
    }

    public final class Capabilities {
        /** The table has key columns, so cached rows can be found again by key. */
        public boolean isKeyed() {
            return getIndexedColumns().length > 0;
        }

        /** Incremental refresh needs a keyed table the service lets query. */
        public boolean supportsRefreshMode(TableMetadata table) {
            return table.getCapabilities().isKeyed() && (table.getFlags() & 1) != 0;
        }
    }
}
