/*
 * Holds one schema and a list of its tables that is filled lazily. The list starts unset:
 * loadTables fills it from the provider, or with an empty list when there is no provider.
 * getTables, findTable, findNativeTable and writeXml trigger that load on first use. readXml
 * instead builds the list from "Table" elements, with the adapter supplying each table object.
 * writeXml emits a MappedSchema element followed by each table.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetadataWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

/**
 * This class implements a database schemaname.
 */
public class MappedSchema extends SchemaNode
	{
	static String revisionTag = "$Revision$";
	SchemaProvider provider;
	/**
	 * Null means not yet loaded, which is the signal getTables uses to call loadTables.
	 */
	ArrayList<SchemaTable> tables;

	public MappedSchema(String nativeName, SchemaProvider metaDatabase, boolean uppercase)
		{
		super(nativeName, uppercase);
		this.provider = metaDatabase;
		}

	public void loadTables() throws SchemaException
		{
		if(provider==null){
			this.tables = new ArrayList<SchemaTable>();
		}else{
			// Replaces the whole list, discarding any tables added earlier through addTable.
			this.tables = provider.getTables(this);
		}
		}

	public void addTable(SchemaTable table)
		{
		// A list created here is non-null, so a later getTables will no longer ask the provider
		// for tables.
		if (null == tables)
			tables = new ArrayList<SchemaTable>();
		tables.add(table);
		}

	public void removeTable(SchemaTable table)
		{
		if (null == tables)
			return;
		tables.remove(table);
		}

	public ArrayList<SchemaTable> getTables() throws SchemaException
		{
		if (null == tables)
			{
			loadTables();
			}
		return tables;
		}

	public SchemaTable findTable(String name, boolean useNativeName) throws SchemaException
		{
		String currentName;
		// Called only for its side effect of making sure the tables field is loaded.
		getTables();
		for (SchemaTable tbl : tables)
			{
			// Tables with a null name are skipped; the match is exact and case-sensitive, and the
			// first match wins.
			currentName = useNativeName ? tbl.getNativeName() : tbl.getNormalizedName();
			if (null != currentName && currentName.equals(name))
				{
				return tbl;
				}
			}
		return null;
		}

	public SchemaTable findNativeTable(String name) throws SchemaException
		{
		getTables();
		for (SchemaTable tbl : tables)
			{
			// Only tables flagged as native can match, and name must be non-null because equals is
			// called on it.
			if (tbl.getNativeType() && name.equals(tbl.getNativeName()))
				{
				return tbl;
				}
			}
		return null;
		}

	public void readXml(XMLStreamReader parser, SchemaAdapter adapter) throws XMLStreamException,
			SchemaException
		{
		String mappedName;
		String nativeName;
		SchemaTable tbl;
		int event;

		if (null == tables)
			tables = new ArrayList<SchemaTable>();
		visible = readBooleanAttribute(parser, null, VISIBLE, true);
		// The loop stops at the first END_ELEMENT it sees, so each table's readXml must consume
		// its own element through its closing tag.
		for (event = parser.next(); event != XMLStreamReader.END_ELEMENT; event = parser.next())
			{
			switch (event)
				{
				case XMLStreamReader.START_ELEMENT:
					{
					expectElement(parser, "Table");
					mappedName = parser.getAttributeValue(null, MAPPED_NAME);
					nativeName = parser.getAttributeValue(null, NATIVE_NAME);
					tbl = adapter.lookupTable(nativeName, this, this.upperCase);
					// The check runs before the table is added, so the first entry for a native
					// name is native and repeats are not; for example, a second "Orders" entry
					// gets false.
					tbl.setNativeType(!hasTableNamed(nativeName));
					tbl.setNormalizedName(mappedName);
					tbl.readXml(parser, adapter);
					tables.add(tbl);
					break;
					}
				}
			}
		}

	private final boolean hasTableNamed(String name) {
		String attr;
		for (SchemaTable t : tables){
			if(null != (attr = t.getNativeName()) && 0==attr.compareTo(name)){
				return true;
			}
		}
		return false;
	}

	public void writeXml(MetadataWriter writer) throws XMLStreamException,
			SchemaException
		{
		writer.writeStartElement("MappedSchema");
		writer.writeAttribute("name", getNativeName());
		writer.writeAttribute(VISIBLE, visible);

		// Extra attributes from subclasses must be written here, before any child Table element is
		// started.
		writeExtraXml(writer);;
		// getTables may load from the provider, and the result is checked for null before the
		// loop.
		if (null != getTables())
			for (SchemaTable table : tables)
				{
				table.writeXml(writer);
				}
		writer.writeEndElement();
		}

	public void writeExtraXml(MetadataWriter writer) throws XMLStreamException {
	}

	@Override
	public void copyBase(SchemaNode node)
		{
		super.copyBase(node);
		}
	} // class MappedSchema
