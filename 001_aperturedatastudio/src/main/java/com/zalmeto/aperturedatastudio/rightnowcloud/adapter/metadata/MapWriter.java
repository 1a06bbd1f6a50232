package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.KeywordCodes;

import java.io.OutputStream;

/**
 * Writes map XML metadata.
 * This class is derived for each adapter. 
 */
public abstract class MapWriter extends MetadataWriter  {
    static String revision = "$Revision$";
    
    /**
     * Both settings are read once at construction. Later changes to the settings do not affect
     * this writer.
     */
    protected boolean upperCase;
    protected String keywordSuffix;
    
    protected MapWriter(final AbstractDialectSettings settings, final ErrorFactory errorFactory) {
    	super(errorFactory);
        this.upperCase = settings.isUppercaseIdentifiers();
        this.keywordSuffix = settings.getKeywordConflictSuffix();
    }
    
    /**
     * Writes the map XML for the tables and relationships of the native metadata.
     */
    public void write(NativeMetadata nativeMetadata, OutputStream outStream) throws SchemaException {
        try {
            startDocument(outStream);
            startElement("Map");
            declareNamespace(null, "http//cloud-adapter.example/cloud/map");
            // Read back by SchemaMetadata.load, which rejects any value other than
            // SchemaMetadata.mapVersion.
            writeAttribute("version", SchemaMetadata.mapVersion);
            
            // Two passes so that every Table element comes before the first Relationship element.
            int tableCount = nativeMetadata.getTableCount();
            for( int i = 0 ; i < tableCount ; i++ ) {
                MetaDataObject table = nativeMetadata.getTable(i);
                if(isTableExcluded(table))
                    continue;
                writeTable(table);
            }
            
            for( int i = 0 ; i < tableCount ; i++ ) {
                MetaDataObject table = nativeMetadata.getTable(i);
                if(isTableExcluded(table))
                    continue;
    
                for( int j = 0 ; j < table.getRelationshipCount() ; j++ ) {
                    ForeignKeyMetadata frel = table.getRelationship(j);
                    
                    MetaDataObject childTable = frel.getChildTable();
                    MetaDataAttribute childField = frel.getChildField();
                    MetaDataAttribute parentField = frel.getParentField();
                    
                    // The parent table was already checked by the test above. A relationship is
                    // dropped when its child table or either of its columns is excluded.
                    if(isTableExcluded(childTable) || isColumnExcluded(childField) || isColumnExcluded(parentField)) //if joins excluded
                        continue;
                    
                    // NativeMetadata.load removes every relationship that has no reverse. For
                    // metadata loaded there, this lookup finds one.
                    ReverseRelationship rrel = childTable.findReverseRelationship(childField, table, parentField);
                    
                    // A relationship is written only when at least one of its two directions is
                    // marked as created.
                    if( rrel.isCreated() || frel.isCreated() )
                        writeRelationship(frel, rrel);
                }
            }
            
            endElement();
            finish();
        }
        catch(XMLStreamException exp) {
            throw ErrorFactory.xmlError(exp);
        }
    }
    
    private final void writeRelationship(final ForeignKeyMetadata frel, final ReverseRelationship rrel) throws XMLStreamException {
        StringBuilder name = new StringBuilder();
        
        writeEmptyElement("Relationship");
        
        String pkSchemaName = formatSchemaName(frel.getParentTable());
        String pkTableName = formatTableName(frel.getParentTable());
        String pkColumnName = formatColumnName(frel.getParentField());

        String fkSchemaName = formatSchemaName(rrel.getForeignTable());
        String fkTableName = formatTableName(rrel.getForeignTable());
        String fkColumnName = formatColumnName(rrel.getForeignField());
        
        //An UNIQUE name of relationship
        if(pkSchemaName != null)
            name.append(pkSchemaName);
        // The name is a plain concatenation with no separators. For example, a parent ORDERS.ID
        // with no schema and a child LINES.ORDER_ID give "ORDERSIDLINESORDER_ID". SchemaMetadata
        // keys relationships by this name, so equal names overwrite each other on load.
        name.append(pkTableName + pkColumnName);

        if(fkSchemaName != null)
            name.append(fkSchemaName);
        name.append(fkTableName + fkColumnName);

        writeAttribute("name", name.toString());
        
        if(pkSchemaName != null)
            writeAttribute("pkSchema", pkSchemaName);
        writeAttribute("pkTable", pkTableName);
        writeAttribute("pkColumn", pkColumnName);

        if(fkSchemaName != null)
            writeAttribute("fkSchema", fkSchemaName);
        writeAttribute("fkTable", fkTableName);
        writeAttribute("fkColumn", fkColumnName);
        
        writeAttribute("parentToChild", frel.getParentToChildName());
        writeAttribute("childToParent", rrel.getChildToParentName());
        writeAttribute("cascadeDelete", frel.isCascadeDelete());
    }
    
