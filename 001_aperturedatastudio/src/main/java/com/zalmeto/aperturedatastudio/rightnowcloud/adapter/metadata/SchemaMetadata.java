package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Schema level of the map metadata.
 * Holds the tables and relationships read from the map XML, together with
 * the catalogs and child schemas of tables that belong to another schema.
 */
public class SchemaMetadata extends MetadataBase implements MapHolder {
    static String revision = "$Revision$";

    /**
     * Must equal the "version" attribute of the Map element on load. MapWriter writes this same
     * value, so a map written by one build is accepted only by a build with the same number.
     */
    static final int mapVersion = 1;
    
    private final NativeMetadata nativeMetadata;
    /**
     * Built from columnsByName at the end of parse(). Until then it is null, so the index
     * accessors need a parsed schema.
     */
    private TableMetadata [] columns;
    private HashMap<String, TableMetadata> columnsByName;
    private Adapter [] relationships;
    private HashMap<String, Adapter> relationshipsByName;
    private final ViewMetadata catalog;
    private ViewMetadata [] catalogs;
    /**
     * Created eagerly so that getCatalogByName works before parse. The catalogs array, in
     * contrast, stays null until parse ends.
     */
    private HashMap<String, ViewMetadata> catalogsByName = new HashMap<String, ViewMetadata>();
    private SchemaMetadata[] childSchemas;
    private HashMap<String, SchemaMetadata> childSchemasByName = new HashMap<String, SchemaMetadata>();
    
    /**
     * Instantiates a schema for a catalog.
     * @param catalog The catalog this schema belongs to
     * @param nativeMetadata The native metadata
     */
    SchemaMetadata(final ViewMetadata catalog, final NativeMetadata nativeMetadata) {
    	this.catalog = catalog;
        this.nativeMetadata = nativeMetadata;
    }

    /**
     * Resets the schema: takes the catalog's name and starts an empty
     * table map.
     */
    public void reset() {
        // A child schema gets its name and an empty table map here. The parent's parse() fills
        // that map directly, so reset() must run before any table is put into it.
        super.name = catalog.getName();
        columnsByName = new HashMap<String, TableMetadata>();
    }
    
    /**
     * Accesses the owning Catalog object.
     * @return The catalog for this schema
     */
    public ViewMetadata getCatalog() { 
        return catalog;
    }
    
    /**
     * Accesses the native metadata 
     * @return The native metadata this schema was created with
     */
    public NativeMetadata getNativeMetadata() {
        return nativeMetadata;
    }
    
    /**
     * Gets the number of columns within this schema.
     * @return The number of columns (tables) within this schema.
     */
    public int getColumnCount() {
        // Valid only after parse(), because columns is null until then.
        return columns.length;
    }

    public TableMetadata getColumn(final int n) {
        return columns[n];
    }

    /**
     * Find a column in this schema by name.
     * This is a direct hashtable lookup inside the schema, not a heuristic,
     * so the name is case-sensitive. Case-insensitivity needs to be implemented
     * by the adapter's own find logic.
     * @param colName The column's name 
     * @return The column object or null if it does not exist.
     */
    public TableMetadata getColumnByName(final String colName) {
        return columnsByName.get(colName);
    }
    
    /**
     * Accesses a relationship by index.
     * @param n The relationship index
     * @return The relationship object
     */
    public Adapter getRelationship(final int n) {
        return relationships[n];
    }
    
    /**
     * Gets the number of relationships within this schema. 
     * @return The total number of relationships.
     */
    public int getRelationshipCount() {
        return relationships.length;
    }
    
    /**
     * Find a relationship by name.
     * A relationship is scoped to its schema, so we directly find it in our
     * relationship collection.
     * @param relName The relationship's name
     * @return The relationship object or null if it does not exist.
     */
    public Adapter getRelationshipByName(final String relName) {
        return relationshipsByName.get(relName);
    }
    
