package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.FieldMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.RowMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaXml;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * @class MetaObject MetaObject.java "com/zalmeto/aperturedatastudio/jdbc/snowflake/phoenix/api/metadata/MetaObject.java"
 * A MetaObject is a database datastore that contains fields.
 * The fields may be NativeField objects or MetadataField objects.
 *
 * @see NativeMetaDatabase
 * @see MetaPackage
 * @see NativeField
 * @see MetadataField
 */
public abstract class MetaObject extends BaseMetadata
	implements RowMeta, MetadataNode
{
	/**
	 * The <code>footprint</code> variable identifies the version of this file
	 */
	static String footprint = "$Revision$";

	/**
	 * The metaPackage object that this object is a member of
	 */
	protected MetaPackage metaPackage;

	/**
	 * canInsert, canUpdate, canDelete, canQuery, canQueryDeleted, isNew,
	 * optimizeIN, useDataPage, mustReplace, isExcluded
	 */
	protected int _flags = BIT_TEST | BIT_INSERT | BIT_UPDATE | BIT_DELETE | BIT_NEW;

	protected TableType tableType;

	/**
	 * A short label for the data set
	 */
	protected String label;

	/**
	 * A longer description of the data set
	 */
	protected String remark;

	/**
	 * The list of fields. May contain native fields or composite fields.
	 */
	private final ArrayList<MetaNode> fields;

	/**
	 * The fields, keyed by path.
	 */
	private final HashMap<String, MetaNode> fieldsByName;

	/**
	 * The list of child objects in foreign key relationships.
	 * For a foreign-key relationship, this object holds the primary key
	 * and this list holds one or more foreign key (child) objects.
	 *
	 * @see ForeignKey
	 */
	protected final ArrayList<ForeignKey> children;

	/**
	 * The list of parent objects in foreign key relationships.
	 * For a foreign-key relationship, this object holds the foreign key
	 * and this list holds the primary key (parent) object.
	 *
	 * @see ParentRelation
	 */
	protected final ArrayList<ParentRelation> parents;

	/**
	 * Name of the primary table
	 */
	protected String primaryTableName;


	/**
	 * Creates a new meta-object
	 *
	 * @param metaPackage metaPackage that the class is a member of
	 */
	public MetaObject(MetaPackage metaPackage)
	{
		this.metaPackage = metaPackage;
		parents = new ArrayList<>();
		children = new ArrayList<>();
		fieldsByName = new HashMap<>();
		fields = new ArrayList<>();
		primaryTableName = null;
		tableType = TableType.TABLE;
	}


	/**
	 * Returns the meta-database to which this table belongs.
	 *
	 * @return The meta native database that this native object is a member of.
	 */
	public NativeMetaDatabase getDatabase()
	{
		return metaPackage.getDatabase();
	}

	/**
	 * Gets the meta package that this meta object is a part of.
	 *
	 * @return The meta package object.
	 */
	public MetaPackage getMetaPackage()
	{
		return metaPackage;
	}

	/**
	 * Gets the root meta-object. For a meta object this is the object itself.
	 *
	 * @return The root meta object.
	 */
	@Override
	public MetaObject getRoot()
	{
		return this;
	}

	/**
	 * Sets the IsNew flag
	 *
	 * @param isNew Specifies if this object is new.
	 */
	public void setNew(boolean isNew)
	{
		// Clears the bit, then sets it again only if requested, leaving the other flags intact.
		// Example: from 0x004F, setNew(false) gives 0x000F.
		_flags = (_flags & ~BIT_NEW) | (isNew ? BIT_NEW : 0);
	}

	/**
	 * Checks if this object is new (e.g. unsaved).
	 *
	 * @return Returns true if this object is new.
	 */
	public boolean isNew()
	{
		return (_flags & BIT_NEW) != 0;
	}

	/**
	 * Sets the optimizeIN flag to true or false.
	 *
	 * @param optimize Specifies the IN query should be optimized.
	 */
	public void setOptimizeIn(boolean optimize)
	{
		_flags = (_flags & ~BIT_OPTIMIZE) | (optimize ? BIT_OPTIMIZE : 0);
	}

	/**
	 * Checks if in queries should be optimized.
	 *
	 * @return Returns true if in queries should be optimized.
	 */
	public boolean isOptimizeIn()
	{
		return (_flags & BIT_OPTIMIZE) != 0;
	}

	/**
	 * Sets the <code>isExcluded</code> flag which indicates whether or not
	 * the object should be treated as hidden to users.
	 *
	 * @param isExcluded Specifies if the object is excluded.
	 */
	public void setExcluded(boolean isExcluded)
	{
		_flags = (_flags & ~BIT_EXCLUDED) | (isExcluded ? BIT_EXCLUDED : 0);
	}

	/**
	 * Checks if the object is excluded.
	 *
	 * @return Returns true if this object is excluded.
	 */
	public boolean isExcluded()
	{
		return (_flags & BIT_EXCLUDED) != 0;
	}

	/**
	 * Checks if the object is included.
	 *
	 * @return Returns true if this object is included.
	 */
	public boolean isIncluded()
	{
		// Always the inverse of isExcluded, since both read the same bit.
		return (_flags & BIT_EXCLUDED) == 0;
	}

	/**
	 * Sets the <code>mustReplace</code> flag. This flag indicates whether
	 * the object must always be replaced.
	 *
	 * @param mustReplace Specifies if the object must be replaced.
	 */
	public void setMustReplace(boolean mustReplace)
	{
		_flags = (_flags & ~BIT_MUSTREPLACE) | (mustReplace ? BIT_MUSTREPLACE : 0);
	}

	/**
	 * Checks if this object must always be replaced.
	 *
	 * @return Returns true if this object must be replaced.
	 */
	public boolean isMustReplace()
	{
		return (_flags & BIT_MUSTREPLACE) != 0;
	}

	/**
	 * Checks if this object uses a data page.
	 *
	 * @return Returns true if this object uses a data page.
	 */
	public boolean isUseDataPage()
	{
		return (_flags & BIT_USEPAGE) != 0;
	}


	/**
	 * Sets if this object uses a data page.
	 *
	 * @param useDataPage Specifies if the object uses a data page.
	 */
	public void setUseDataPage(boolean useDataPage)
	{
		_flags = (_flags & ~BIT_USEPAGE) | (useDataPage ? BIT_USEPAGE : 0);
	}

	/**
	 * Creates a new native field associated with this object.
	 *
	 * @param parentNode The parent node of the new field
	 * @param nativeType The native type of the new field
	 *
	 * @return The new native field
	 */
	public abstract NativeField createField(MetadataNode parentNode, String nativeType);

	/**
	 * Creates a new meta field (composite-field) under this object.
	 *
	 * @param parent Specifies the parent node to attach the field to.
	 * @param nodeType The field node type.
	 * @param arraySize The array size of the new field.
	 *
	 * @return Returns the new composite field.
	 */
	public abstract MetadataField createMetadataField(MetadataNode parent, TypeKind nodeType, int arraySize);

	/**
	 * Called by the framework to create a new parent relationship.
	 *
	 * @param keyParts The number of key parts.
	 *
	 * @return The new parent relation.
	 */
	protected ParentRelation createParentRelation(int keyParts)
	{
		return new ParentRelation(this, keyParts);
	}

	/**
	 * Called by the framework to create a child relationship.
	 *
	 * @param keyParts The number of key parts.
	 *
	 * @return The new foreign key
	 */
	protected ForeignKey createChildRelation(int keyParts)
	{
		return new ForeignKey(this, keyParts);
	}

	/**
	 * Called when initializing the meta object from a given source
	 * object, usually as the result of a copy.
	 *
	 * @param source Specifies the source object.
	 */
	@Override
	protected void initialize(BaseMetadata source)
	{
		super.initialize(source);

		MetaObject sourceObject = (MetaObject) source;

		// The whole flag word is copied, isNew included. This method does not copy fields,
		// relations or primaryTableName.
		_flags = sourceObject._flags;
		tableType = sourceObject.tableType;
		label = sourceObject.label;
		remark = sourceObject.remark;
	}

	/**
	 * Called when a meta object is parsed from XML.
	 *
	 * @param reader Specifies the XML reader object.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void restore(XMLStreamReader reader)
		throws XMLStreamException
	{
		// Turn off the isNew flag.
		_flags &= ~BIT_NEW;

		name = reader.getAttributeValue(null, "name");
		primaryTableName = reader.getAttributeValue(null, "PrimaryTableName");
		// Attributes missing from the XML take the dummy object's flag values. persist writes a
		// flag only when it differs from the same dummy, so an omitted attribute reads back as the
		// value that was saved. Changing the dummy's defaults changes how existing files read
		// back.
		MetaObject dummyObject = metaPackage.database.dummyPackage;

		setCanQuery(getAttributeValue(reader, null, "canQuery", dummyObject.isCanQuery()));
		setCanInsert(getAttributeValue(reader, null, "canInsert", dummyObject.isCanInsert()));
		setCanUpdate(getAttributeValue(reader, null, "canUpdate", dummyObject.isCanUpdate()));
		setCanDelete(getAttributeValue(reader, null, "canDelete", dummyObject.isCanDelete()));
		setCanQueryDeleted(getAttributeValue(reader, null, "canQueryDeleted", dummyObject.isCanQueryDeleted()));
		setOptimizeIn(getAttributeValue(reader, null, "optimizeIN", dummyObject.isOptimizeIn()));
		setMustReplace(getAttributeValue(reader, null, "mustReplace", dummyObject.isMustReplace()));
		setUseDataPage(getAttributeValue(reader, null, "dataPage", dummyObject.isUseDataPage()));

		tableType = TableType.fromString(reader.getAttributeValue(null, "tableType"));
		label = SchemaXml.decodeAttribute(reader.getAttributeValue(null, "label"));
		remark = SchemaXml.decodeAttribute(reader.getAttributeValue(null, "remark"));

		// The loop stops at the first END_ELEMENT at this level, which is the Object's own end
		// tag. This works only because parseFields, parseChildren and parseParents each read up to
		// and including their own end tag. A nested parser that stops early or late would end this
		// loop in the wrong place. Text and other events between elements are skipped.
		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				String localName = reader.getLocalName();

				if (localName.compareTo("Fields") == 0)
					parseFields(reader, this);
				else if (localName.compareTo("Children") == 0)
					parseChildren(reader);
				else
				{
					// Any element other than Fields or Children goes through requireElement for
					// Parents before it is parsed.
					requireElement(reader, "Parents");
					parseParents(reader);
				}
			}
		}
	}

	/**
	 * Called when a meta object's member fields are parsed from XML.
	 *
	 * @param reader Specifies the XML reader object.
	 * @param parent The parent of the field (object or another field)
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void parseFields(XMLStreamReader reader, MetadataNode parent)
		throws XMLStreamException
	{
		// Fields are gathered here and handed to parent in one batch after the Fields end tag, so
		// parent only receives fully restored nodes.
		ArrayList fields = new ArrayList<>();

		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				MetaNode field;
				requireElement(reader, "Field");

				// nativeType must not be empty, because charAt(0) on an empty string throws
				// StringIndexOutOfBoundsException.
				String nativeType = SchemaXml.decodeAttribute(reader.getAttributeValue(null, "nativeType"));

				// A leading '*' marks a composite field
				if (nativeType.charAt(0) == '*')
				{
					// The text after '*' must match a TypeKind constant name exactly, case
					// included, or valueOf throws IllegalArgumentException. A missing arraySize
					// becomes 0.
					field = createMetadataField(parent,
						TypeKind.valueOf(nativeType.substring(1)),
						getAttributeValue(reader, null, "arraySize", 0));
				}
				else
				{
					field = createField(parent, nativeType);
				}

				// restore must consume the Field element through its end tag, so that this loop
				// resumes at the next sibling.
				field.restore(reader);

				fields.add(field);
			}
		}

		parent.addChildren(fields);
	}

	/**
	 * Called when a meta object's child relationship data is parsed from XML.
	 *
	 *
	 * @param reader Specifies the XML reader object.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void parseChildren(XMLStreamReader reader)
		throws XMLStreamException
	{
		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				requireElement(reader, "Child");

				// A Child element without keyParts is read as a single-part key.
				ForeignKey child = createChildRelation(getAttributeValue(reader, null, "keyParts", 1));
				child.readFromXml(reader);
				children.add(child);
			}
		}
	}

	/**
	 * Called when a meta object's parent relationship data is parsed from XML.
	 *
	 *
	 * @param reader Specifies the XML reader object.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void parseParents(XMLStreamReader reader)
		throws XMLStreamException
	{
		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT;
			 event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				requireElement(reader, "Parent");

				// A Parent element without keyParts is read as a single-part key.
				ParentRelation parent = createParentRelation(getAttributeValue(reader, null, "keyParts", 1));
				parent.readFromXml(reader);
				parents.add(parent);
			}
		}
	}

	/**
	 * Writes this meta object to an XML stream.
	 *
	 *
	 * @param writer Specifies the XML writer object.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	void persist(XMLStreamWriter writer)
		throws XMLStreamException
	{
		writer.writeStartElement("Object");
		writer.writeAttribute("name", name);

		if (primaryTableName != null)
			writer.writeAttribute("PrimaryTableName", primaryTableName);

		MetaObject dummyObject = metaPackage.database.dummyPackage;

		if (isCanQuery() != dummyObject.isCanQuery())
			writer.writeAttribute("canQuery", Boolean.toString(isCanQuery()));

		if (isCanInsert() != dummyObject.isCanInsert())
			writer.writeAttribute("canInsert", Boolean.toString(isCanInsert()));

		if (isCanUpdate() != dummyObject.isCanUpdate())
			writer.writeAttribute("canUpdate", Boolean.toString(isCanUpdate()));

		if (isCanDelete() != dummyObject.isCanDelete())
			writer.writeAttribute("canDelete", Boolean.toString(isCanDelete()));

		if (isCanQueryDeleted() != dummyObject.isCanQueryDeleted())
			writer.writeAttribute("canQueryDeleted", Boolean.toString(isCanQueryDeleted()));

		// Unlike the other flags, optimizeIN is not compared with the dummy and is written only
		// when set. When the attribute is absent, restore falls back to the dummy's value.
		if (isOptimizeIn())
			writer.writeAttribute("optimizeIN", Boolean.toString(true));

		if (isMustReplace() != dummyObject.isMustReplace())
			writer.writeAttribute("mustReplace", Boolean.toString(isMustReplace()));

		if (isUseDataPage() != dummyObject.isUseDataPage())
			writer.writeAttribute("dataPage", Boolean.toString(isUseDataPage()));

		if (!tableType.isDefault())
			writer.writeAttribute("tableType", tableType.toString());

		if (!StringUtils.isNullOrEmpty(label))
			writer.writeAttribute("label", label);

		if (!StringUtils.isNullOrEmpty(remark))
			writer.writeAttribute("remark", remark);

		// Native attributes must be written here, before the Fields start element. An XML stream
		// writer can only add attributes to the current element before any child content is
		// written.
		persistNativeAttributes(writer);

		writer.writeStartElement("Fields");

		// Persist the native fields
		for (MetaNode field : fields)
			field.persist(writer);

		// Fields is always written, even when empty. Children and Parents below are written only
		// when non-empty, and restore accepts the three in any order.
		writer.writeEndElement();

		int childCount = children.size();

		if (childCount > 0)
		{
			writer.writeStartElement("Children");

			for (int i = 0; i < childCount; ++i)
				children.get(i).persist(writer);
			writer.writeEndElement();
		}

		int parentCount = parents.size();

		if (parentCount > 0)
		{
			writer.writeStartElement("Parents");

			for (int i = 0; i < parentCount; ++i)
				parents.get(i).persist(writer);

			writer.writeEndElement();
		}

		writer.writeEndElement();
	}

	/**
	 * May be overriden by native-metadata implementations if additional
	 * native attributes are stored in the meta-data.
	 *
	 *
	 * @param writer Specifies the XML writer object.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void persistNativeAttributes(XMLStreamWriter writer)
		throws XMLStreamException
	{
	}

	/**
	 * Sets the field/children collection for this node. Replaces the existing
	 * node collection, if any.
	 *
	 * @param children The collection of nodes.
	 */
	@Override
	public void setChildren(Collection<? extends MetaNode> children)
	{
		// The map is cleared together with the list, so no path from the old collection still
		// resolves.
		fields.clear();
		fieldsByName.clear();
		addChildren(children);
	}

	/**
	 * Adds new fields to this node as a batch.
	 *
	 * @param children The collection of child nodes to be added
	 */
	@Override
	public void addChildren(Collection<? extends MetaNode> children)
	{
		if (null == fields)
			setChildren(children);
		else
		{
			for (MetaNode c : children)
				addChild(c);
		}
	}

	/**
	 * Adds a single new child node to this node. A node with the same path
	 * replaces the existing one.
	 *
	 * @param field The field to be added.
	 */
	@Override
	public void addChild(MetaNode field)
	{
		// A true result means a node with the same path was already mapped. The list entry with
		// that path is then replaced in place rather than appended, so field order is kept.
		if (updateNameMap(field, fieldsByName))
		{
			for (int i = 0; i < fields.size(); ++i)
			{
				if (fields.get(i).getFieldName().equals(field.getFieldName()))
				{
					fields.set(i, field);
					return;
				}
			}
		}
		else
		{
			fields.add(field);
		}
	}

	/**
	 * Removes the field from the current object.
	 *
	 * @param field Specifies the node to remove.
	 */
	public void removeField(MetaNode field)
	{
		// The path key is dropped only if the node was actually in the list. List removal matches
		// by equals.
		if (fields.remove(field))
			fieldsByName.remove(field.getFieldName());
	}

	/**
	 * Replaces the old child node with the new one, preserving position.
	 *
	 * @param oldNode The replaced node.
	 * @param newNode The replacement node.
	 */
	@Override
	public void replaceChild(MetaNode oldNode, MetaNode newNode)
	{
		for (int i = 0; i < fields.size(); ++i)
		{
			// Matches by reference, not by path, and does nothing if oldNode is not in the list.
			// The old path is removed before the new node is mapped, so a newNode with the same
			// path stays mapped.
			if (fields.get(i) == oldNode)
			{
				fields.set(i, newNode);
				fieldsByName.remove(oldNode.getFieldName());
				updateNameMap(newNode, fieldsByName);
				break;
			}
		}
	}

	/**
	 * Swaps the position of the given field in the field list
	 *
	 * @param nativeField Specifies the field whose position to swap.
	 * @param newPosition Specifies the new position.
	 */
	public void swapField(NativeField nativeField, int newPosition)
	{
		// Exchanges two list positions. fieldsByName is keyed by path, not position, so it needs
		// no update. Example: with fields [a, b, c], swapField(c, 0) gives [c, b, a].
		int oldIndex = fields.indexOf(nativeField);
		MetaNode otherField = fields.get(newPosition);

		fields.set(newPosition, nativeField);
		fields.set(oldIndex, otherField);
	}

	/**
	 * Sets the <code>canQuery</code> attribute on the object.
	 *
	 * @param canQuery Specifies if the object may be queried.
	 */
	public void setCanQuery(boolean canQuery)
	{
		_flags = (_flags & ~BIT_TEST) | (canQuery ? BIT_TEST : 0);
	}

	/**
	 * Checks if this object is queriable.
	 *
	 * @return Returns true if this object may be queried.
	 */
	public boolean isCanQuery()
	{
		return (_flags & BIT_TEST) != 0;
	}

	/**
	 * Sets the <code>canInsert</code> attribute on the object.
	 *
	 * @param canInsert Specifies the object may be insert operations.
	 */
	public void setCanInsert(boolean canInsert)
	{
		_flags = (_flags & ~BIT_INSERT) | (canInsert ? BIT_INSERT : 0);
	}

	/**
	 * Checks if this object may be inserted.
	 *
	 * @return Returns true if this object may be inserted.
	 */
	public boolean isCanInsert()
	{
		return (_flags & BIT_INSERT) != 0;
	}

	/**
	 * Sets the <code>canDelete</code> attribute on the object.
	 *
	 * @param canDelete Specifies the object may be deleted.
	 */
	public void setCanDelete(boolean canDelete)
	{
		_flags = (_flags & ~BIT_DELETE) | (canDelete ? BIT_DELETE : 0);
	}

	/**
	 * Checks if this object may be deleted.
	 *
	 * @return Returns true if this object may be deleted.
	 */
	public boolean isCanDelete()
	{
		return (_flags & BIT_DELETE) != 0;
	}

	/**
	 * Sets the <code>canUpdate</code> attribute on the object.
	 *
	 * @param canUpdate Specifies the object may be updated.
	 */
	public void setCanUpdate(boolean canUpdate)
	{
		_flags = (_flags & ~BIT_UPDATE) | (canUpdate ? BIT_UPDATE : 0);
	}

	/**
	 * Checks if this object may be updated.
	 *
	 * @return Returns true if this object may be updated.
	 */
	public boolean isCanUpdate()
	{
		return (_flags & BIT_UPDATE) != 0;
	}

	/**
	 * Sets the <code>canQueryDeleted</code> attribute on the object.
	 *
	 * @param canQueryDelete Specifies the object may be queried when deleted.
	 */
	public void setCanQueryDeleted(boolean canQueryDelete)
	{
		_flags = (_flags & ~BIT_DELETED) | (canQueryDelete ? BIT_DELETED : 0);
	}

	/**
	 * Checks if this object may be queried when deleted.
	 *
	 * @return Returns true if this object may be queried when deleted.
	 */
	public boolean isCanQueryDeleted()
	{
		return (_flags & BIT_DELETED) != 0;
	}

	/**
	 * Gets the fields collection for this object.
	 *
	 * @return The collection of fields.
	 */
	public ArrayList<MetaNode> getFields()
	{
		// Returns the live list. Adding or removing through it bypasses fieldsByName, so name
		// lookups go stale; use addChild, removeField or replaceChild instead.
		return fields;
	}

	/**
	 * Gets the number of fields associated with this object.
	 *
	 * @return The field count.
	 */
	@Override
	public int getFieldCount()
	{
		return fields.size();
	}

	/**
	 * Gets the field collection.
	 *
	 * @return The field collection (same list as {@link #getFields()}
	 */
	@Override
	public List<MetaNode> getChildren()
	{
		return fields;
	}

	/**
	 * Gets the field at the given index.
	 *
	 * @param i index
	 *
	 * @return field
	 */
	public MetaNode getField(int i)
	{
		return fields.get(i);
	}

	/**
	 * Gets the child node at the given index.
	 */
	@Override
	public MetaNode getChild(int index)
	{
		return fields.get(index);
	}

	/**
	 * Gets a field node that matches the specified path name.
	 *
	 * @param path Specifies the path to look up.
	 *
	 * @return The field or null if not found.
	 */
	@Override
	public MetaNode getChildByName(String path)
	{
		return fieldsByName.get(path);
	}

	/**
	 * Checks the number of child relationships this object has.
	 *
	 * @return Returns the count of child relationships (or 0 if none.)
	 */
	public int getChildCount()
	{
		return children.size();
	}

	/**
	 * Gets the <i>i</i>th child of the object.
	 *
	 * @param index The index of the child to retrieve.
	 *
	 * @return The i'th child relationship
	 */
	public ForeignKey getChildAt(int index)
	{
		return children.get(index);
	}

	/**
	 * Gets the list of child relationships of this object.
	 *
	 * @return The child relationships.
	 */
	public List<ForeignKey> getChildList()
	{
		return children;
	}

	/**
	 * Checks the number of parent relationships this object has.
	 *
	 * @return Returns the count of parent relationships (or 0 if none.)
	 */
	public int getParentCount()
	{
		return parents.size();
	}

	/**
	 * Looks up a parent relationship by name.
	 *
	 * @param name Specifies the parent relationship name to lookup.
	 *
	 * @return The found parent-relationship or null if nor such exists.
	 */
	public ParentRelation findParentRelation(String name)
	{
		int parentCount = parents.size();

		for (int i = 0; i < parentCount; ++i)
		{
			ParentRelation parent = parents.get(i);

			if (name.compareTo(parent.getName()) == 0)
			{
				return parent;
			}
		}

		return null;
	}

	/**
	 * Looks up a child relationship by name.
	 *
	 * @param name Specifies the child relationship name to lookup.
	 *
	 * @return The found child-relationship or null if nor such exists.
	 */
	public ForeignKey findChildRelation(String name)
	{
		int childCount = children.size();

		for (int i = 0; i < childCount; ++i)
		{
			ForeignKey child = children.get(i);

			if (name.compareTo(child.getName()) == 0)
			{
				return child;
			}
		}

		return null;
	}

	/**
	 * Gets the <i>i</i>th parent of the object.
	 *
	 * @param index The index of the parent to retrieve.
	 *
	 * @return The i'th parent relationship
	 */
	public ParentRelation getParentAt(int index)
	{
		return parents.get(index);
	}

	/**
	 * Finds a parent that uses the field for a relationship.
	 *
	 * @param field The first key part of a parent relationship.
	 *
	 * @return Returns the parent relationship or null if no such relationship exists.
	 */
	public ParentRelation findParentByField(NativeField field)
	{
		int parentCount = parents.size();

		for (int i = 0; i < parentCount; ++i)
		{
			ParentRelation parent = parents.get(i);

			if (parent.getKeyPart() == field)
			{
				return parent;
			}
		}

		return null;
	}

	/**
	 * Adds a child relationship.
	 *
	 * @param child Specifies the child relationship to add.
	 */
	public void addChildRelation(ForeignKey child)
	{
		children.add(child);
	}

	/**
	 * Adds a parent relationship.
	 *
	 * @param parent Specifies the parent relationship to add.
	 */
	public void addParentRelation(ParentRelation parent)
	{
		parents.add(parent);
	}

	/**
	 * Removes the given child relationships.
	 */
	void removeChildren(ArrayList<ForeignKey> children)
	{
		this.children.removeAll(children);
	}

	/**
	 * A meta object has no parent node.
	 *
	 * @return null
	 */
	@Override
	public MetadataNode getParent()
	{
		return null;
	}

	/**
	 * Looks up the child in the parent object
	 *
	 * @param parentKeyPart  Specifies the field in the respective parent that
	 *                       is being looked up.
	 * @param child          Specifies the child to look up.
	 * @param childKeyPart   Specifies the field in the child object to look up.
	 *
	 * @return The relationship between the parent key parts and the child key parts.
	 */
	public ForeignKey findChild(NativeField parentKeyPart, MetaObject child, NativeField childKeyPart)
	{
		int childCount = children.size();

		for (int i = 0; i < childCount; ++i)
		{
			ForeignKey fk = children.get(i);

			// Compares by reference and checks only the first key part of each relation.
			// Multi-part keys that differ only in later parts match whichever is found first.
			if (fk.getKeyPart() == parentKeyPart)
			{
				if (fk.getChildObject() == child)
				{
					if (fk.getFirstColumn() == childKeyPart)
					{
						return fk;
					}
				}
			}
		}

		return null;
	}


	/**
	 * Looks up the parent for a given foreign key object, comparing all
	 * key parts.
	 *
	 * @param foreignKey Specifies the foreign key to look up.
	 *
	 * @return The found parent relationship or null if no such relationship
	 *         exists.
	 */
	public ParentRelation findParentFor(ForeignKey foreignKey)
	{
		int keyParts = foreignKey.getKeyPartCount();
		// The foreign key's root is the object holding the primary key. It must be the same
		// instance as the candidate relation's parent object.
		MetaObject parentObject = foreignKey.getDatabase();
		int parentCount = parents.size();

		for (int i = 0; i < parentCount; ++i)
		{
			ParentRelation parent = parents.get(i);

			if (parent.getParentObject() != parentObject)
				continue;

			if (parent.getKeyPartCount() != keyParts)
				continue;

			boolean found = true;

			// Every key part must match in both the column and the key field at the same index.
			// The loop carries on after a mismatch, but found stays false.
			for (int j = 0; j < keyParts; ++j)
			{
				if (foreignKey.getColumn(j) != parent.getKeyPart(j))
					found = false;
				else if (foreignKey.getKeyPart(j) != parent.getKeyField(j))
					found = false;
			}

			if (found)
				return parent;
		}

		return null;
	}

	/**
	 * Looks up the parent in the parent object. The search is performed
	 * only on the first key-part.
	 *
	 * @param childKeyPart   Specifies the field in the respective parent that
	 *                       is being looked up.
	 * @param parent         Specifies the parent to look up.
	 * @param parentKeyPart  Specifies the field in the child object to look up.
	 *
	 * @return The relationship between the parent key parts and the child key parts.
	 */
	public ParentRelation findParent(NativeField childKeyPart, MetaObject parent, NativeField parentKeyPart)
	{
		int parentCount = parents.size();

		for (int i = 0; i < parentCount; ++i)
		{
			ParentRelation fk = parents.get(i);

			// As in findChild, matching is by reference and on the first key part only.
			if (fk.getKeyPart() == childKeyPart)
			{
				if (fk.getParentObject() == parent)
				{
					if (fk.getKeyField() == parentKeyPart)
					{
						return fk;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Resolves the objects and fields in the copy. This function basically
	 * populates the temporary references.
	 *
	 * @param session Specifies the session object.
	 *
	 * @throws PhoenixException If a field cannot be prepared.
	 */
	public void prepareCopy(AbstractPhoenixSession session)
		throws PhoenixException
	{
		// Setup the field references
		for (MetaNode field : fields)
		{
			// A field without a type reference gets one built from its name. Native fields use the
			// simple column type ordinal; composite fields use the ordinal of their node type.
			if (field.typeRef == null)
			{
				if (field instanceof NativeField)
				{
					field.typeRef = new MetaPath(field.name, ColumnType.simpleOrdinal);
				}
				else
				{
					MetadataField mf = (MetadataField) field;
					field.typeRef = new MetaPath(field.name, mf.nodeType.getTypeOrdinal());
				}
			}

			field.prepareCopy(session);
		}

		// Reset the parent-relation
		int parentCount = parents.size();
		AsyncLogger logger = getDatabase().metaDatabase.getLogBuilder();
		// Unresolved relations are gathered and removed after the loop. Removing inside an index
		// loop bounded by parentCount would shift later entries and run past the end of the list.
		ArrayList invalidParents = null;

		for (int i = 0; i < parentCount; ++i)
		{
			ParentRelation parent = parents.get(i);

			if (!parent.resolve(session))
			{
				if (invalidParents == null)
					invalidParents = new ArrayList<>();

				if (logger.isFinestLoggable())
				{
					logger.startLogMessage("Ignoring relationship");
					logger.addLogPair("ParentRelationship", parent.getName());
					logger.addLogPair("ObjectName", getName());
					logger.log(Level.FINEST, "MetaNativeObject.PostInitialize");
				}

				invalidParents.add(parent);
			}
		}

		if (invalidParents != null)
		{
			parents.removeAll(invalidParents);
		}

		// Reset the child-relation
		int childCount = children.size();
		// Same collect-then-remove pattern as for the parent relations above.
		ArrayList invalidChildren = null;

		for (int i = 0; i < childCount; ++i)
		{
			ForeignKey child = children.get(i);

			if (!child.resolve(session))
			{
				if (invalidChildren == null)
					invalidChildren = new ArrayList<>();

				if (logger.isFinestLoggable())
				{
					logger.startLogMessage("Ignoring relationship");
					logger.addLogPair("childRelationship", child.getName());
					logger.addLogPair("ObjectName", getName());
					logger.log(Level.FINEST, "MetaNativeObject.postInitialize");
				}

				invalidChildren.add(child);
			}
		}

		if (invalidChildren != null)
		{
			children.removeAll(invalidChildren);
		}
	}

	/*!----- Begin private methods and properties ---------------------------*/

	/**
	 * Flag bit defines.
	 */
	private static final int BIT_TEST = 0x0001;
	/**
	 * Each flag owns one bit of _flags. The initial value is TEST|INSERT|UPDATE|DELETE|NEW =
	 * 0x0001|0x0002|0x0004|0x0008|0x0040 = 0x004F. So a new object can be queried, inserted,
	 * updated and deleted, and is marked new.
	 */
	private static final int BIT_INSERT = 0x0002;
	private static final int BIT_UPDATE = 0x0004;
	private static final int BIT_DELETE = 0x0008;
	private static final int BIT_DELETED = 0x0010;
	private static final int BIT_NEW = 0x0040;
	private static final int BIT_OPTIMIZE = 0x0080;
	private static final int BIT_MUSTREPLACE = 0x0100;
	private static final int BIT_USEPAGE = 0x0200;
	private static final int BIT_EXCLUDED = 0x0400;

	public String getLabel()
	{
		return label;
	}


	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getPrimaryTableName()
	{
		return primaryTableName;
	}

	public void setPrimaryTableName(String primaryTableName)
	{
		this.primaryTableName = primaryTableName;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public void setTableType(TableType tableType)
	{
		this.tableType = tableType;
	}

	public TableType getTableType()
	{
		return tableType;
	}

	@Override
	public String getPath2()
	{
		return name;
	}

	public List<List<MetaNode>> getFieldGroups(AbstractDriver driver, boolean filtered)
	{
		// Returns no groups by default. Collections.emptyList is immutable, so callers must not
		// add to the result.
		return Collections.emptyList();
	}

	@Override
	public FieldMeta getFieldMeta(int i)
	{
		return getField(i);
	}
}
