package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetadataWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Wrapper class for Schema table descriptors.
 */
public class SchemaTable extends SchemaNode {
    static String revision = "$Revision$";
    
    private SchemaProvider loader;
    public MappedSchema database;
    
    ArrayList<SchemaColumn> columns;
    ArrayList<SchemaColumn> visibleColumns;
    protected Integer cachedSize = null;
    boolean nativeType;
    

    /**
     * Constructor
     */
    public SchemaTable(String nativeName, MappedSchema database2Create, SchemaProvider loaderVal, 
                       boolean visible) {
        super(nativeName, visible);
        loader = loaderVal;
        database = database2Create;
        nativeType = true;
    }

    public String getCatalogName() {
        return database.getNativeName();
    }
    
    public String getCatalogMappedName() {
        return database.getNormalizedName();
    }
    
    public void setNativeType(boolean val) {
        nativeType = val;
    }

    public boolean getNativeType() {
        return nativeType;
    }
    
    @Override
    public void copyBase(SchemaNode source) {
	super.copyBase(source);
    }
    
    /**
     * Invoke the loader to retrieve all columns from the source table,
     * or return the unmodified columns that have already been retrieved.
     */
    public ArrayList<SchemaColumn> getColumns() throws SchemaException {
        // Columns are loaded once and cached. Without a loader the table keeps an empty list, so
        // later calls never consult a loader.
        if (null == columns) {
            if (loader == null) {
                columns = new ArrayList<SchemaColumn>();
            }
            else {
                columns = loader.getColumns(this);
            }
        }
        return columns;
    }

    /**
     * Invoke the loader to retrieve all visible columns from the source table,
     * or return the unmodified columns that have already been retrieved.
     */
    public ArrayList<SchemaColumn> getVisibleColumns() throws SchemaException {
        // Built once from the columns. Later changes to columns reach this list only through
        // addColumn.
        if (null != visibleColumns) {
            return visibleColumns;
        }
        if (null == columns) {
            getColumns();
        }
        visibleColumns = new ArrayList<SchemaColumn>();
        // Leaf columns are added directly; columns with children are flattened recursively.
        for (SchemaColumn col: columns) {
            if (col.getChildren().isEmpty()) {
                visibleColumns.add(col);
            } else {
                collectVisible(col);
            }
        }
        
        return visibleColumns;
    }
    // Adds the parent column and, recursively, all of its descendants.
    private final void collectVisible(SchemaColumn parent) {
	visibleColumns.add(parent);
	for (SchemaColumn col: parent.getChildren()) {
	    if (col.getChildren().isEmpty()) {
                visibleColumns.add(col);
	    } else {
		collectVisible(col);
	    }
	}
    }

    /**
     * Return a SchemaColumn based on an abbreviated name (no dot qualification
     * of parent tables for embedded columns).
     */ 
    public SchemaColumn abbreviate(String abb) throws SchemaException {
        return findColumn(abb, true);
    }
    