    /**
     * Finds all relationships of the specified column.
     * The method searches the relationship collection for relationships on the
     * column whose right table is the column's table. If none are found, the
     * list is empty and there is no error.
     * 
     * @param column The column from which the relationships begin
     * @return A list of found relationships (empty when none).
     */
    public List<Adapter> findRelationships(final Column column) {
    	// Relationships match by object identity, not by name. The column and the table must be
    	// the same instances that parse() linked into the relationship.
    	TableMetadata table = column.getTable();
    	
        List<Adapter> relationships = new ArrayList<Adapter>();
        // The local list shadows the field, so "this." is needed to reach the parsed array.
        for(int i = 0; i <  this.relationships.length; i++ ) {
            final Adapter rel = this.relationships[i];
            if( rel.getColumn() == column && rel.getRightTable() == table )
                relationships.add(rel);
        }
        return relationships;
    }
    
    /**
     * Searches for any relationship between two tables, in either direction.
     * Think of this method as an adjacancy matrix test.
     * @param fromTable One table of the relationship
     * @param toTable The other table of the relationship
     * @return The first relationship we find between the two tables
     * or null if there are none.
     */
    public Adapter findRelationship(final TableMetadata fromTable, final TableMetadata toTable) {
        // Returns the first match in array order. That order comes from HashMap values, so when
        // several relationships join the two tables, which one is returned is not tied to file
        // order.
        for(int i = 0; i < this.relationships.length; i++) {
            final Adapter rel = this.relationships[i];
            TableMetadata leftTable = rel.getLeftTable();
            TableMetadata rightTable = rel.getRightTable();
            
            if((leftTable == fromTable && rightTable == toTable) || 
                    ((rightTable == fromTable && leftTable == toTable)))
                return rel;
        }
        return null;
    }
    
    /**
     * Reads the map XML and builds all tables and relationships.
     * @throws SchemaException
     */
    public void load(final String schemaName, final InputStream mapStream)
            throws SchemaException {

        XMLInputFactory factory = AbstractCloudAdapter.newXmlInputFactory();
        try {
            // The stream is always decoded as UTF-8, whatever the XML declaration says.
            XMLStreamReader reader = factory.createXMLStreamReader(mapStream,
                    "UTF-8");
            try {
            int eventType;

            // Each top-level element must be Map. parse() consumes everything up to the Map end
            // tag, so the outer loop never sees nested elements.
            for (eventType = reader.next(); eventType != XMLStreamReader.END_DOCUMENT; eventType = reader
                    .next()) {
                if (eventType == XMLStreamReader.START_ELEMENT) {
                    expectElement(reader, "Map");
                    // A missing version attribute reads as 0. That never equals mapVersion 1, so
                    // the load fails with a bounds error.
                    int objVersion = readIntAttribute(reader, null, "version",
                            0);
                    if (mapVersion != objVersion)
                        throw ErrorFactory.boundsError(schemaName, objVersion,
                                mapVersion);
                    parse(reader);
                }
            }
            } finally {
                reader.close();
            }
        } catch (XMLStreamException exp) {
            // XML errors leave this method only as SchemaException.
            throw ErrorFactory.xmlError(exp);
        }
    }
    
