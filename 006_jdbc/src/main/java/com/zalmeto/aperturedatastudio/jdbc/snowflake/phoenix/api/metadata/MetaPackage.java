package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;

/**
 * @class MetaPackage MetaPackage.java
 * "com/zalmeto/aperturedatastudio/jdbc/snowflake/phoenix/api/metadata/MetaPackage.java" A MetaPackage is a container
 * for MetaObjects.
 *
 * @see NativeMetaDatabase
 * @see MetaObject
 */
public abstract class MetaPackage extends BaseMetadata
{
	/**
	 * Flag bits.
	 */
	private static final int MPKG_IsDefault = 0x20;
	/**
	 * The initial flags are 0x20|0x40 = 0x60, so a package starts out as both default and new.
	 */
	private static final int MPKG_IsNew = 0x40;

	/**
	 * The database that this package belongs to.
	 */
	protected NativeMetaDatabase database;

	/**
	 * The collection of data objects that belong to this package.
	 */
	protected ArrayList<MetaObject> objects;

	/**
	 * The data objects of this package, keyed by name.
	 */
	protected HashMap<String, MetaObject> objectsByName;

	/**
	 * Flags
	 */
	private int _flags = MPKG_IsDefault | MPKG_IsNew;

	/**
	 * Creates a new meta package instance. A meta package belongs to a
	 * meta database.
	 *
	 * @param database Specifies the parent database of this package.
	 */
	protected MetaPackage(NativeMetaDatabase database)
	{
		this.database = database;
		// objectsByName stays null until the first addObject or addObjects call. Until then,
		// getObjectByName returns null for every name.
		objects = new ArrayList<>();
	}

	/**
	 * Gets the parent meta-database object.
	 *
	 * @return The meta native database that this native package belongs to
	 */
	public NativeMetaDatabase getDatabase()
	{
		return database;
	}

	/**
	 * @return Returns true if this is the default package.
	 */
	/** The package holding the source's native (pass-through) objects of its database. */
	public boolean isNative()
	{
		return database != null && database.nativePackage == this;
	}

	public boolean isDefault()
	{
		return (_flags & MPKG_IsDefault) != 0;
	}

	/**
	 * Sets the default package flag.
	 *
	 * @param isDefault Specifies if this is the default package.
	 */
	public void setDefault(boolean isDefault)
	{
		_flags = (_flags & ~MPKG_IsDefault) | (isDefault ? MPKG_IsDefault : 0);
	}

	/**
	 * Sets the IsNew flag
	 */
	public void setNew(boolean isNew)
	{
		_flags = (_flags & ~MPKG_IsNew) | (isNew ? MPKG_IsNew : 0);
	}

	/**
	 * Checks if this object is new (e.g. unsaved).
	 *
	 * @return Returns true if this object is new.
	 */
	public boolean isNew()
	{
		return (_flags & MPKG_IsNew) != 0;
	}

	/**
	 * Instantiates a new meta object.
	 * <p>
	 * Whenever the framework encounters an object packet when parsing
	 * a schema file, it will ask the meta package to create a new object so
	 * that the object's meta data can be stored.
	 *
	 * @return Returns the new meta object.
	 */
	abstract public MetaObject createDefaultObject();

	/**
	 * Attaches the given object to the package. The object was not necessarily
	 * created by the package.
	 *
	 * @param object Specifies the object to attach.
	 * @param parent Specifies the related node.
	 *
	 * @return Returns the current object.
	 */
	abstract public MetaObject createObject(MetaObject object, MetaNode parent);

	/**
	 * Restores the package and its objects from XML.
	 *
	 * @param reader Specifies the XML stream reader object.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void restore(XMLStreamReader reader)
		throws XMLStreamException
	{
		// The package is no longer new
		_flags &= ~MPKG_IsNew;

		name = reader.getAttributeValue(null, "name");
		// Defaults to the native package's flag. persist writes isDefault when it differs
		// from that flag, and always for the native package, so an absent attribute reads back
		// as the saved value.
		setDefault(getAttributeValue(reader, null, "isDefault", database.nativePackage.isDefault()));

		// Objects are collected and added in a single addObjects call after the Package end tag.
		ArrayList objects = new ArrayList<>();

		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT;
			 event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				requireElement(reader, "Object");

				// Allocate the new object.
				MetaObject metaObject = createDefaultObject();
				// restore must read through the Object's end tag, so that this loop resumes at the
				// next sibling.
				metaObject.restore(reader);

				// Add to the collection
				objects.add(metaObject);
			}
		}

		addObjects(objects);
	}

	/**
	 * Persists the data and its subnodes to an XML stream.
	 *
	 * @param writer Specifies the XML stream writer object to write to.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	void persist(XMLStreamWriter writer)
		throws XMLStreamException
	{
		writer.writeStartElement("Package");
		writer.writeAttribute("name", name);

		if (isNative() || isDefault() != database.nativePackage.isDefault())
			writer.writeAttribute("isDefault", Boolean.toString(isDefault()));

		persistNativeAttributes(writer);

		for (MetaObject object : objects)
			object.persist(writer);

		writer.writeEndElement();
	}

	/**
	 * May be overriden by native-metadata implementations if additional
	 * native attributes are stored in the meta-data.
	 *
	 * @param writer Specifies the XML stream write object to write to.
	 *
	 * @throws XMLStreamException If a fatal XML error occurs.
	 */
	protected void persistNativeAttributes(XMLStreamWriter writer)
		throws XMLStreamException
	{
	}

