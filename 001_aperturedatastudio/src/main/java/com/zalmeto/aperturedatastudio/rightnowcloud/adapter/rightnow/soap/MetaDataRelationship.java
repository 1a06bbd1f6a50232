/*
 * Reads one Relationships element describing a link between a metadata class and another class:
 * cardinality, key attributes and key type for both sides, a name, navigability and the other
 * class's qualified name. Children are read strictly in a fixed order, each expected right after
 * the previous one, so a missing or reordered child makes require or the named reads throw. Key
 * attribute lists arrive as comma-separated text and are split by parseStringList.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

public class MetaDataRelationship extends SoapElement {
	protected Cardinality myCardinality;
	/**
	 * Has no setter; parsing appends to this list, and the getter returns it live.
	 */
	protected ArrayList<String> myKeyAttributes = new ArrayList<>();
	protected KeyType myKeyType;
	protected String name;
	protected Navigability navigability;
	protected Cardinality otherClassCardinality;
	protected ArrayList<String> otherClassKeyAttributes = new ArrayList<>();
	protected KeyType otherClassKeyType;
	protected QualifiedType otherClassName;

	public Cardinality getMyCardinality() {
		return this.myCardinality;
	}

	public void setMyCardinality(Cardinality myCardinality) {
		this.myCardinality = myCardinality;
	}

	public ArrayList<String> getMyKeyAttributes() {
		return this.myKeyAttributes;
	}

	public KeyType getMyKeyType() {
		return this.myKeyType;
	}

	public void setMyKeyType(KeyType myKeyType) {
		this.myKeyType = myKeyType;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Navigability getNavigability() {
		return this.navigability;
	}

	public void setNavigability(Navigability navigability) {
		this.navigability = navigability;
	}

	public Cardinality getOtherClassCardinality() {
		return this.otherClassCardinality;
	}

	public void setOtherClassCardinality(Cardinality otherClassCardinality) {
		this.otherClassCardinality = otherClassCardinality;
	}

	public ArrayList<String> getOtherClassKeyAttributes() {
		return this.otherClassKeyAttributes;
	}

	public KeyType getOtherClassKeyType() {
		return this.otherClassKeyType;
	}

	public void setOtherClassKeyType(KeyType otherClassKeyType) {
		this.otherClassKeyType = otherClassKeyType;
	}

	public QualifiedType getOtherClassName() {
		return this.otherClassName;
	}

	public void setOtherClassName(QualifiedType otherClassName) {
		this.otherClassName = otherClassName;
	}

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException {

		// The first child must come right after the Relationships start tag.
		stream.next();
		stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "MyCardinality");
		this.myCardinality = Cardinality.fromValue(readString(stream, context));

		parseStringList(stream, context, "MyKeyAttributes", this.myKeyAttributes);

		stream.next();
		stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "MyKeyType");
		this.myKeyType = KeyType.fromValue(readString(stream, context));

		// Name uses the named read, which is given its expected namespace and tag instead of a
		// require here.
		this.name = readNamedString(stream, context, "urn:metadata.ws.rightnow.com/v1_4", "Name");

		stream.next();
		stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "Navigability");
		this.navigability = Navigability.fromValue(readString(stream, context));

		stream.next();
		stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "OtherClassCardinality");
		this.otherClassCardinality = Cardinality.fromValue(readString(stream, context));

		parseStringList(stream, context, "OtherClassKeyAttributes", this.otherClassKeyAttributes);

		stream.next();
		stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "OtherClassKeyType");
		this.otherClassKeyType = KeyType.fromValue(readString(stream, context));

		stream.next();
		stream.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "OtherClassName");

		// QualifiedType parses from the OtherClassName start tag the reader is now on.
		this.otherClassName = new QualifiedType();
		this.otherClassName.parseElement(stream, context);

		// The element must end right after OtherClassName; any further child makes require throw.
		stream.next();
		stream.require(XMLStreamConstants.END_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "Relationships");
	}

	/**
	 * Splits the text on commas without trimming and appends each piece: "Id,Name" adds "Id" and
	 * "Name", "Id, Name" adds " Name" with its space, an empty text adds one empty string, and
	 * trailing empty pieces are dropped, so "Id,," adds only "Id".
	 */
	final void parseStringList(XMLStreamReader stream, RequestContext context, String listTag, ArrayList<String> list) throws XMLStreamException {
		String values = readNamedString(stream, context, "urn:metadata.ws.rightnow.com/v1_4", listTag);
		String[] split = values.split(",");
		for (int index = 0; index < split.length; index++)
			list.add(split[index]);
	}
}