    /**
     * Parses the tables and relationships of the Map element. Tables of
     * another schema go to a child schema, which shares our relationships.
     * @param reader Reader positioned on the Map element
     */
    final void parse(XMLStreamReader reader) throws XMLStreamException {
        super.name = catalog.getName();
        int eventType;
        // Both maps are replaced, so parsing again discards the tables and relationships of any
        // earlier parse.
        columnsByName = new HashMap<String, TableMetadata>();
        relationshipsByName = new HashMap<String, Adapter>();
        // The loop stops at the first END_ELEMENT it meets. TableMetadata.parse and Adapter.parse
        // must therefore consume their own end tags, or the loop would stop at a Table's end tag.
        for( eventType = reader.next() ; eventType != XMLStreamReader.END_ELEMENT ; eventType = reader.next() ) {
            if( eventType == XMLStreamReader.START_ELEMENT ) {
                // compareTo() == 0 is an exact, case-sensitive match. Every other element must be
                // a Relationship.
                if( 0 == reader.getLocalName().compareTo("Table") ) {
                    TableMetadata table = new TableMetadata(this);
                    
                    table.parse(reader);
                    
                    String schemaName = table.getSchemaName();
                    // Tables with no schema, or with a schema equal to the catalog name, stay
                    // here. All others go to a child schema keyed by schema name. If two tables
                    // share a name, the later one replaces the earlier in the map.
                    if(schemaName == null ||  //catalog and no schema
                       catalog.getName().equals(schemaName)) //adapter and tables has same schema name
                        columnsByName.put(table.getName(), table);
                    else {
                        // This local shadows the catalog field. The field is reached through
                        // "this.catalog".
                        ViewMetadata catalog;
                        
                        if(!this.catalogsByName.containsKey(schemaName)) {
                            // A catalog created for a foreign schema inherits the type of this
                            // schema's catalog.
                            catalog = new ViewMetadata(schemaName, this.catalog.getType());
                        
                        
                            catalogsByName.put(catalog.getName(), catalog);
                        }
                        else
                            catalog = catalogsByName.get(schemaName);
                    
                        SchemaMetadata schema;
                        
                        if(!childSchemasByName.containsKey(schemaName)) {
                        
                            schema = new SchemaMetadata(catalog, nativeMetadata);
                            // reset() must run before the put at the end of this branch, because
                            // it creates the child's columnsByName.
                            schema.reset();
                            catalog.setMapHolder(schema);
                            childSchemasByName.put(schemaName, schema);
                        }
                        else
                            schema = childSchemasByName.get(schemaName);
                        
                        // The table was constructed with this schema as owner. It is re-owned by
                        // the child schema it is stored in.
                        table.setOwner(schema);
                        schema.columnsByName.put(table.getName(), table);
                    }
                }
                else {
                    expectElement(reader, "Relationship");
                    Adapter relation = new Adapter(this);
                    relation.parse(reader);
                    // All relationships stay at this level, even between tables of child schemas.
                    // A duplicate name replaces the earlier entry.
                    relationshipsByName.put(relation.getName(), relation);
                }
            }
        }
                
        
                
        
        // The arrays are snapshots of HashMap values. Index order is therefore unrelated to the
        // order in the XML.
        Collection<TableMetadata> values = columnsByName.values();
        columns = new TableMetadata[values.size()];
        values.toArray(columns);
        
        Collection<Adapter> relationshipValues = relationshipsByName.values();
        relationships = new Adapter[relationshipValues.size()];
        relationshipValues.toArray(relationships);
        
        Collection<ViewMetadata> catalogValues = this.catalogsByName.values();
        this.catalogs = new ViewMetadata[catalogValues.size()];
        catalogValues.toArray(this.catalogs);
        
        Collection<SchemaMetadata> schemaValues = this.childSchemasByName.values();
        this.childSchemas = new SchemaMetadata[schemaValues.size()];        
        schemaValues.toArray(childSchemas);
        
        // Child schemas get their table arrays here, after every Table element has been read. They
        // share this schema's relationship map and array instances rather than owning copies.
        for(int i = 0; i < schemaValues.size(); i++) {
            final SchemaMetadata schema = this.childSchemas[i];
            
            values = schema.columnsByName.values();
            schema.columns = new TableMetadata[values.size()];
            values.toArray(schema.columns);

            schema.relationshipsByName = this.relationshipsByName;            
            schema.relationships = this.relationships;
        }
}
    
    /**
     * Returns the number of catalogs.
     * @return number of catalogs
     */
    public int getCatalogCount() {
        // Zero before parse(), because catalogs is still null then.
        return this.catalogs == null ? 0 : this.catalogs.length;
    }//getCatalogCount
    
    /**
     * Returns the catalog at the specified index.
     * @param index index (0 based) of the catalog 
     * @return The catalog
     */
    public ViewMetadata getCatalogAt(int index) {
        return this.catalogs[index];
    }//getCatalogAt
    
    /**
     * Returns the catalog with the specified name
     * @param name catalog name
     * @return The catalog
     */
    public ViewMetadata getCatalogByName(final String name) {
        return this.catalogsByName.get(name);
    }//getCatalogByName
    
    public SchemaMetadata getChildSchema(int index) {
        return this.childSchemas[index];
    }//getChildSchema
    
    public SchemaMetadata getChildSchemaByName(final String name) {
        return this.childSchemasByName.get(name);
    }//getChildSchemaByName

    public TableMetadata findColumn(final String schemaName, String name) {
        
        // Only child schemas are searched. Tables kept directly in this schema are not found
        // through this method.
        final SchemaMetadata schema = getChildSchemaByName(schemaName);
        return schema == null ? null : schema.getColumnByName(name);
    }//findColumn
}//class SchemaMetadata
