package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class for a relation from a metadata node through one or more key parts.
 *
 */
public abstract class AbstractRelation extends BaseMetadata {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	/**
	 * The parent/container to this object.
	 */
	protected MetadataNode parent;
	
	/**
	 * The length is fixed at construction. getKeyPart() indexes slot 0 directly, so a relation
	 * with zero key parts throws.
	 */
	protected final NativeField[] keyParts;
	
	/**
	 * Defaults to true, and persist() writes canNavigate only when false, so a missing attribute
	 * reads back as navigable.
	 */
	protected boolean navigable = true;
	
	protected AbstractRelation(MetadataNode parent, int keyCount) {
		this.parent = parent;
		keyParts = new NativeField[keyCount];
	}
	
	protected void readFromXml(XMLStreamReader reader) throws XMLStreamException {
		name = reader.getAttributeValue(null, "name");
		navigable = getAttributeValue(reader, null, "canNavigate", true);
	}
	
	/**
	 * Writes attributes only. The caller must have just opened the element and must write any
	 * child elements after this returns.
	 */
	void persist(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeAttribute("name", this.name);
		
		if ( ! navigable) {
			writer.writeAttribute("canNavigate", "false");
		}
		
		// Omitted for a single key part, so an absent keyParts attribute stands for one.
		if (keyParts.length > 1) {
			writer.writeAttribute("keyParts", Integer.toString(keyParts.length));
		}
		
		persistNativeAttributes(writer);
	}
	
	/**
	 * If nested classes need to add additional attributes/elements to the persisted
	 * element, they can override this method. This will even work for ParentRelation.
	 */
	protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {}
	
	public MetaObject getDatabase() {
		return parent.getRoot();
	}
	
	public MetadataNode getParent() {
		return parent;
	}
	
	public NativeField getKeyPart() {
		return keyParts[0];
	}

	public NativeField getKeyPart(int i) {
		return keyParts[i];
	}

	public int getKeyPartCount() {
		return keyParts.length;
	}
	
	public void setKeyPart(int i, MetaNode field) {
		keyParts[i] = (NativeField)field;
	}
	
	public boolean isNavigable() {
		return navigable;
	}
	
	public void setNavigable(boolean navigable) {
		this.navigable = navigable;
	}
}
