package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ReverseRelationship;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Class that represents field collection of a RightNow SOAP object. It processes
 * the following metadata attributes:
 * <pre>{@code
 *  custom
 *  namespace
 *  metaDataClasses
 *  metaDataAtributes
 *  primaryObject
 * }</pre>
 */
public class RightNowObjectMetadata extends MetaDataObject {
	/** Static revision flag */
	private static String revision = "$Revision$";

	/** The custom object flag. */
	private boolean custom;

	/** The namespace of the object. */
	private String namespace;

	/** SQL name representing the class. */
	private String primaryObject;

	/**
	 * The metadata class names read from the comma separated metaDataClasses attribute.
	 */
	private LinkedList<String> metaDataClasses;

	/**
	 * The metadata attribute names read from the comma separated metaDataAtributes attribute.
	 */
	private LinkedList<String> metaDataAttributes;

	/**
	 * Instantiates a new right now object metadata.
	 *
	 * @param metaData the meta data
	 */
	public RightNowObjectMetadata(NativeMetadata metaData) {
		super(metaData);
	}

	/**
	 * @param reader reader that parses the metadata document.
	 */
	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		// A custom object must carry a namespace attribute. Its upper-cased form becomes the
		// object name, made unique when it is a reserved schema name.
		custom = readBooleanAttribute(reader, "http://datadirect.com/cloud/native/rightnow", "custom", false);
		namespace = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "namespace");
		if (custom) {
			//prevent namespace collisions
			setName(uniqueName(namespace.toUpperCase()));
		}

		// Split on commas without trimming, as for fields. The list is rebuilt on every read.
		metaDataClasses = new LinkedList<>();
		String textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "metaDataClasses");
		if(textValue != null)
			metaDataClasses.addAll(Arrays.asList(textValue.split(",")));

		metaDataAttributes = new LinkedList<>();
		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "metaDataAtributes");
		if(textValue != null)
			metaDataAttributes.addAll(Arrays.asList(textValue.split(",")));

		// When primaryObject is absent, the first metadata class is used instead. At least one
		// class must then be listed, or getFirst throws NoSuchElementException.
		primaryObject = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "primaryObject");

		if(primaryObject == null)
			primaryObject = metaDataClasses.getFirst();

		super.readAttributes(reader);
	}

	/**
	 * Appends a numeric suffix to a reserved name until it no longer matches
	 * a known namespace.
	 * @param name the name
	 * @return the unique name
	 */
	private final String uniqueName(String name)
	{
		// Names that are not reserved schemas come back unchanged. A reserved name gets "_1", "_2"
		// and so on until no visited namespace matches. For example, with "X" and "X_1" visited,
		// "X" becomes "X_2".
		String result = name;
		int suffix = 1;
		if(RightNowMetadata.RESERVED_SCHEMAS.contains(name))

			while(RightNowMetadata.visitedNamespaces.contains(result))
				result = name + "_" + Integer.toString(suffix ++);

		return result;
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject#createField(int)
	 */
	@Override
	protected MetaDataAttribute createField(int position) {
		return new RightNowFieldMetadata(this, position);
	}

	/**
	 * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject#createRelation(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute)
	 */
	@Override
	protected ReverseRelationship createRelation(MetaDataAttribute field) {
		return new RightNowRelationMetadata(this, field);
	}

	/**
	 * Checks if this object is a custom one.
	 *
	 * @return true, if the table is custom table
	 */
	public boolean isCustom() {
		return this.custom;
	}

	/**
	 * Gets the namespace of a custom object.
	 *
	 * @return the namespace of the custom object
	 */
	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * Returns the SQL object name.
	 *
	 * @return the sql name
	 */
	public String getSqlName() {
		return RightNowMetadata.stripNamespace(name);
	}

	/**
	 * Gets the meta data classes.
	 *
	 * @return the meta data classes
	 */
	public LinkedList<String> getMetaDataClasses() {
		return metaDataClasses;
	}

	/**
	 * Gets the meta data attributes.
	 *
	 * @return the meta data attributes
	 */
	public LinkedList<String> getMetaDataAttributes() {
		return metaDataAttributes;
	}

	/**
	 * Checks for multiple classes.
	 *
	 * @return true, if this object consist of multiple classes
	 */
	public boolean hasMultipleClasses() {
		// An object with one class or none reports false.
		return metaDataClasses.size() > 1;
	}

	/**
	 * Gets the SQL class name.
	 *
	 * @return the primary object SQL class name
	 */
	public String getPrimaryObject() {
		return primaryObject;
	}
}
