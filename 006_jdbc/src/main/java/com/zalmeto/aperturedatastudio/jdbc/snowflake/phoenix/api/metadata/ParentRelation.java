/*
 * Links a metadata node to its parent object, or to a complex field inside it, through one or more
 * key parts. Reading XML stores the parent package, object and complex path by name, resolves the
 * own key parts at once and keeps the parent-side key paths. resolve later finds the parent
 * container and parent key fields. It must succeed, or setParentContainer be called, before
 * persist writes a Parent element with one KeyPart child per key part.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * The parent relation is the "glue" that lets us look up parent records.
 *
 */
public class ParentRelation extends AbstractRelation {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	/**
	 * The resolved parent container, distinct from the inherited parent that owns this relation;
	 * it stays null until resolve or setParentContainer sets it.
	 */
	private MetadataNode parent2;
	private final NativeField[] keyFields;
	
	protected boolean resolved;
	protected MetaPath parentComplexPath;
	protected String parentObjectName;
	protected String parentPackageName;	
	
	/**
	 * The paths of the parent's key fields, resolved against the parent object.
	 */
	protected final MetaPath[] parentKeyPaths;
	/**
	 * The paths read for the own key parts; persist falls back to them for any key part that did
	 * not resolve to a field.
	 */
	private final MetaPath[] keyPartPaths;

	

	/**
	 * The parent object/parent field is resolved later by resolve().
	 * 
	 * @param parent
	 * @param keyCount
	 */
	public ParentRelation(MetaObject parent, int keyCount) {
		super(parent, keyCount);
		parentKeyPaths = new MetaPath[keyCount];
		keyPartPaths = new MetaPath[keyCount];
		keyFields = new NativeField[keyCount];
	}

	@Override
	protected void readFromXml(XMLStreamReader reader) throws XMLStreamException {
		super.readFromXml(reader);

		parentComplexPath = MetaPath.parse(reader.getAttributeValue(null, "parentComplex"));
		parentObjectName = MetaPath.unescape(reader.getAttributeValue(null, "parentObject"));
		parentPackageName = MetaPath.unescape(reader.getAttributeValue(null, "parentPackage"));
		// Each KeyPart start element fills the next index, and readKeyPart consumes up to that
		// KeyPart's end, so the loop stops at this element's own end. Any other child element
		// fails require, and there must be no more KeyPart elements than the key count given to
		// the constructor.
		for (int i = 0, token = reader.next(); token != END_ELEMENT; token = reader.next()) {
			if (token == START_ELEMENT) {
				reader.require(START_ELEMENT, null, "KeyPart");
				readKeyPart(reader, i++);
			}
		}
	}
	
	protected void readKeyPart(XMLStreamReader reader, int i) throws XMLStreamException {
		MetaPath path = MetaPath.parse(reader.getAttributeValue(null, "path"));
		MetaPath parentKeyPath = MetaPath.parse(reader.getAttributeValue(null, "parentKeyPath"));
		
		// Own key parts are resolved right away against the root of the owning node; persist
		// handles a null result here by writing the stored path instead.
		keyParts[i] = (NativeField)path.resolve(parent.getRoot(), false);
		keyPartPaths[i] = path;
		parentKeyPaths[i] = parentKeyPath;
		// skip to the end of the KeyPart element
		for (int token = reader.getEventType(); token != END_ELEMENT; token = reader.next());
	}

	@Override
	void persist(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("Parent");
		super.persist(writer);
		// parent2 is dereferenced here, so resolve must have found it or setParentContainer must
		// have set it. parentComplex is written only when the parent is a field rather than the
		// object.
		writer.writeAttribute("parentObject", MetaPath.escape(parent2.getRoot().name));
		if (parent2 instanceof MetadataField) {
			writer.writeAttribute("parentComplex", ((MetadataField)parent2).typeRef.serialize());
		}
		writer.writeAttribute("parentPackage", MetaPath.escape(parent2.getRoot().getMetaPackage().name));
		for (int i=0; i < keyParts.length; i++) {
			writer.writeEmptyElement("KeyPart");
			writer.writeAttribute("path", keyParts[i] != null ? keyParts[i].typeRef.serialize() : keyPartPaths[i].serialize());
			writer.writeAttribute("parentKeyPath", parentKeyPaths[i].serialize());
		}
		writer.writeEndElement();
	}
	
	public MetadataField getParentComplex() {
		return parent2 instanceof MetadataField ? (MetadataField)parent2 : null;
	}
	
	public MetaObject getParentObject() {
		return parent2 == null ? null : parent2.getRoot();
	}
	
	/**
	 * Gets the parent object's metapackage.
	 */
	public MetaPackage getParentPackage() {
		return parent2.getRoot().metaPackage;
	}
	
	public NativeField getKeyField() {
		return keyFields[0];
	}
	
	public NativeField getKeyField(int i) {
		return keyFields[i];
	}

	public void setParent(String parentObjectName, MetaPath parentComplexPath) {
		this.parentComplexPath = parentComplexPath;
		this.parentObjectName = parentObjectName;
	}

	
	/**
	 * This is the name of the parent object (collection).
	 */
	public void setParentObjectName(String parentObjectName) {
		// Clearing the complex path makes resolve take the object itself as the parent container.
		this.parentComplexPath = null;
		this.parentObjectName = parentObjectName;
	}
	
	public void setParentPackageName(String parentPackageName) {
		this.parentPackageName = parentPackageName;
	}
	
	public void setKeyPath(int i, MetaPath keyPath) {
		this.parentKeyPaths[i] = keyPath;
	}
	
	public void setKeyPathName(int i, String keyName) {
		this.parentKeyPaths[i] = new MetaPath(keyName, ColumnType.simpleOrdinal);
	}
	
	public void setParentContainer(MetadataNode parent) {
		this.parent2 = parent;
	}
	
	public void setKeyField(int i, NativeField field) {
		keyFields[i] = field;
	}
	
	/**
	 * Resolves the parent package, the parent container and the key fields by name.
	 * Returns false if any of them cannot be found.
	 */
	boolean resolve(AbstractPhoenixAdapter adapter) {
		// Without a package name, the owning object's own package is used. The parent object is
		// looked up by name, then narrowed by the complex path when one is set. Returns false at
		// the first lookup that fails, leaving any key fields set before it in place.
		NativeMetaDatabase nativeDB = parent.getRoot().getDatabase();
		MetaPackage metaPackage = parentPackageName == null ?  parent.getRoot().metaPackage : 
																	nativeDB.getMetaPackage(parentPackageName);
		if (metaPackage == null) {
			return false;
		}
		MetaObject collection;
		
		if (this.parentComplexPath == null) {
			// in this case the parent is the object collection
			collection = metaPackage.getObjectByName(parentObjectName);
			this.parent2 = collection;
		} else {
			collection = metaPackage.getObjectByName(parentObjectName);
			this.parent2 = (MetadataNode)parentComplexPath.resolve(collection, false);
		}
		
		if (parent2 == null) {
			return false;
		}

		// Parent key paths resolve against the whole parent object, not against the complex field
		// chosen as parent2.
		for (int i=0; i < parentKeyPaths.length; i++) {
			keyFields[i] = (NativeField)parentKeyPaths[i].resolve(collection, false);
			if (keyFields[i] == null) {
				return false;
			}
		}
		
		return true;
	}
}
