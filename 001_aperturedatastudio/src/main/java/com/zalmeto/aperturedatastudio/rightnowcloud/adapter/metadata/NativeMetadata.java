package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.SchemaTool;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.CodedErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.LogEntry;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Native metadata: the tables read from the native XML.
 */
public abstract class NativeMetadata extends MetadataBase {
    static String revision = "$Revision$";
    
    private MetaDataObject [] tables;
    private Hashtable<String, MetaDataObject> tablesByName;
    /**
     * Decides the key form used by addTables and getTableByName. It must be set before tables are
     * added, because keys already stored keep the form they were added with.
     */
    private Boolean upperCaseNames = false;
    private boolean enabled;
    
    protected abstract MetaDataObject createTable();

    public int getTableCount() {
        // Valid only after load or addTables, because tables is null until then.
        return tables.length;
    }

    public MetaDataObject getTable(int n) {
        return tables[n];
    }

    public MetaDataObject getTableByName(String name) {
        String lookupName;
        
        // The lookup key must be built the same way as in addTables, or names that differ only in
        // case will not match.
        if(upperCaseNames)
            lookupName = name.toUpperCase();
        else
            lookupName = name;
        
        return tablesByName.get(lookupName);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the native XML, builds all tables and resolves their relationships.
     * Relationships without a matching reverse relationship are removed.
     * @throws SchemaException
     */
    public void load(final String ownerName, final InputStream mapStream, ArrayList<SchemaTool> preprocessors) throws SchemaException {
        XMLInputFactory factory = AbstractCloudAdapter.newXmlInputFactory();
        
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(mapStream, "UTF-8");
            try {
            int eventType;
            
            for( eventType = reader.next() ; eventType != XMLStreamReader.END_DOCUMENT ; eventType = reader.next() ) {
                if( eventType == XMLStreamReader.START_ELEMENT ) {
                    expectElement(reader, "Native");
                    // The expected version comes from the subclass. A missing attribute reads as
                    // 0.
                    int nativeVersion = getSupportedVersion(); 
                    int objVersion = readIntAttribute(reader, null, "version", 0);
                    if( nativeVersion != objVersion )
                        throw ErrorFactory.boundsError(ownerName, objVersion, nativeVersion);
                    
                    parseTables(reader);
                }
            }
            
            } finally {
                reader.close();
            }
        }
        catch(XMLStreamException exp) {
            throw ErrorFactory.xmlError(exp);
        }
        
        // Tools run before resolve, so any tables they add or rename are in place when names are
        // resolved.
        applyTools(preprocessors);
        
        // Read after applyTools, so the count includes tables the tools added.
        int tableCount = tables.length;
        for( int i = 0 ; i < tableCount ; i++ ) {
            MetaDataObject table = tables[i];
            // Every table is resolved before any reverse-relationship check, because that check
            // uses the resolved child tables and fields.
            table.resolve();
        }
        
        // The logger and entry are created only once a relationship is actually dropped.
        Logger log = null;
        LogEntry entry = null;
        for( int i = 0 ; i < tableCount ; i++ ) {
            MetaDataObject table = tables[i];
            int relCount = table.getRelationshipCount();
            // Removals are collected and applied after the inner loop. Removing during the loop
            // would shift the indices below relCount.
            ArrayList removed = null;
            
            for( int j = 0 ; j < relCount ; j++ ) {
                ForeignKeyMetadata rel = table.getRelationship(j);
               
                MetaDataObject foreignTable = rel.getChildTable();
                MetaDataAttribute foreignKey = rel.getChildField();
                MetaDataAttribute primaryKey = rel.getParentField();

                // A relationship survives only when the child table holds a matching reverse
                // relationship back to this table and key.
                if(foreignTable.findReverseRelationship(foreignKey, table, primaryKey) == null) {
                    if(removed == null)
                        removed = new ArrayList();
                    removed.add(rel);

                    if( log == null ) {
                        log = Logger.getLogger("datadirect.cloud.adapter");
                        entry = new LogEntry();
                    }
        
                    // The log message is built only when FINEST is enabled.
                    if( log.isLoggable(Level.FINEST) ) {
                            entry = new LogEntry();
                            entry.append("Ignoring relationship");
                            entry.append("childRelationship", rel.getParentToChildName());
                            entry.append("parentObject", table.getName());
                            LogUtil.log(Level.FINEST, log, "MetaNative.initialize", entry.toString());
                    }                    

                }
            }//end for each fkey
            
            if(removed != null)
                table.removeRelationships(removed);
        }//for each table
    }//load
    
    public void parseTables(XMLStreamReader reader) throws XMLStreamException {
        int eventType;
        ArrayList tables = new ArrayList();
        
        // The loop ends at the Native end tag. Each Object parse must consume its own end tag.
        for(eventType = reader.next(); eventType != XMLStreamReader.END_ELEMENT; eventType = reader.next() ) {
            if( eventType != XMLStreamReader.START_ELEMENT)
                continue;

            expectElement(reader, "Object");
            MetaDataObject newTable = createTable();
             
            newTable.parse(reader);
            tables.add(newTable);
        }//for each table
        
        addTables(tables);
    }
    
