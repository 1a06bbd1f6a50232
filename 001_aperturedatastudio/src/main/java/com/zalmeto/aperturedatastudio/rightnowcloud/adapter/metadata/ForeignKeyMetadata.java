package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * A relationship owned by the parent table. It points to a child table and field that are named in
 * the XML and resolved to objects only after all tables are parsed.
 */
public class ForeignKeyMetadata extends RelationBase {
    static String revision = "$Revision$";

    protected String childObjectName;
    private MetaDataObject childTable;
    
    protected String childFieldName;
    private MetaDataAttribute childField;
    
    protected boolean cascadeDelete;

    /**
     * Initializes the foreign key metadata.
     * @param parent  The parent table (owner of this relationship)
     * @param field  The parent column or primaryKey holder
     */
    protected ForeignKeyMetadata(final MetaDataObject parent, final MetaDataAttribute field) {
        super(parent, field);
    }
    
    /**
     * Parses the foreign key relationship - reading all values to be resolved
     * before the schema is ready.
     */
    @Override
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        super.parse(reader);
        // Only the names are kept here, since the child table may appear later in the XML than its
        // parent.
        childObjectName = reader.getAttributeValue(null, "childObject");
        childFieldName = reader.getAttributeValue(null, "childField");
        
        // Defaults to false when the attribute is absent.
        cascadeDelete = readBooleanAttribute(reader, null, "cascadeDelete", false);
        
        int eventType;
        // Skips to the end tag. The element must have no child elements, or the loop would stop at
        // a child's end tag.
        for( eventType = reader.next() ; eventType != XMLStreamReader.END_ELEMENT ; eventType = reader.next() ) {
        }
    }

    /**
     * @return The child table of this relationship.
     */
    public MetaDataObject getChildTable() { return childTable;}
    
    /**
     * The foreign key field that mathes the child table.
     * @return The column in the child table that matches our entries.
     */
    public MetaDataAttribute getChildField() { return childField;}
    
    /**
     * Whether child records are deleted together with the parent record.
     * @return True when we want to delete the child records.
     */
    public boolean isCascadeDelete() {
        return cascadeDelete;
    }
    
    /**
     * Resolution step is done from the native metadata root, when all objects
     * have been created and parsed.
     * @throws SchemaException
     */
    final void resolve() throws SchemaException {
        // The lookup goes through the owning NativeMetadata, so its upper-case name setting
        // applies.
        childTable = super.parentTable.getOwner().getTableByName(childObjectName);
        
        if(null == childTable)
            throw ErrorFactory.syntaxError(super.parentTable.getName(), super.name,  childObjectName);
        
        childField = childTable.getColumnByName(childFieldName);
        
        // A missing child field is tolerated unless the relationship is required. getChildField
        // then returns null.
        if(null == childField && super.required)
            throw ErrorFactory.parseError(super.parentTable.getName(), super.name, childFieldName);
    }
 }//ForeignKeyMetadata