    /**
     * Find a column based on its native or mapped (normalized) name.
     */
    public SchemaColumn findColumn(String name, boolean nativeName) throws SchemaException {
        // The first match wins. A top-level column's own name is checked before its children.
        SchemaColumn ret = null, tmp;
        String name2Check;
        
        this.getColumns();

        for (SchemaColumn sc: columns) {
            if (nativeName) 
                {name2Check = sc.getNativeName();}
            else
                {name2Check = sc.getNormalizedName();}

            // A column with no name of the requested kind is skipped together with its children.
            if (null == name2Check) {
                continue;
            }
            if (name.equals(name2Check)) {
                ret = sc;
                break;
            } 
            tmp = sc.findChild(name, nativeName);
            if (null != tmp) {
                ret = tmp;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Reconstitute a table in memory from an XML metadata file.
     */
    public void readXml(XMLStreamReader parser, 
			SchemaAdapter adapter) throws XMLStreamException, SchemaException 
    {
        int eventCode;
        
        // Columns read here are appended to any already present rather than replacing them.
        if (null == columns) {
            columns = new ArrayList<SchemaColumn>();
        }
        
        this.visible = readBooleanAttribute(parser, null, "visible", true);
        // Any type value other than exactly "NATIVE" marks the table user-defined.
        nativeType = (0 == parser.getAttributeValue(null, "type").compareTo("NATIVE"));
        
        eventCode = parser.next();
        
        // Each Column's readXml must consume through its own end tag. Otherwise that tag would end
        // this table's loop early.
        while (eventCode != parser.END_ELEMENT) {
            if (eventCode == parser.START_ELEMENT) {
                checkElementName(parser, "Column");
                String mappedName = parser.getAttributeValue(null, "mappedName");
                SchemaColumn add2Tbl = adapter.lookupColumn(parser.getAttributeValue(null, "nativeName"),
                                parser.getAttributeValue(null, "simpleName"), upperCase);
                add2Tbl.setNormalizedName(mappedName);
                add2Tbl.readXml(parser);
                columns.add(add2Tbl);
            }
            eventCode = parser.next();
        }
    }
        
    public void writeXml(MetadataWriter writer) 
    throws XMLStreamException, SchemaException {
        writer.writeStartElement("Table");
        
        // Written as NATIVE or USER_DEFINED, matching the comparison in readXml.
        writer.writeAttribute("type", nativeType?"NATIVE":"USER_DEFINED");

        // mappedName is omitted when no normalized name is set.
        if (null != super.normalizedName) {
            writer.writeAttribute("mappedName", super.normalizedName);
        }
        writer.writeAttribute("nativeName", super.nativeName);
        writer.writeBooleanAttribute("visible", visible);
        writeAttributes(writer);
        // Only the flattened visible list is written, and it is built on demand.
        if (null == visibleColumns) {
            this.getVisibleColumns();
        }
        for (SchemaColumn col: visibleColumns) {
            col.writeXml(writer);
        }
        writer.writeEndElement();

    }
    
    public void writeAttributes(MetadataWriter writer) throws XMLStreamException {
	; // Dummy Routine for use by subclasses
    }
    public void readAttributes(XMLStreamReader parser) throws XMLStreamException {
	 ; // Dummy Routine for use by subclasses.
    }

    /**
     * Return the size of each native record, min 0 even if the table
     * has no records currently.
     */
    public int getRecordSize() throws SchemaException {
        // A result of -1 means the size could not be determined. The direct -1 returns are not
        // cached, so they are retried on the next call.
        int ret = 0;
        
        if (null != this.cachedSize) {
            return this.cachedSize;
        }
        
        // Columns are loaded through getColumns first. A table with no columns reports 0 and
        // caches it.
        if ((null == this.getColumns()) || this.columns.isEmpty()) {
            return (this.cachedSize = 0);
        }
        // Native tables sum the widths of the non-null stats of the "_id" column. For example,
        // widths 4 and 8 plus one null entry give 12.
        if (this.getNativeType()) {
            int statCnt;
            SchemaColumn guid = this.abbreviate("_id");
            if (null == guid) {
                return -1;
            }
            statCnt = guid.getStatCount();
            
            for (int i = 0; i < statCnt; ++i) {
                if (null != guid.stats[i]) {
                    ret += guid.stats[i].width;
                }
            }
            
            this.cachedSize = ret;
            
            return this.cachedSize;
        }
        
        else {
            List<SchemaColumn> cols = this.getColumns();
            SchemaTable mom = null;
            List<SchemaTable> dbTables;
            boolean sentinel = false;
            String tablePrim = null;
            
            // The first column with no foreign table that is a normalized array marks this table
            // as derived. Its native name identifies the array column in the parent.
            for (SchemaColumn col: cols) {
                if ((col.foreignTable == null) && col.normalizedArray) {
                    sentinel = true;
                    tablePrim = col.getNativeName();
                    break;
                }
            }
            
            if (sentinel) { // find primary table from which this one is derived
                dbTables = this.database.getTables();
                
                // The parent is the native table with the same native name as this one.
                for (SchemaTable tab: dbTables) {
                    if (tab.getNativeType() && tab.getNativeName().equals(this.getNativeName())) {
                        mom = tab;
                        break;
                    }
                }
                
                if (null == mom) {
                    return -1;
                }
                
                // The size is the sum of the stat widths of every child of the array column in the
                // parent.
                SchemaColumn arrayCol = mom.abbreviate(tablePrim);
                if (null == arrayCol) {
                    return -1;
                }
                List<SchemaColumn> keys = arrayCol.getChildren();
                int statCnt;
                
                for (SchemaColumn key: keys) {
                    statCnt = key.getStatCount();
                    
                    for (int i = 0; i < statCnt; ++i) {
                        if (null != key.stats[i]) {
                            ret += key.stats[i].width;
                        }
                    }
                }
                
                this.cachedSize = ret;                
                return this.cachedSize;
            }
            else { // find the native table of the same name and use its record size
                dbTables = this.database.getTables();
                
                for (SchemaTable tab: dbTables) {
                    if (tab.getNativeType() && tab.getNativeName().equals(this.getNativeName())) {
                        // Whatever the native table returns is cached here, including -1.
                        this.cachedSize = tab.getRecordSize();
                        return this.cachedSize;
                    }
                }
                
                return -1;
            }
        }
    }
    
    /**
     * Append a column, also to the visible columns if those were already built.
     */
    public void addColumn(SchemaColumn toAdd) throws SchemaException {
        // Adding before getColumns leaves columns non-null, so the loader is never consulted
        // afterwards.
        if (null == columns) {
            columns = new ArrayList<SchemaColumn>();
            columns.add(toAdd);
        }
        else {
            columns.add(toAdd);
        }
        
        // If visible columns are not built yet, they will pick this column up from columns later.
        if (null != visibleColumns) {
            visibleColumns.add(toAdd);
        }
    }
    
    /***
     * Makes a unique column name from what is passed by appending
     * "__" and a counter starting at 1 if the name is already taken.
     */
    public String uniqueColumnName(String name) throws SchemaException {
        // Names are compared against normalized names, children included. If "Name" and "Name__1"
        // are taken, the result is "Name__2".
        String ret = name;
        
        if (null == findColumn(name, false)) {
            return ret;
        }
        else {
            ret += "__";
        }
        
        for (int i = 1; ; ++i) {
            String suffix = ret + i;
            if (null == findColumn(suffix, false)) {
                ret = suffix;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Find a column by alias
     */
    public SchemaColumn findColumnByAlias(String alias, SchemaTable foo) throws SchemaException {
        this.getColumns();
        
        // Only top-level columns are compared, using their names qualified relative to foo.
        for (SchemaColumn sc: columns) {
            if (sc.getQualifiedName(foo).equals(alias)) {
                return sc;
            }
        }
        
        return null;
    }
}
