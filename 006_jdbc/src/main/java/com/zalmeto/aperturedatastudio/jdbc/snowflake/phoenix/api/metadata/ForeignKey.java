/*
 * Models a foreign-key relation read from XML: each KeyPart element gives a parent-side key path
 * and a child-side key path, while attributes name the child package, object and optional complex
 * field. readFromXml fills only names and paths, and resolve later turns them into the child node
 * and the child columns, looking up the package through the parent's database. persist reads the
 * resolved child, so resolve or setChild must run before it. The parent key parts, child key paths
 * and columns are parallel arrays indexed by key-part position.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ForeignKey extends AbstractRelation {
	static String footprint = "$Revision$";
    /**
     * Child-side path for each key part, resolved against the child object into columns by
     * resolve.
     */
    protected final MetaPath[] childKeyPaths;
    /**
     * Kept so persist can still write a key part's path when resolving it in parseKeyPart gave
     * null.
     */
    private final MetaPath[] keyPartPaths;
    protected MetaPath childComplex;
    /**
     * Name-based description of the child, set from XML or the setters and read only by resolve.
     */
    protected String childObjectName;
    protected String childPackageName;

    /**
     * The child object or complex field the key refers to, set when the
     * relation is resolved.
     */
    private MetadataNode child;
    /**
     * Child-side fields, index-aligned with keyParts; filled by resolve or setColumn.
     */
    private final NativeField[] columns;
	protected boolean cascadeDelete;

    /**
     * keysSize fixes the length of every per-key array, so parsing more KeyPart elements or
     * passing a larger index to the setters throws ArrayIndexOutOfBoundsException.
     */
    public ForeignKey(MetadataNode parent, int keysSize) {
        super(parent, keysSize);
        childKeyPaths = new MetaPath[keysSize];
        keyPartPaths = new MetaPath[keysSize];
        columns = new NativeField[keysSize];
    }

    @Override
    protected void readFromXml(XMLStreamReader xmlReader) throws XMLStreamException {
        // The base attributes are read first while the reader still sits on the relation's start
        // element, so the attributes below are still readable.
        super.readFromXml(xmlReader);
        childComplex = MetaPath.parse(xmlReader.getAttributeValue(null, "childComplex"));
        childObjectName = MetaPath.unescape(xmlReader.getAttributeValue(null, "childObject"));
        childPackageName = MetaPath.unescape(xmlReader.getAttributeValue(null, "childPackage"));
        cascadeDelete = getAttributeValue(xmlReader, null, "cascadeDelete", false);

        // parseKeyPart leaves the reader on each KeyPart's end element, so the next END_ELEMENT
        // reached here closes the relation itself; any child element other than KeyPart makes
        // require throw.
        int event = xmlReader.next();
        int index = 0;
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                xmlReader.require(XMLStreamConstants.START_ELEMENT, null, "KeyPart");
                parseKeyPart(xmlReader, index++);
            }
            event = xmlReader.next();
        }
    }

    protected void parseKeyPart(XMLStreamReader xmlReader, int index) throws XMLStreamException {
        MetaPath mp = MetaPath.parse(xmlReader.getAttributeValue(null, "path"));
        MetaPath childMP = MetaPath.parse(xmlReader.getAttributeValue(null, "childKeyPath"));
        // Non-strict resolution from the parent's root may yield null, so the raw path is also
        // stored below.
        keyParts[index] = (NativeField) mp.resolve(parent.getRoot(),/* strict= */false);
        keyPartPaths[index] = mp;
        childKeyPaths[index] = childMP;
        // Advances to the KeyPart's END_ELEMENT, which is the next event for an empty element,
        // leaving the reader where the caller's loop expects.
        int event = xmlReader.getEventType();
        while (event != XMLStreamConstants.END_ELEMENT) {
            event = xmlReader.next();
        }
    }

    @Override
    void persist(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
        // All attributes must be written before the first KeyPart element, because StAX attributes
        // attach to the start tag currently open.
        xmlStreamWriter.writeStartElement("Child");
        super.persist(xmlStreamWriter);
        xmlStreamWriter.writeAttribute("childObject", MetaPath.escape(child.getRoot().name));
        // childComplex is only written when the child is a field rather than a whole object.
        if (child instanceof MetadataField) {
            xmlStreamWriter.writeAttribute("childComplex", ((MetadataField) child).typeRef.serialize());
        }
        xmlStreamWriter.writeAttribute("childPackage", MetaPath.escape(child.getRoot().getMetaPackage().name));
        if (cascadeDelete) {
            xmlStreamWriter.writeAttribute("cascadeDelete", "true");
        }
        for (int i = 0; i < keyParts.length; i++) {
            xmlStreamWriter.writeEmptyElement("KeyPart");
            // The resolved key part's typeRef wins; an unresolved part falls back to the path
            // parsed from XML.
            xmlStreamWriter.writeAttribute("path", keyParts[i] != null ? keyParts[i].typeRef.serialize() : keyPartPaths[i].serialize());
            xmlStreamWriter.writeAttribute("childKeyPath", childKeyPaths[i].serialize());
        }
        xmlStreamWriter.writeEndElement();
    }

    public MetadataField getChildComplex() {
        // Returns null when the child is a whole object.
        return child instanceof MetadataField ? (MetadataField) child : null;
    }

    public MetaObject getChildObject() {
        return child.getRoot();
    }
    
    public MetaPackage getChildPackage() {
    	return child.getRoot().metaPackage;
	}

    public NativeField getFirstColumn() {
        return columns[0];
    }

    public NativeField getColumn(int i) {
        return columns[i];
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }
    
    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }
    
    public void setChildComplexAndObject(String childObject, MetaPath childComplex) {
        this.childComplex = childComplex;
        this.childObjectName = childObject;
    }
    
    public void setChildObject(String childObject) {
        this.childComplex = null;
        this.childObjectName = childObject;
    }
    
    public void setChildPackage(String cpack) {
        this.childPackageName = cpack;
    }
    
    public void setChildKeyPath(int i, MetaPath childKeyPath) {
        this.childKeyPaths[i] = childKeyPath;
    }
    
	public void setChildKeyPathName(int i, String childKeyPathName) {
		// Builds the child path from a bare name using the simple column-type ordinal.
		this.childKeyPaths[i] = new MetaPath(childKeyPathName, ColumnType.simpleOrdinal);
	}

    public void setChild(MetadataNode child) {
        this.child = child;
    }

    public void setColumn(int i, NativeField field) {
        columns[i] = field;
    }

    /**
     * A null childPackageName means the parent's own package. Returns false when the package,
     * child object or complex field cannot be found, or when a key column is missing on a
     * navigable relation; non-navigable relations keep null entries in columns and still return
     * true.
     */
    boolean resolve(AbstractPhoenixAdapter server) {
        NativeMetaDatabase nativeDatabase = parent.getRoot().getDatabase();
        MetaObject obj;
        MetaPackage pack;
        if (childPackageName == null) {
            pack = parent.getRoot().metaPackage;
        }
        else {
            pack = nativeDatabase.getMetaPackage(childPackageName);
        }
        if (pack == null)
            return false;
        if (childComplex == null) {
            obj = pack.getObjectByName(childObjectName);
            child = obj;
        }
        else {
            obj = pack.getObjectByName(childObjectName);
            // The child becomes the complex field inside the object, yet the key columns below are
            // still resolved against the object.
            child = (MetadataNode) childComplex.resolve(obj, /* strict */false);
        }
        if (child == null) {
            return false;
        }

        for (int i = 0; i < childKeyPaths.length; i++) {
            columns[i] = (NativeField) childKeyPaths[i].resolve(obj, /* strict */false);
            if (columns[i] == null && navigable) {
                return false;
            }
        }
        return true;
    }
}