    private final void writeTable(final MetaDataObject table) throws XMLStreamException {
        startElement("Table");

        // objectName keeps the unformatted native name, while name carries the case and keyword
        // formatting.
        String objectName = table.getName();//original object name (which we mapped)
        String name = formatTableName(table);
        String schema = table.getSchemaName();
        
        writeAttribute("name", name);
        writeAttribute("objectName", objectName);
        if(schema != null)
            writeAttribute("schema", schema);

        for(int i = 0; i < table.getColumnCount(); i++ ) {
            MetaDataAttribute column = table.getColumn(i);
            if( isColumnExcluded(column) )
                continue;
        
            writeColumn(table, column);
        }
        
        endElement();
    }
    
    private final void writeColumn(final MetaDataObject table, final MetaDataAttribute column) throws XMLStreamException {
        writeEmptyElement("Column");


        
        String fieldName = column.getName();// original field name
        String name = formatColumnName(column);
        
        writeAttribute("name", name);
        writeAttribute("fieldName", fieldName);
        
        if(column.isPrimaryKey())
            writeAttribute("primaryKey", "true");
        // -1 means no ordinal. The ordinal is written independently of the primaryKey flag.
        if(column.getPrimaryKeyOrdinal() != -1)
            writeAttribute("primaryKeyOrdinal", column.getPrimaryKeyOrdinal());
        if(column.isForeignKey())
            writeAttribute("foreignKey", "true");
    }
    
    /**
     * Determines if a table is excluded. Excluding table means it's not
     * writen into a map XML so not seen on runtime. If a column from
     * excluded table is used it will result in "Table unknown" error.
     * This method can be used to linmit number of tables shown at runtime.
     * Returns false (table is not excluded)
     * @param table An object holding table's metadata.
     */
    protected boolean isTableExcluded(MetaDataObject table) {
        return false;
    }

    /**
     * Determines if a column is excluded. Excluding a column means it's not
     * writen into a map XML so not seen on runtime. If a column is used it
     * will result in "Column unknown" error.This method can be used to
     * limit the number of fields shown at runtime.
     * Returns false (column is not excluded)
     * @param column An object holding column's metadata.
     */
    protected boolean isColumnExcluded(MetaDataAttribute column) {
        return false;
    }
    
    protected boolean isRelationshipExcluded(ForeignKeyMetadata frel) {
        MetaDataObject childTable = frel.getChildTable();
        MetaDataAttribute childField = frel.getChildField();
        
        if(isTableExcluded(childTable) || isColumnExcluded(childField)) //if joins excluded
            return true;
        return false;
    }
    
    protected boolean isJoinExcluded(ReverseRelationship rrel) {
        MetaDataObject table = rrel.getTable();
        MetaDataAttribute column = rrel.getField();
        
        if(isTableExcluded(table) || isColumnExcluded(column)) //if joins excluded
            return true;
        return false;
    }
    
    /**
     * Format parent-to-child relationship name.
     * @param frel
     * @return A map-ready representation of frel's JoinName.
     */
    protected String formatKeyName(final ForeignKeyMetadata frel) {
    	return applyCase(frel.getParentToChildName());
    }
    
    /**
     * Format child-to-parent relationship name.
     * @param rrel
     * @return A map-ready representation of rrel's JoinName.
     */
    protected String formatKeyName(final ReverseRelationship rrel) {
    	return applyCase(rrel.getChildToParentName());
    }
    
    /**
     * Transforms a table name for the map files: applies the case setting and
     * appends the keyword suffix to names that are keywords.
     * @param table
     * @return The formatted table name.
     */
    protected String formatTableName(final MetaDataObject table) {
        return formatIdentifier(table.getName());
    }
    
    /**
     * Transforms a column name for the map files: applies the case setting and
     * appends the keyword suffix to names that are keywords.
     * @param column
     * @return The formatted column name.
     */
    protected String formatColumnName(final MetaDataAttribute column) {
        return formatIdentifier(column.getName());
    }
    
    /*
     * Case-sensitivity handling
     */
    protected String applyCase(String value) {
        return upperCase ? value.toUpperCase() : value;
    }
    
    /**
     * formatIdentifier applies case first, so the keyword test sees the already-cased name.
     */
    protected String appendKeywordSuffix(String value) {
        if(KeywordCodes.isKeyword(value))
            return value.concat(keywordSuffix);
        return value;
    }

    protected String formatIdentifier(String value) {
        return appendKeywordSuffix(applyCase(value));
    }
    
    /**
     * Formats the table's schema name.
     * @param table
     * @return The formatted schema name, or null when the table has no schema.
     */
    protected String formatSchemaName(final MetaDataObject table) {
        String schema = table.getSchemaName();
        
        // A null schema passes through, and the callers then leave out the schema attribute.
        if(schema == null)
            return null; //nothing to do :)
        
        return formatIdentifier(schema);
    }
    
}
