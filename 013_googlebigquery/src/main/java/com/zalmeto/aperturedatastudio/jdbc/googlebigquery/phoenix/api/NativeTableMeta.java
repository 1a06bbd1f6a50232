package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.FieldMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A remote table: its fields, request paths, paging and the operations it allows.
 */
public abstract class NativeTableMeta extends MetaObject {
	private static final String NS = "http://datadirect.com/cloud/native/zephyr";

	protected final ApiFactory apiFactory;
	private final List<FieldMetadata> fields = new ArrayList<>();
	private boolean insertable = true;
	private boolean updatable = true;
	private boolean deletable = true;

	public NativeTableMeta(MetaCatalog catalog) {
		this.parent = catalog;
		this.apiFactory = catalog == null ? null : catalog.getFactory();
	}

	public ApiFactory getFactory() {
		return apiFactory;
	}

	/**
	 * @return a new field of this table with the given name
	 */
	public abstract ColumnContext createNativeMetaField(TableMetadata tm, String fieldName);

	public abstract Paging getPagingInfo();

	public abstract ZephyrPath[] getPaths();

	public String getSingularName() {
		return getName();
	}

	/**
	 * @return the rows asked for per request; 2000 when the paging gives no size
	 */
	public int getMaximumPageSize() {
		Paging paging = getPagingInfo();
		return paging == null ? 2000 : paging.getMaximumPageSize();
	}

	public void setFields(Collection<? extends FieldMetadata> col) {
		fields.clear();
		fields.addAll(col);
	}

	public void addFields(List<FieldMetadata> col) {
		fields.addAll(col);
	}

	public List<FieldMetadata> getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.size();
	}

	public boolean canInsert() {
		return insertable;
	}

	public void canInsert(boolean value) {
		insertable = value;
	}

	public boolean canUpdate() {
		return updatable;
	}

	public void canUpdate(boolean value) {
		updatable = value;
	}

	public boolean canDelete() {
		return deletable;
	}

	public void canDelete(boolean value) {
		deletable = value;
	}

	/**
	 * Reads the attributes written by persistNativeAttributes: the name and the operations
	 * turned off.
	 */
	protected void parse(XMLStreamReader xml) throws XMLStreamException {
		String n = xml.getAttributeValue(null, "name");
		if (n != null) {
			setName(n);
		}
		insertable = !"false".equals(xml.getAttributeValue(NS, "insertable"));
		updatable = !"false".equals(xml.getAttributeValue(NS, "updatable"));
		deletable = !"false".equals(xml.getAttributeValue(NS, "deletable"));
	}

	/**
	 * Writes the operations that are turned off; allowed is the default.
	 */
	protected void persistNativeAttributes(XMLStreamWriter xml) throws XMLStreamException {
		if (!insertable) {
			xml.writeAttribute("z", NS, "insertable", "false");
		}
		if (!updatable) {
			xml.writeAttribute("z", NS, "updatable", "false");
		}
		if (!deletable) {
			xml.writeAttribute("z", NS, "deletable", "false");
		}
	}
}
