/*
 * Describes a parent-to-child link: parent key fields are paired by index with key paths in a
 * child that is either an object or a complex field inside one. parse reads a Child element, and
 * resolve later finds the child and its key columns by name. persist and the child getters read
 * childRef, so resolve or setChildRef must run first.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ChildRelation
	extends MetaRelation
{
	static String footprint = "$Revision$";
	/**
	 * Set to null when resolve cannot find the child.
	 */
	private MetaItem childRef;
	/**
	 * Same length as childKeyPaths; an entry stays null when its path is not found and the
	 * relation is not required.
	 */
	private final MetaField keyColumns[];
	protected boolean cascadeDelete;
	/**
	 * These names drive resolve; the setters below change them without touching childRef, so
	 * resolve must run again for a change to take effect.
	 */
	protected MetaPath childComplex;
	protected String childObject;
	protected String childPackage;
	/** The complex field the child table is made from; null when the child is an object. */
	protected MetaComplexField childSource;
	protected final MetaPath[] childKeyPaths;

	/**
	 * size fixes the number of key parts; both arrays are allocated at that length and never grow.
	 */
	public ChildRelation(MetaItem parent, int size)
	{
		super(parent, size);
		childKeyPaths = new MetaPath[size];
		keyColumns = new MetaField[size];
	}

	@Override
	protected void parse(XMLStreamReader reader)
		throws XMLStreamException
	{
		super.parse(reader);
		childComplex = MetaPath.parse(reader.getAttributeValue(null, "childComplex"));
		childObject = MetaPath.unescape(reader.getAttributeValue(null, "childObject"));
		childPackage = MetaPath.unescape(reader.getAttributeValue(null, "childPackage"));
		cascadeDelete = this.getAttributeValue(reader, null, "cascadeDelete", false);

		int type = reader.next();

		// Each KeyPart takes the next index, so more KeyParts than size overflow the arrays;
		// require throws if any other element appears.
		for (int i = 0; type != XMLStreamConstants.END_ELEMENT; type = reader.next())
		{
			if (type == XMLStreamConstants.START_ELEMENT)
			{
				reader.require(XMLStreamConstants.START_ELEMENT, null, "KeyPart");
				parseKeyPart(reader, i++);
			}
		}
	}

	protected void parseKeyPart(XMLStreamReader reader, int i)
		throws XMLStreamException
	{
		// Parent key fields are resolved now against the parent's object, while child key paths
		// are only stored until resolve.
		MetaPath path = MetaPath.parse(reader.getAttributeValue(null, "path"));
		MetaPath childKeyPath = MetaPath.parse(reader.getAttributeValue(null, "childKeyPath"));

		keyFields[i] = (MetaField) path.resolve(parentRef.getObject(), false);
		childKeyPaths[i] = childKeyPath;

		int type = reader.getEventType();

		// Advances to this KeyPart's end tag so parse's loop continues with the next sibling.
		while (type != XMLStreamConstants.END_ELEMENT)
		{
			type = reader.next();
		}
	}

	@Override
	void persist(XMLStreamWriter writer)
		throws XMLStreamException
	{
		writer.writeStartElement("Child");
		// All attributes must come before the first KeyPart, since StAX accepts attributes only
		// right after a start tag.
		super.persist(writer);
		writer.writeAttribute("childObject", MetaPath.escape(childRef.getObject().name));

		if (childRef instanceof MetaComplexField)
		{
			writer.writeAttribute("childComplex", ((MetaComplexField)childRef).path.toUnquotedString());
		}
		writer.writeAttribute("childPackage", MetaPath.escape(childRef.getObject().getOwner().name));

		if (cascadeDelete)
		{
			writer.writeAttribute("cascadeDelete", "true");
		}

		for (int i = 0; i < keyFields.length; ++i)
		{
			writer.writeEmptyElement("KeyPart");
			writer.writeAttribute("path", keyFields[i].path.toUnquotedString());
			writer.writeAttribute("childKeyPath", childKeyPaths[i].toUnquotedString());
		}
		writer.writeEndElement();
	}

	public MetaComplexField getChildComplex()
	{
		return childRef instanceof MetaComplexField ? (MetaComplexField) childRef : null;
	}

	public MetaObject getChildObject()
	{
		return childRef.getObject();
	}

	public MetaPackage getChildPackage()
	{
		return childRef.getObject().metaPackage;
	}

	public MetaField getFirstKeyColumn()
	{
		return keyColumns[0];
	}

	public MetaField getKeyColumn(int i)
	{
		return keyColumns[i];
	}

	public boolean isCascadeDelete()
	{
		return cascadeDelete;
	}

	public void setCascadeDelete(boolean value)
	{
		cascadeDelete = value;
	}

	public void setChildObject(String objectName, MetaPath complexPath)
	{
		childComplex = complexPath;
		childObject = objectName;
	}

	public void setChildObjectName(String name)
	{
		// Clearing the complex path makes resolve use the object itself as the child.
		childComplex = null;
		childObject = name;
	}

	public void setChildPackage(String name)
	{
		childPackage = name;
	}

	public void setChildKeyPath(int i, MetaPath path)
	{
		childKeyPaths[i] = path;
	}

	public void setChildKeyPathName(int i, String attrName)
	{
		childKeyPaths[i] = new MetaPath(attrName, DataType.DEFAULT_TYPE);
	}

	public void setChildRef(MetaItem childRef)
	{
		this.childRef = childRef;
	}

	public void setKeyColumn(int i, MetaField column)
	{
		keyColumns[i] = column;
	}

	boolean resolve(AbstractDataAdapter dataAdapter)
	{
		MetaPackage pkg;

		// The parent's own package is used when childPackage is null; an unknown package name
		// returns false.
		AbstractNativeMetaData nativeSchema = parentRef.getObject().getMetaData();

		if (childPackage == null)
		{
			pkg = parentRef.getObject().metaPackage;
		}
		else
		{
			pkg = nativeSchema.getMetaPackage(childPackage);
		}

		if (pkg == null)
		{
			return false;
		}
		MetaObject childObject;

		if (childComplex == null)
		{
			childObject = pkg.getMetaObject(this.childObject);
			childRef = childObject;
		}
		else
		{
			childObject = pkg.getMetaObject(this.childObject);
			childRef = (MetaItem) childComplex.resolve(childObject, false);
		}

		if (childRef == null)
		{
			return false;
		}
		MetaField column;

		// Key paths resolve against the child object even for a complex child. Example: with two
		// paths where the second is missing, a non-required relation ends with keyColumns {field,
		// null} and returns true; a required one returns false.
		for (int i = 0; i < childKeyPaths.length; ++i)
		{
			column = (MetaField) childKeyPaths[i].resolve(childObject, false);
			keyColumns[i] = column;

			if (column == null && required)
			{
				return false;
			}
		}
		return true;
	}
}
