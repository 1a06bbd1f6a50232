package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * The schema map of a connection, built by MetaMapBuilder: its schemas (databases), their tables,
 * and the relations between parent and child tables.
 */
public class MetaMap {

    final MetaDatabase parent;
    final AbstractNativeMetaData nativeMetaData;
    final ConnectionOptions configOptions;
    private String name;
    /** The schemas; the primary one first unless none is marked primary. */
    public DatabaseInfo[] databases = new DatabaseInfo[0];
    private HashMap<String, DatabaseInfo> databasesByName = new HashMap<>();
    /** Every table of every schema, in schema order. */
    TableMeta[] tables = new TableMeta[0];
    /** The tables by name, and by "schema.table". */
    final HashMap<String, TableMeta> tableIndex = new HashMap<>();
    private TableRelation[] relationships = new TableRelation[0];
    private HashMap<String, TableRelation> relationshipsByName = new HashMap<>();

    public MetaMap(MetaDatabase parent, AbstractNativeMetaData nativeMetaData, ConnectionOptions configOptions) {
        this.parent = parent;
        this.nativeMetaData = nativeMetaData;
        this.configOptions = configOptions;
    }

    /** The map's name: the primary schema's name after a create or refresh (MetaDatabase). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetaDatabase getParent() {
        return parent;
    }

    public ConnectionOptions getConfigOptions() {
        return configOptions;
    }

    public AbstractNativeMetaData getNativeMetaData() {
        return nativeMetaData;
    }

    /** The native metadata as the adapter it is (row id column, versions, connection properties). */
    public AbstractNativeAdapter getNativeAdapter() {
        return (AbstractNativeAdapter) nativeMetaData;
    }

    public String getNativeMetadataTimestamp() {
        return nativeMetaData.getNativeMetadataTimestamp();
    }

    public void setSchemas(ArrayList<DatabaseInfo> schemas) {
        databases = schemas.toArray(new DatabaseInfo[schemas.size()]);
        databasesByName = new HashMap<>();
        tableIndex.clear();
        ArrayList<TableMeta> all = new ArrayList<>();
        for (DatabaseInfo db : databases) {
            databasesByName.put(db.getName(), db);
            for (TableMeta table : db.getTables()) {
                all.add(table);
                tableIndex.putIfAbsent(table.getName(), table);
                tableIndex.put(db.getName() + '.' + table.getName(), table);
            }
        }
        tables = all.toArray(new TableMeta[all.size()]);
    }

    /** The schema marked primary, else the first; null for an empty map. */
    public DatabaseInfo getPrimarySchema() {
        for (DatabaseInfo db : databases) {
            if (db.primary) return db;
        }
        return databases.length == 0 ? null : databases[0];
    }

    public int getTableCount() {
        return tables.length;
    }

    public TableMeta getTable(int index) {
        return tables[index];
    }

    /** The table of that name in that schema, or null. */
    public TableMeta findTable(String schemaName, String tableName) {
        DatabaseInfo db = databasesByName.get(schemaName);
        return db == null ? null : db.getTable(tableName);
    }

    public void setRelationships(ArrayList<TableRelation> list) {
        relationships = list.toArray(new TableRelation[list.size()]);
        relationshipsByName = new HashMap<>(list.size() + 30);
        for (TableRelation r : relationships) {
            relationshipsByName.put(r.getName(), r);
        }
    }

    public int getRelationshipCount() {
        return relationships.length;
    }

    public TableRelation getRelationship(int index) {
        return relationships[index];
    }

    /** The relation of that name, or null. */
    public TableRelation findRelationship(String relationName) {
        return relationshipsByName.get(relationName);
    }

    /**
     * The relations joining table1.column1 with table2.column2, in either direction, as one key
     * pair; null when there is none.
     */
    public List<TableRelation> findRelations(TableMeta table1, ColumnMetadata2 column1, TableMeta table2, ColumnMetadata2 column2) {
        List<TableRelation> list = null;
        for (TableRelation r : relationships) {
            int k = -1;
            if (r.getLeftMeta() == table1 && r.getRightMeta() == table2) {
                k = r.keyIndex(column1, column2);
            } else if (r.getLeftMeta() == table2 && r.getRightMeta() == table1) {
                k = r.keyIndex(column2, column1);
            }
            if (k != -1) {
                if (list == null) list = new ArrayList<>();
                list.add(r);
            }
        }
        return list;
    }

    /** Writes the map (schemas, tables, columns, relations) as XML. */
    public void persistToStream(OutputStream out) throws XMLStreamException {
        XMLStreamWriter w = AbstractDataAdapter.newXMLOutputFactoryInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument();
        w.writeStartElement("Database");
        for (DatabaseInfo db : databases) {
            w.writeStartElement("Schema");
            w.writeAttribute("name", db.getName());
            for (TableMeta table : db.getTables()) {
                w.writeStartElement("Table");
                w.writeAttribute("name", table.getName());
                for (int i = 0; i < table.getColumnCount(); i++) {
                    writeColumn(w, table.getColumn(i));
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        for (TableRelation r : relationships) {
            w.writeStartElement("Relationship");
            w.writeAttribute("name", r.getName());
            w.writeAttribute("pkTable", r.getLeftMeta().getName());
            w.writeAttribute("fkTable", r.getRightMeta().getName());
            w.writeStartElement("pkColumn");
            for (int i = 0; i < r.getKeyCount(); i++) writeColumn(w, r.getParentKeyColumn(i));
            w.writeEndElement();
            w.writeStartElement("fkColumn");
            for (int i = 0; i < r.getKeyCount(); i++) writeColumn(w, r.getChildKeyColumn(i));
            w.writeEndElement();
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
        w.close();
    }

    private static void writeColumn(XMLStreamWriter w, ColumnMetadata2 column) throws XMLStreamException {
        w.writeEmptyElement("Column");
        w.writeAttribute("name", column.getName());
        w.writeAttribute("nativeType", String.valueOf(column.getNativeTypeName()));
        w.writeAttribute("id", Integer.toString(column.getIndex()));
        if (column.getPrimaryKeyOrdinal() != -1) {
            w.writeAttribute("primaryKeyOrdinal", Integer.toString(column.getPrimaryKeyOrdinal()));
        }
    }
}
