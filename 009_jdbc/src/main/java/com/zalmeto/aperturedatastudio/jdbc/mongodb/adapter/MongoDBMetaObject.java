/*
 * Builds the metadata of one MongoDB-backed table, its flags and its field list, from schema tool
 * definitions. There are two ways in: from a SchemaToolTable, where every column and its
 * descendants become plain fields in one flat list, or from a TableInfo plus scanner, where
 * digForSubColumns builds a tree of scalar, LIST and UDT fields. The SchemaFormat and
 * ArrayNormalizationThreshold connection options are read once, in the constructor, and then
 * decide array flattening and the normalization hints. A running position counter is passed from
 * each field's initializer to the next. Visibility is worked out from the query flag, the schema
 * mapping and the fields.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ComplexKind;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaComplexField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnRole;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo.MongoDBSchemaColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MongoDBMetaObject extends NativeMetaObject
{
	/**
	 * When null, getNativeName and getQualifiedNativeName use name instead.
	 */
	private String nativeName;
	/**
	 * Set only by the SchemaToolTable initializer; getMappedName and isVisible consult it when it
	 * is non-null.
	 */
	private SchemaToolTable schemaMapping;
	/**
	 * Selects the branch taken in tuplize and which normalization hints digForSubColumns attaches:
	 * 0, 1, or any other value.
	 */
	private int schemaFormat;
	/**
	 * An array column whose position is greater than this value is never flattened; it is
	 * Integer.MAX_VALUE when the option is unset or not positive.
	 */
	private int arrayNormalizationThreshold;
	private int normalizationMode;

	private final static int NORMALIZATION_NONE = 0;
	private final static int NORMALIZATION_DOCUMENT = 1;
	private final static int NORMALIZATION_ARRAY = 2;
	

    /**
     * Instantiates a new mongo db meta object.
     *
     * @param metaPackage the meta package
     */
    MongoDBMetaObject(MongoDBMetaPackage metaPackage)
    {
        super(metaPackage);
        // The options come from the adapter that owns the package, so every table in one package
        // shares the same settings.
        ConnectionOptions opts=
        	((AbstractNativeAdapter)metaPackage.getMetaData()).getConfigOptions();
        schemaFormat= opts.getInteger("SchemaFormat");
        // For example, a threshold of 0 or -3 is treated as having no limit, while 5 stops
        // flattening for positions greater than 5.
        Integer thresh= opts.getInteger("ArrayNormalizationThreshold");
        if ((thresh == null) || (thresh.intValue() <= 0))
            arrayNormalizationThreshold = Integer.MAX_VALUE;
          else
            arrayNormalizationThreshold = thresh.intValue();
    }

    @Override
    public NativeMetaField createNativeMetaField(MetaItem parent, String typeName)
	{
    	// A type name that the type factory does not know resolves to the STRING type instead of
    	// null.
    	MongoDBNativeType ntype= MongoDBNativeType.fromValue(typeName);
    	return new MongoDBMetaField(parent, ntype);
	}

    @Override
    public MongoDBMetaComplexField createNativeMetaComplexField(MetaItem parent, ComplexKind complexKind, int normalizationthreshold)
	{
    	return new MongoDBMetaComplexField(parent, complexKind, normalizationthreshold);
	}

    @Override
    protected void parse(XMLStreamReader reader)
    throws XMLStreamException
    {
        // Only the base attributes are read, and persistNativeAttributes writes nothing further,
        // so nothing specific to MongoDB is stored in the XML.
        super.parse(reader);
    }

	@Override
	protected void persistNativeAttributes(XMLStreamWriter writer)
	throws XMLStreamException
	{
	}

	/**
	 * Initialize meta object from schemaTool definition.
	 *
	 * @param table the schemaTool table
	 */
	void initializeFromServerDefinition(SchemaToolTable table)
	{
        setName(table.getName());
        // Keeping the table lets getMappedName and isVisible defer to the mapping afterwards.
        schemaMapping= table;
        canQuery(table.searchable);
        canInsert(table.sortable);
        canUpdate(table.sortable);
        canDelete(table.filterable);

        ArrayList columns= table.getColumns();
        int fldlen;
        ArrayList lst;
        if(columns!=null)
        {
        	// The list is sized to the top-level column count, but descendants are appended as
        	// well, so it can grow beyond that.
        	fldlen= columns.size();
        	lst= new ArrayList(fldlen);
            int pos= 0;
            for (int i= 0; i < fldlen; i++) 
            {
                // Each call returns the next free position, so numbering continues across siblings
                // and their descendants in depth-first order.
                pos= initializeServerDefinedColumn(
                    lst, (MongoDBSchemaColumn)columns.get(i), pos);
            }
        }
        else
        {
            lst= new ArrayList();
        }
		// A null column list still yields an empty field list rather than no list.
		setFields(lst);
	}

	/**
	 * Intialize an entire table's metaobject hierarchy recursively.
	 * @param tableInfo the table definition
	 * @param scanner utility class that discovers field subtypes.
	 */
	void initializeFromServerDefinition(TableInfo tableInfo, MongoDBScanner scanner)
	{
        setName(tableInfo.getName());
        // Tables built this way can always be queried; the read-only flag controls insert, update
        // and delete.
        canQuery(true);
        canInsert(!tableInfo.isReadOnly());
        canUpdate(!tableInfo.isReadOnly());
        canDelete(!tableInfo.isReadOnly());
        this.setTableType(tableInfo.getType());
        List columns= tableInfo.getColumns(scanner);
        ArrayList lst;
        if(columns==null)
        {
        	lst= new ArrayList();
        }
        else
        {
        	// At the top level only columns whose autoIncrement flag is set are kept, because
        	// filterNonAutoIncrements is true here.
        	lst= digForSubColumns(this, columns, false, true);
        }
		setFields(lst);
	}

	/**
	 * Convert a schematool hierarchy to a hierarchy of metafields.
	 * Below a list parent only the first column is used.
	 */
	private ArrayList<AbstractMetaField> digForSubColumns(
		MetaItem parent, List<SchemaToolColumn> columns, 
		boolean filterNonNullables, boolean filterNonAutoIncrements)
	{
		int flen;
    	// When the parent is a LIST, only the first column is turned into a field; any other
    	// columns are ignored.
    	if (!(parent instanceof MetaComplexField)
    		|| (((MetaComplexField)parent).getComplexType() != ComplexKind.LIST))
    	{
    		flen= columns.size();
    	} 
    	else 
    	{
    		flen= 1;
    	}
		ArrayList<AbstractMetaField> fields= new ArrayList<AbstractMetaField>(flen);
		int pos= 0;
		for (int i= 0; i < flen; i++) 
		{
			MongoDBSchemaColumn column= (MongoDBSchemaColumn)columns.get(i);
			// Null entries are skipped, and so is any column that fails the filter flags passed in
			// by the caller.
			if (column == null) {
				continue;
			}
			if (filterNonNullables && !column.nullable) {
				continue;
			} else if (filterNonAutoIncrements && !column.autoIncrement) {
				continue;
			}
			// Bit 1 is set for indexed or childless columns, bit 2 for primary-key columns that
			// have children, and bit 4 for unique columns.
			boolean isLeafNode= column.indexed || column.getOrCreateChildren().isEmpty();
			boolean isLeafId= column.primaryKey && !column.getOrCreateChildren().isEmpty();
			// For example, a unique column with children that is neither indexed nor a primary key
			// gives 4 and becomes a UDT, while a unique childless column gives 5 and is
			// JSON-ified.
			int discriminator= 
				(column.unique ? 4 : 0) |
				(isLeafId ? 2 : 0) |
				(isLeafNode ? 1 : 0);
			
			// Only the low byte of the SQL type index is used to look up the BSON type name.
			MongoDBNativeType ntype= MongoDBNativeType.fromValue(
				BsonType.typeName((byte)(column.getSqlTypeIndex() & 0xFF)));
			MongoDBMetaField childfield = null;
			MongoDBMetaComplexField complexChildfield= null;
			switch(discriminator)
			{
			case 0:
			case 1:
				childfield= new MongoDBMetaField(parent, ntype);
				// The position returned by the field's initializer is carried on to the next
				// sibling.
				pos= childfield.initializeFromServerDefinition(column, pos);
				fields.add(childfield);
				break;
			case 2:// arrays
				{
					// A zero result means the array is not flattened.
					int thresh= tuplize(column);
					complexChildfield= createNativeMetaComplexField(parent, ComplexKind.LIST, thresh);
					pos= complexChildfield.initializeFromServerDefinition(column, pos);
					ArrayList columnchildren= column.getOrCreateChildren();
					// A LIST parent only uses its first child, so the elements are merged first so
					// that their sub-fields are not lost.
					if ((thresh == 0) && (columnchildren.size() > 1)) {
						// merge the array elements into a single element
						ArrayList newkids= new ArrayList(1);
						newkids.add(unionize(column));
						columnchildren= newkids;
					}
					// Flattening takes priority; NORMALIZE is applied only when the array is not
					// flattened and SchemaFormat is 1.
					if (thresh > 0) {
						complexChildfield.setNormalizationHint(
								ColumnRole.FLATTEN, thresh);
					} else if (schemaFormat == 1) {
						complexChildfield.setNormalizationHint(
								ColumnRole.NORMALIZE, thresh);
					}
					// Array children are filtered on their nullable flag instead of autoIncrement,
					// and each nested list numbers its positions from 0 again.
					complexChildfield.setFields(
						digForSubColumns(complexChildfield, columnchildren, true, false));
					fields.add(complexChildfield);
				}
				break;
			case 4: // objects
				{
					complexChildfield= createNativeMetaComplexField(parent, ComplexKind.UDT, 0);
			    	pos= complexChildfield.initializeFromServerDefinition(column, pos);
			    	complexChildfield.setFields(
			    		digForSubColumns(complexChildfield, column.getOrCreateChildren(), false, true));
					// A document named "_id", compared case-insensitively, is always JSON-ified;
					// other documents are normalized only when SchemaFormat is 0.
					if (column.getName().equalsIgnoreCase("_id")) {
						complexChildfield.setNormalizationHint(
								ColumnRole.JSONIFY, 0);
					} else if (schemaFormat == 0) {
						complexChildfield.setNormalizationHint(
								ColumnRole.NORMALIZE, 0);
					}
					fields.add(complexChildfield);
				}
				break;
			// Discriminators 3, 5, 6 and 7 land here. They get a JSONIFY hint, and their children
			// are not turned into fields.
			default: // all other combinations are JSON-ified
				{
					complexChildfield=
						createNativeMetaComplexField(parent, ComplexKind.UDT, 0);
					complexChildfield.setNormalizationHint(
						ColumnRole.JSONIFY, 0);
			    	pos= complexChildfield.initializeFromServerDefinition(column, pos);
					fields.add(complexChildfield);
				}
				break;
			}
		}
		return fields;
	}

	/**
	 * Returns the flattening threshold of an array column,
	 * or 0 when the array is not to be flattened.
	 */
	private int tuplize(MongoDBSchemaColumn column) {
		Integer maxLength= column.getDeclaredSize();
		int position= column.getPosition();
		// This check comes before the SchemaFormat switch, so a position beyond the threshold
		// disables flattening in every format.
		if (position > arrayNormalizationThreshold)
			return 0;
		switch (schemaFormat)
		{
		case 0:
			return 0;
		case 1:
			// With SchemaFormat 1, a declared size makes the position the threshold, and otherwise
			// the result is 1, so the array is always flattened.
			if (maxLength != null)
				return position;
			return 1;
		default:
			/*
			 * Only arrays whose elements all have no children qualify.
			 */
			Iterator children= column.getOrCreateChildren().iterator();
			// With any other SchemaFormat, an element that has children of its own rules out
			// flattening.
			while (children.hasNext()) {
				if (((SchemaToolColumn)children.next()).hasChildren()) {
					return 0;
				}
			}
			// For example, a declared size of 3 at position 3 returns 3, while a size of 4 at
			// position 3 returns 0.
			if ((maxLength != null) && (maxLength.intValue() == position)) {
				return position;
			}
			return 0;
		}
	}

	/**
	 * Merges the children of all array elements into the first
	 * element, skipping names already present, and returns it.
	 */
	private SchemaToolColumn unionize(SchemaToolColumn column) {
		// The first element is modified in place and becomes the merged element; an array with no
		// elements returns null.
		SchemaToolColumn union= null;
		Set subnamedkids= new HashSet();
		SchemaToolColumn arrayel;
		for (Iterator subel= column.getOrCreateChildren().iterator();
			subel.hasNext(); )
		{
			arrayel= (SchemaToolColumn)subel.next();
			if (union == null) {
				union= arrayel;
				for (Iterator childel= union.getOrCreateChildren().iterator();
					childel.hasNext(); )
				{
					subnamedkids.add(((SchemaToolColumn)childel.next()).getSimpleName());
				}
			} else {
				for (Iterator childel= arrayel.getOrCreateChildren().iterator();
					childel.hasNext(); )
				{
					arrayel= (SchemaToolColumn)childel.next();
					String name= arrayel.getSimpleName();
					// Names are compared exactly. For example, elements with children a, b and b,
					// c leave the first element with a, b and c.
					if (!subnamedkids.contains(name)) {
						union.addChild(arrayel);
						subnamedkids.add(name);
					}
				}
			}
		}
		return union;
	}

	/**
	 * Finds the nullable element of the array whose name is
	 * the lowest hexadecimal index.
	 * 
	 * @return lowest nullable element or null.
	 */
	private SchemaToolColumn getLowestOfArray(SchemaToolColumn column) {
		if (column.getOrCreateChildren().size() == 0) {
			return null;
		}
		SchemaToolColumn child;
		SchemaToolColumn lowestChild= null;
		int lindx= Integer.MAX_VALUE;
		for (Iterator children= column.getOrCreateChildren().iterator(); children.hasNext(); )
		{
			child= (SchemaToolColumn)children.next();
			if (!((MongoDBSchemaColumn)child).nullable) {
				continue;
			}
			int indx;
			try {
				indx= Integer.parseInt(child.getSimpleName(), 16);
			} catch (NumberFormatException nfe_noninteger) {
				continue;
			}
			if (indx < 0) {
				continue;
			} else if (indx==0) {
				return child;
			} else if (indx < lindx) {
				lindx= indx;
				lowestChild= child;
			}
		}
		return lowestChild;
	}

	/**
	 * Adds a field for the column and, recursively, for its
	 * children to the list.
	 */
	private int initializeServerDefinedColumn(ArrayList fields, MongoDBSchemaColumn column, int pos)
	{
    	MongoDBNativeType ntype= MongoDBNativeType.fromValue(
    		BsonType.typeName((byte)(column.getSqlTypeIndex() & 0xFF)));
    	// Every field, however deeply nested, gets this table as its parent and goes into the same
    	// flat list.
    	AbstractMetaField field= new MongoDBMetaField(this, ntype);
    	pos= ((MongoDBMetaField)field).initializeFromServerDefinition(column, pos);
        // The parent is added before its children, so the list is in depth-first pre-order.
        fields.add(field);
        if(column.hasChildren())
        {
        	int childpos= pos;
        	ArrayList children= column.getOrCreateChildren();
            for(int j= 0; j < children.size(); j++) 
            {
            	childpos= initializeServerDefinedColumn(fields, (MongoDBSchemaColumn)children.get(j), childpos);
            }
            // The caller continues numbering after the last descendant.
            pos= childpos;
        }
        return pos;
	}

	/**
	 * @return true if the table was normalized from an array
	 */
	public boolean isNormalizedArray() {
		return normalizationMode == NORMALIZATION_ARRAY;
	}

	/**
	 * @return true if the table was normalized from an embedded document
	 */
	public boolean isNormalizedDocument() {
		return normalizationMode == NORMALIZATION_DOCUMENT;
	}

	/**
	 * @return true if the table was normalized in any way
	 */
	public boolean isNormalizedTable() {
		return normalizationMode != NORMALIZATION_NONE;
	}

	public String getNativeName()
	{
		if(nativeName==null)
		{
			return name;
		}

		return nativeName;
	}

    /**
     * Returns the native name qualified by the package's name.
     * 
     * @return the qualified native name
     */
	public String getQualifiedNativeName()
    {
    	if(nativeName!=null)
    	{
    		// The package name is joined with a dot, for example "pkg.coll".
    		return metaPackage.getName() + "." + nativeName; 
    	}
		return metaPackage.getName() + "." + name;
    }

	public String getMappedName()
    {
    	if(schemaMapping!=null)
    	{
    		// A mapping with a null mapped name also falls back to name.
    		String mappedName = schemaMapping.getMappedName();
    		if(mappedName!=null)
    		{
    			return mappedName;
    		}
    	}
		return name;
    }

    /**
     * Return whether the table can be queried, is not hidden by its
     * schematool mapping, and has a visible field or an "_id" field.
     * 
     * @return situational visibility of tables
     */
    boolean isVisible()
    {
    	// Not being queryable or being hidden by the mapping wins over any field checks.
    	if(!canQuery())
    	{
			return false;
		}
    	if(schemaMapping!=null&&!schemaMapping.isVisible())
    	{
    		return false;
    	}
    	for(int j=0, len=getFieldCount(); j<len; j++)
    	{
    		AbstractMetaField mf= getField(j);
    		// The loop returns true at the first visible MongoDB field, or at any other kind of
    		// field named "_id" (case-insensitive). A table with no fields is not visible.
    		if(mf instanceof MongoDBMetaField)
    		{
        		if(((MongoDBMetaField)mf).isVisible())
        		{
    				return true;
        		}
    		}
    		else if (mf.getName().equalsIgnoreCase("_id"))
    		{
    			return true;
    		}
    	}
    	return false;
    }
}