	/*!----- Object Collection Methods --------------------------------------*/

	/**
	 * Gets the number of objects in this package
	 *
	 * @return number of objects
	 */
	public int getObjectCount()
	{
		return objects.size();
	}

	/**
	 * Gets the collection of objects
	 *
	 * @return the list of objects
	 */
	public List<MetaObject> getObjects()
	{
		return objects;
	}

	/**
	 * Gets a single object by its index/ordinal value
	 *
	 * @param i index of desired object
	 *
	 * @return MetaObject selected object
	 */
	public MetaObject getObject(int i)
	{
		return objects.get(i);
	}

	/**
	 * Adds a list of objects to this package
	 *
	 * @param objects List of objects to add
	 */
	public void addObjects(List<? extends MetaObject> objects)
	{
		if (null == objectsByName)
			objectsByName = new HashMap<>();

		for (MetaObject m : objects)
		{
			this.objects.add(m);
			// With duplicate names the list keeps both objects, while the map keeps only the last
			// one added, so getObjectByName returns the later object.
			objectsByName.put(m.getName(), m);
		}
	}

	/**
	 * Adds a single object to this package
	 *
	 * @param object Object to add
	 */
	public void addObject(MetaObject object)
	{
		if (objectsByName == null)
			objectsByName = new HashMap<>();

		objects.add(object);
		objectsByName.put(object.getName(), object);
	}

	/**
	 * Gets a given object by its name
	 *
	 * @param objectName name of the desired object
	 *
	 * @return MetaObject selected object or null
	 */
	public MetaObject getObjectByName(String objectName)
	{
		if (objectsByName == null)
			return null;

		return objectsByName.get(objectName);
	}

	/**
	 * Changes the name of a MetaObject in this package and updates the
	 * name lookup.
	 *
	 * @param metaObject The meta object whose name is being changed
	 * @param newName    The new name for the meta object
	 */
	public void renameObject(MetaObject metaObject, String newName)
	{
		// The old key is removed before setName, because afterwards the old name is no longer
		// available and its entry would remain. The map must already exist, which requires at
		// least one earlier add.
		objectsByName.remove(metaObject.name);
		metaObject.setName(newName);
		objectsByName.put(metaObject.name, metaObject);
	}

	/*!----- Miscellaneous Methods ------------------------------------------*/

	/**
	 * @param session
	 *            Specifies the association session
	 */
	void prepareCopy(AbstractPhoenixSession session)
	{
		int objectCount = objects.size();

		// Every object is prepared first. That way each object's own parent relations are already
		// resolved and pruned before the second pass checks child relations against them.
		for (int i = 0; i < objectCount; ++i)
			objects.get(i).prepareCopy(session);

		// Now we need to validate the relationships. If a child relationship
		// cannot be resolved to a parent relationship, it is invalidated.
		AsyncLogger logger = getDatabase().metaDatabase.getLogBuilder();

		for (int i = 0; i < objectCount; ++i)
		{
			MetaObject object = objects.get(i);

			int childCount = object.getChildCount();

			// Invalid relations are collected and removed after the inner loop, so indices bounded
			// by childCount stay valid while iterating.
			ArrayList invalidChildren = null;

			for (int j = 0; j < childCount; j++)
			{
				ForeignKey foreignKey = object.getChildAt(j);

				// Lookup the child in the child object for its parent. If no such parent is found,
				// the child relationship is invalid and is removed.
				MetaObject childObject = foreignKey.getChildObject();
				NativeField childField = foreignKey.getFirstColumn();
				NativeField parentField = foreignKey.getKeyPart();

				// A child relation is kept only if the child object has a matching parent relation
				// on the first key part: the same child column, this object as parent, and the
				// same parent key field.
				ParentRelation parent = childObject.findParent(childField, object, parentField);

				// If the parent was found, the child relationship is valid.
				if (parent != null)
					continue;

				if (invalidChildren == null)
					invalidChildren = new ArrayList<>();

				invalidChildren.add(foreignKey);

				if (logger.isFinestLoggable())
				{
					logger.startLogMessage("Ignoring relationship");
					logger.addLogPair("childRelationship", foreignKey.getName());
					logger.addLogPair("parentObject", object.getName());
					logger.log(Level.FINEST, "MetaNative.initialize");
				}
			}

			// Now remove the invalid child-relationships for this object
			if (invalidChildren != null)
				object.removeChildren(invalidChildren);
		}
	}

	/**
	 * Text display.
	 *
	 * @return The name of the package
	 */
	@Override
	public String toString()
	{
		// A default package named ORDERS displays as "ORDERS (default)".
		return isDefault() ? (name + " (default)") : name;
	}
}