    /**
     * Adds an array of tables to this native metadata.
     * @param tablesToAdd
     */
    protected void addTables(ArrayList<MetaDataObject> tablesToAdd) {
        MetaDataObject [] originalTables = this.tables;
        
        // Zero on the first call, when no tables exist yet.
        int originalSize = null == originalTables ? 0 : originalTables.length;
        
        //We append the added tables to the array of existing tables
        this.tables = new MetaDataObject [ tablesToAdd.size() + originalSize ];
        
        // New tables take the front of the array and existing ones move up by the added count. For
        // example, existing [A, B] plus new [C] gives [C, A, B].
        tablesToAdd.toArray(this.tables);
        
        
        if(null != originalTables) {
            int addCount = tablesToAdd.size();
            
            for(int i = 0; i < originalTables.length; i++)
                this.tables[ i + addCount] = originalTables[i];
        }
        
        if(null == this.tablesByName)
            this.tablesByName = new Hashtable<String, MetaDataObject> ();
        
        // Only the new tables are indexed. A new table whose key equals an existing one replaces
        // it in the map, but both remain in the array.
        for(int i = 0, end = tablesToAdd.size(); i < end; i++) {
            MetaDataObject table = this.tables[i];
            String tableName = table.getName();
            String key;
            
            if(this.upperCaseNames)
                key = tableName.toUpperCase();
            else
                key = tableName;
            
            this.tablesByName.put(key,  table);
        }
    }//addTables

    /**
     * Replaces an table's key and  name. Useful for anything from case fix to
     * table name mapping
     * @param oldName
     * @param newName
     */
    protected void renameTable(final String oldName, final String newName) {
        String oldKey;
        String newKey;
        
        if(getUpperCaseNames()) {
            oldKey = oldName.toUpperCase();
            newKey = newName.toUpperCase();
        }
        else {
            oldKey = oldName;
            newKey = newName;
        }
        
        // Only the map key changes. The table's own name and its array position stay as they were.
        // An unknown oldName does nothing, and an existing newKey is overwritten.
        MetaDataObject table = tablesByName.remove(oldKey);

        if(null != table)
            tablesByName.put(newKey, table);
    }//renameTable
    
    /**
     * Hook for subclasses, called after the native XML is read and before the
     * tables are resolved. The default implementation does nothing.
     */
    protected void applyTools(ArrayList<SchemaTool> preprocessors) throws SchemaException {
    }

    public boolean isAvailable() {
        return true;
    }
    
    /**
     * @return The refresh mode; 0 by default.
     */
    public int getRefreshMode() {
        return 0;
    }
    
    /**
     * If the value is not within the enumerated set (0 to 4) throws a coded error.
     */
    public void setRefreshMode(int mode) throws SchemaException {
        switch(mode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            break;
        default:
            // Only values 0 to 4 pass; any other value raises the coded error naming REFRESH_MODE.
            throw CodedErrorFactory.codedError(87, new Object[]{"REFRESH_MODE"});
        }
    }
    
    
    /**
     * Tests if the column is supported. By default it's supported.
     * @param column
     * @return True when the column is supported.
     */
    public boolean isColumnSupported(TableMetadata column) throws SchemaException {
        return true;
    }
    
    /**
     * Determines if table and/or column names are unique in this driver.
     * Default implementation returns true.
     * @return True when names are unique or false when ambiguity is possible.
     */
    public boolean isUniqueNames() {
        return true;
    }
    
    /**
     * Default implementation returns true.
     */
    public boolean isKeyEnforced() {
        return true;
    }
    
    /**
     * Returns whether the data source is read-only.
     * The default implementation returns false.
     */
    public boolean isReadOnly() {
        return false;
    }
    
    /**
     * Returns whether table names are looked up in upper case.
     * @return
     */
    public Boolean getUpperCaseNames() { return upperCaseNames; }
    
    public void setUpperCaseNames(Boolean value) {upperCaseNames = value;}
    
    /*
     * Methods that need to be implemented by all.
     */

    public abstract int getColumnType(int n);
    public abstract String getColumnName(int n);
    public abstract int getColumnScale(int n);
    public abstract Integer getColumnPrecision(int n);
    public abstract Integer getColumnLength(int n);
    public abstract String getColumnDefault(int n);
    public abstract Boolean isColumnNullable(int n);
    public abstract Boolean isColumnAutoIncrement(int n);
    public abstract Boolean isColumnReadOnly(int n);
    public abstract Boolean isColumnSearchable(int n);
    public abstract String getColumnRemarks(int n);
    public abstract Integer getColumnOrdinal(int n);
    public abstract Integer getColumnDisplaySize(int n);
    public abstract Integer getColumnPosition(int n);
    public abstract Integer getColumnFlags(int n);
    
    public abstract int getMaxNameLength();
    public abstract Integer getSqlType(final MetaDataAttribute field);
    public abstract Integer getJavaType (final MetaDataAttribute field);
    
    public abstract int getSupportedVersion();
    public abstract String getProductName();
    
    /**
     * Fetches column metadata of the named table.
     * @param adapter The adapter
     * @param name The table name
     * @param context The query context
     * @param fullInfo Whether full information is fetched
     * @param cols Column name to index mapping
     */
    public abstract boolean fetchMetadata(AbstractCloudAdapter adapter, String name, SqlContext context, boolean fullInfo, HashMap<String, Integer> cols) throws SchemaException;

    /**
     * The catalog name used with this adapter, if any.
     * @return The catalog name.
     */
    public abstract String getCatalogName();
    
    /**
     * The schema name used with this adapter, if any.
     * @return The schema name.
     */
    public abstract String getSchemaName();
}//Native Metadata
