/*
 * Reads one MetaDataAttributeList element into the description of a single metadata attribute: its
 * type, length and value limits, nullability, pattern and access level for create, destroy, get
 * and update. parseElement takes child elements in any order and dispatches each by local name to
 * a string, boolean or long read, converting type and access-level text through DataType and
 * SoapAccessLevel. A repeated child overwrites the earlier value, and unknown children are logged
 * at CONFIG level and skipped.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaDataAttribute extends SoapElement {

	/**
	 * Converted from the DataType element text by DataType.fromTypeName, while dataTypeName keeps
	 * the DataTypeName element text as read.
	 */
	protected DataType dataType;
	protected String dataTypeName;
	protected String metaDataLink;
	/**
	 * This flag and the other boolean flags stay false when their element is absent from the
	 * response.
	 */
	protected boolean deprecated;
	protected String description;
	/**
	 * Boxed so that a limit missing from the response stays null instead of zero.
	 */
	protected Long maxLength;
	protected Long maxValue;
	protected Long minValue;
	protected String name;
	protected boolean nullable;
	protected String pattern;
	/**
	 * Each usage level is converted from element text by SoapAccessLevel.fromValue.
	 */
	protected SoapAccessLevel usageOnCreate;
	protected SoapAccessLevel usageOnDestroy;
	protected SoapAccessLevel usageOnGet;
	protected SoapAccessLevel usageOnUpdate;
	protected boolean usedAsName;

	public DataType getDataType() {
		return this.dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getDataTypeName() {
		return this.dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getMetaDataLink() {
		return this.metaDataLink;
	}

	public boolean isDeprecated() {
		return this.deprecated;
	}

	public String getDescription() {
		return this.description;
	}

	public Long getMaxLength() {
		return this.maxLength;
	}

	public void setMaxLength(Long maxLength) {
		this.maxLength = maxLength;
	}

	public Long getMaxValue() {
		return this.maxValue;
	}

	public Long getMinValue() {
		return this.minValue;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isNullable() {
		return this.nullable;
	}

	public String getPattern() {
		return this.pattern;
	}

	public SoapAccessLevel getUsageOnCreate() {
		return this.usageOnCreate;
	}

	public void setUsageOnCreate(SoapAccessLevel usageOnCreate) {
		this.usageOnCreate = usageOnCreate;
	}

	public SoapAccessLevel getUsageOnDestroy() {
		return this.usageOnDestroy;
	}

	public void setUsageOnDestroy(SoapAccessLevel usageOnDestroy) {
		this.usageOnDestroy = usageOnDestroy;
	}

	public SoapAccessLevel getUsageOnGet() {
		return this.usageOnGet;
	}

	public void setUsageOnGet(SoapAccessLevel usageOnGet) {
		this.usageOnGet = usageOnGet;
	}

	public SoapAccessLevel getUsageOnUpdate() {
		return this.usageOnUpdate;
	}

	public void setUsageOnUpdate(SoapAccessLevel usageOnUpdate) {
		this.usageOnUpdate = usageOnUpdate;
	}

	public boolean isUsedAsName() {
		return this.usedAsName;
	}

	@Override
	final void parseElement(XMLStreamReader stream, RequestContext context) throws XMLStreamException {

		// Text and other non-element events are ignored; the loop ends at the first end tag it
		// reads, so every typed read must consume its whole child including the end tag.
		for (int eventType = stream.next(); eventType != XMLStreamConstants.END_ELEMENT; eventType = stream.next()) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String element = stream.getLocalName();
				// Matching is by local name only; the namespace of the child is not checked.
				if (element == "DataType")
					this.dataType = DataType.fromTypeName(readString(stream, context));
				else if (element == "DataTypeName")
					this.dataTypeName = readString(stream, context);
				else if (element == "MetaDataLink")
					this.metaDataLink = readString(stream, context);
				else if (element == "IsDeprecated")
					this.deprecated = readBoolean(stream, context);
				else if (element == "Description")
					this.description = readString(stream, context);
				else if (element == "MaxLength")
					this.maxLength = readLong(stream, context);
				else if (element == "MaxValue")
					this.maxValue = readLong(stream, context);
				else if (element == "MinValue")
					this.minValue = readLong(stream, context);
				else if (element == "Name")
					this.name = readString(stream, context);
				else if (element == "Nullable")
					this.nullable = readBoolean(stream, context);
				else if (element == "Pattern")
					this.pattern = readString(stream, context);
				else if (element == "UsageOnCreate")
					this.usageOnCreate = SoapAccessLevel.fromValue(readString(stream, context));
				else if (element == "UsageOnDestroy")
					this.usageOnDestroy = SoapAccessLevel.fromValue(readString(stream, context));
				else if (element == "UsageOnGet")
					this.usageOnGet = SoapAccessLevel.fromValue(readString(stream, context));
				else if (element == "UsageOnUpdate")
					this.usageOnUpdate = SoapAccessLevel.fromValue(readString(stream, context));
				else if (element == "UsedAsName")
					this.usedAsName = readBoolean(stream, context);
				else {
					// The isLoggable check avoids building the message string when CONFIG logging
					// is off.
					Logger logger = context.getLogger();
					if (logger.isLoggable(Level.CONFIG))
						context.getLogger().logp(Level.CONFIG, logger.getName(), "ElementMetaDataAttribute.parse", "Unhandled attribute element: " + element);
					// Skipping the whole unknown child keeps its nested elements from being
					// dispatched as attributes.
					skipElement(stream);
				}
			}
		}
		// The loop must have stopped on this attribute's own end tag; require throws otherwise.
		stream.require(XMLStreamConstants.END_ELEMENT, "urn:metadata.ws.rightnow.com/v1_4", "MetaDataAttributeList");
	}

	public void setNullable(boolean flag) {
		this.nullable = flag;
	}
}
