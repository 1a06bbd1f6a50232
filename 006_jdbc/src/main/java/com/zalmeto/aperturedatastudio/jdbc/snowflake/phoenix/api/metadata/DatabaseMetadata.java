/*
 * Holds the schemas and join relationships of one database model and writes the whole model out as
 * UTF-8 XML. Each set is kept as an array in the order given, plus hash maps for lookup by name
 * and, for schemas, by package. setSchemas and setRelationships have to run before any count,
 * lookup, search or persistToStream, because the arrays and maps start out null. Name lookups use
 * the maps, while searches by table, meta object or column scan the arrays and compare by
 * identity. persistToStream walks schemas, tables, columns and relationships through private write
 * helpers that share the xmlWriter field.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

public class DatabaseMetadata extends BaseMetadata {
    static final int FORMAT_VERSION = 1;

    /**
     * Source of the native-metadata timestamp; the three timestamp methods below only forward to
     * it.
     */
    final NativeMetaDatabase nativeMetadata;

    final ConnectionOptions configOptions;

    /**
     * Null when the object is built from a session rather than from a parent map database.
     */
    final MetaDatabase parent;

    /**
     * Null until setSchemas runs; keeps the order of the list passed, which getDefaultSchema and
     * persistToStream follow.
     */
    MetaSchema[] schemas;

    /**
     * Built together with schemas by setSchemas; when two schemas share a name, the later one in
     * the list wins here, while both stay in the array.
     */
    HashMap<String, MetaSchema> schemasByName;

    private HashMap<MetaPackage, MetaSchema> schemasByKey;

    /**
     * Null until setRelationships runs, so every relationship search and persistToStream needs
     * that call first.
     */
    private JoinRelation[] relationships;

    private HashMap<String, JoinRelation> relationshipsByName;

    private final MetaMapInfo metaMapInfo;

    /**
     * Shared by the write helpers; persistToStream sets it and closes it at the end.
     */
    XMLStreamWriter xmlWriter;

    /**
     * Takes the map info from the parent's adapter field and uses its name as this object's name,
     * so a parent whose adapter is null makes this constructor throw NullPointerException.
     */
    DatabaseMetadata(final MetaDatabase parent, final NativeMetaDatabase nativeMetadata, final ConnectionOptions configOptions) {
        this.parent = parent;
        this.metaMapInfo = parent.adapter;
        this.name = this.metaMapInfo.getName();
        this.nativeMetadata = nativeMetadata;
        this.configOptions = configOptions;
    }

    /**
     * Builds metadata without a parent map: the name comes from the native metadata and the
     * options from the session, and the map info stays null, so getSessionOptions,
     * getConfigOptionsText and getAdapterType throw NullPointerException on an object built this
     * way.
     */
    public DatabaseMetadata(final AbstractPhoenixSession cx, final NativeMetaDatabase nativeMetadata) {
        this.parent = null;
        this.metaMapInfo = null;
        this.name = nativeMetadata.name;
        this.nativeMetadata = nativeMetadata;
        this.configOptions = cx.getConfigOptions();
    }

    /** The map this metadata was built for (the Map element of the configuration); its name is the map name. */
    public MetaMapInfo getRoot() {
        return this.metaMapInfo;
    }

    public MetaDatabase getParent() {
        return this.parent;
    }

    public NativeMetaDatabase getNativeMetadata() {
        return this.nativeMetadata;
    }

    public void setNativeMetadataTimestamp(final String timestamp) {
        this.nativeMetadata.setNativeMetadataTimestamp(timestamp);
    }

    public String getNativeMetadataTimestamp() {
        return this.nativeMetadata.getNativeMetadataTimestamp();
    }

    public boolean hasNativeMetadataChanged(final String timestamp) {
        return this.nativeMetadata.hasNativeMetadataChanged(timestamp);
    }

    public int getSchemaCount() {
        return this.schemas.length;
    }

    public MetaSchema getSchema(final int index) {
        return this.schemas[index];
    }

    public MetaSchema[] getSchemas() {
        return this.schemas;
    }

    /**
     * Exact, case-sensitive HashMap lookup; returns null for an unknown name.
     */
    public MetaSchema getSchemaByName(final String schemaName) {
        return this.schemasByName.get(schemaName);
    }

    /**
     * Matching follows MetaPackage's equals and hashCode; returns null when absent.
     */
    public MetaSchema getSchemaByKey(final MetaPackage metaPackage) {
        return this.schemasByKey.get(metaPackage);
    }

    /**
     * Returns the first schema flagged writable, in array order. If none is, the first schema is
     * marked writable through setWritable and returned, and with no schemas the result is null.
     * For example, read-only A and B give A, now marked writable; read-only A and writable B give
     * B unchanged.
     */
    public MetaSchema getDefaultSchema() {
        MetaSchema firstSchema = null;
        for (final MetaSchema schema : this.schemas) {
            if (schema.writable)
                return schema;
            if (firstSchema == null) {
                firstSchema = schema;
            }
        }
        if (firstSchema != null) {
            firstSchema.setWritable(true);
            return firstSchema;
        }
        return null;
    }

    /**
     * Linear scan comparing by identity, not equals; the first match in schema-then-table order
     * wins, and null means none.
     */
    public DbTableMeta findTableByMetaObject(final MetaObject metaObject) {
        for (final MetaSchema schema : this.schemas) {
            for (final DbTableMeta table : schema.getTables()) {
                if (table.getMetaObject() == metaObject) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Null when the schema name is unknown; otherwise the result is whatever the schema's own
     * table lookup returns.
     */
    public DbTableMeta getTableByName(final String schemaName, final String tableName) {
        final MetaSchema schema = getSchemaByName(schemaName);
        if (schema != null) {
            return schema.getTable(tableName);
        }
        return null;
    }

    /**
     * Replaces all earlier schema state: both maps are built fresh and the array is a copy in list
     * order.
     */
    public void setSchemas(final ArrayList<MetaSchema> schemas) {
        this.schemasByName = new HashMap<>();
        this.schemasByKey = new HashMap<>();
        this.schemas = new MetaSchema[schemas.size()];
        schemas.toArray(this.schemas);
        for (final MetaSchema schema : this.schemas) {
            this.schemasByName.put(schema.getName(), schema);
            this.schemasByKey.put(schema.metaPackage, schema);
        }
    }

    /**
     * Replaces earlier relationships the same way setSchemas does; the name map gets an initial
     * capacity of the count plus 30, so 10 relationships give 40.
     */
    public void setRelationships(final ArrayList<JoinRelation> relationships) {
        final int cmax = relationships.size();
        this.relationships = new JoinRelation[cmax];
        relationships.toArray(this.relationships);
        this.relationshipsByName = new HashMap<>(cmax + 30);
        for (final JoinRelation relationship : this.relationships) {
            this.relationshipsByName.put(relationship.getName(), relationship);
        }
    }

    public JoinRelation getRelationship(final int index) {
        return this.relationships[index];
    }

    public int getRelationshipCount() {
        return this.relationships.length;
    }

    public JoinRelation getRelationshipByName(final String relationshipName) {
        return this.relationshipsByName.get(relationshipName);
    }

    /**
     * Matches either direction, comparing tables by identity, and returns null rather than an
     * empty list when nothing matches, so callers must check for null.
     */
    public ArrayList<JoinRelation> findRelationshipsBetween(final DbTableMeta table1, final DbTableMeta table2) {
        ArrayList<JoinRelation> list = null;
        for (final JoinRelation relationship : this.relationships) {
            final DbTableMeta fromTable = relationship.getFromTable();
            final DbTableMeta toTable = relationship.getToTable();
            if ((fromTable == table1 && toTable == table2) || (toTable == table1 && fromTable == table2)) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(relationship);
            }
        }
        return list;
    }

    /**
     * Orientation decides the column order: a relationship from table1 to table2 must contain the
     * pair (column1, column2), while one from table2 to table1 must contain (column2, column1).
     * Returns null when nothing matches.
     */
    public ArrayList<JoinRelation> findRelationshipsByColumns(final DbTableMeta table1, final Column column1, final DbTableMeta table2, final Column column2) {
        ArrayList<JoinRelation> list = null;
        for (final JoinRelation relationship : this.relationships) {
            final DbTableMeta fromTable = relationship.getFromTable();
            final DbTableMeta toTable = relationship.getToTable();
            if ((fromTable == table1 && toTable == table2)) {
                if (-1 != relationship.indexOfColumnPair(column1, column2)) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(relationship);
                }
            } else if ((toTable == table1 && fromTable == table2)) {
                if (-1 != relationship.indexOfColumnPair(column2, column1)) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(relationship);
                }
            }
        }
        return list;
    }

    /**
     * Finds relationships whose to-column is this column on its parent table; unlike the other
     * searches it returns an empty list, never null.
     */
    public List<JoinRelation> findRelationshipsByColumn(final Column toColumn) {
        final DbTableMeta table = toColumn.getParentTable();
        final List<JoinRelation> list = new ArrayList<>();
        for (final JoinRelation relationship : this.relationships) {
            if (relationship.getToColumn() == toColumn && relationship.getToTable() == table) {
                list.add(relationship);
            }
        }
        return list;
    }

    public String getSessionOptions() {
        return this.metaMapInfo.getSessionOptions();
    }

    public String getConfigOptionsText() {
        return this.metaMapInfo.getConfigOptionsText();
    }

    public ConnectionOptions getConfigOptions() {
        return this.configOptions;
    }

    public String getAdapterType() {
        return this.metaMapInfo.getAdapterType();
    }

    /**
     * Writes a Database element holding all Schema elements first and then all Relationship
     * elements. Closing the XML writer does not close out under StAX, so the caller still owns
     * that stream.
     */
    public void persistToStream(final OutputStream out) throws XMLStreamException {
        this.xmlWriter = AbstractPhoenixAdapter.newXMLOutputFactoryInstance().createXMLStreamWriter(out, "UTF-8");
        this.xmlWriter = new IndentingXmlWriter(this.xmlWriter);
        this.xmlWriter.writeStartDocument();
        this.xmlWriter.writeStartElement("Database");
        for (final MetaSchema schema : this.schemas) {
            writeSchema(schema);
        }
        for (final JoinRelation relationship : this.relationships) {
            writeRelationship(relationship);
        }
        this.xmlWriter.writeEndElement();
        this.xmlWriter.writeEndDocument();
        this.xmlWriter.flush();
        this.xmlWriter.close();
    }

    private void writeSchema(final MetaSchema schema) throws XMLStreamException {
        this.xmlWriter.writeStartElement("Schema");
        this.xmlWriter.writeAttribute("name", schema.getName());
        for (int i = 0; i < schema.getTableCount(); i++) {
            final DbTableMeta table = schema.getTable(i);
            writeTable(table);
        }
        this.xmlWriter.writeEndElement();
    }

    private void writeTable(final DbTableMeta table) throws XMLStreamException {
        this.xmlWriter.writeStartElement("Table");
        this.xmlWriter.writeAttribute("name", table.getName());
        // SourceField appears only on tables with a parent and joins the meta object's name and
        // the parent's name with an underscore; object Orders with parent Customer gives
        // Orders_Customer.
        if (table.parent != null) {
            this.xmlWriter.writeAttribute("SourceField", table.getMetaObject().getName() + "_" + table.getParent().getName());
        }
        for (int i = 0; i < table.getColumnCount(); i++) {
            final Column column = table.getColumn(i);
            writeColumn(column);
        }
        this.xmlWriter.writeEndElement();
    }

    private void writeColumn(final Column column) throws XMLStreamException {
        // An empty element, so a column never has children and all its data travels in attributes.
        this.xmlWriter.writeEmptyElement("Column");
        this.xmlWriter.writeAttribute("name", column.getName());
        this.xmlWriter.writeAttribute("nativeType", column.getTypeName());
        this.xmlWriter.writeAttribute("id", Integer.toString(column.getColumnIndex()));
        final int ordinal = column.getIndex();
        // A value of -1 from getIndex leaves the attribute out; 0 writes primaryKeyOrdinal as 0.
        if (ordinal != -1) {
            this.xmlWriter.writeAttribute("primaryKeyOrdinal", Integer.toString(ordinal));
        }
        if (column.getParentField() != null) {
            this.xmlWriter.writeAttribute("SourceField", column.getParentTable().getName() + "_" + column.getParentField().getName());
        }
    }

    /**
     * The from side is written as the pk table and the to side as the fk table, and the two
     * direction flags come from allowsDownward and allowsUpward.
     */
    private void writeRelationship(final JoinRelation relationship) throws XMLStreamException {
        this.xmlWriter.writeStartElement("Relationship");
        this.xmlWriter.writeAttribute("name", relationship.getName());
        this.xmlWriter.writeAttribute("pkTable", relationship.getFromTable().getName());
        this.xmlWriter.writeAttribute("fkTable", relationship.getToTable().getName());
        this.xmlWriter.writeAttribute("parentToChild", Boolean.toString(relationship.allowsDownward()));
        this.xmlWriter.writeAttribute("childToParent", Boolean.toString(relationship.allowsUpward()));
        this.xmlWriter.writeStartElement("pkColumn");
        // Each pk and fk column goes through writeColumn, so these wrappers hold full Column
        // elements with their own attributes.
        for (int i = 0; i < relationship.getFromColumnCount(); i++) {
            final Column column = relationship.getFromColumn(i);
            writeColumn(column);
        }
        this.xmlWriter.writeEndElement();
        this.xmlWriter.writeStartElement("fkColumn");
        // Both loops run to the from-column count, so the nth fk column is written as the partner
        // of the nth pk column.
        for (int i = 0; i < relationship.getFromColumnCount(); i++) {
            final Column column = relationship.getToColumn(i);
            writeColumn(column);
        }
        this.xmlWriter.writeEndElement();
        this.xmlWriter.writeEndElement();
    }
}
