package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.RowMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.TableMeta;

/**
 * A table contains columns of information.
 */
public class DbTableMeta extends AbstractMetaObject implements TableMeta
{
    /**
     * Revision keyword placeholder, left as written in the source.
     */
    static String footprint = "$Revision$";

	/** The underlying meta object describing the query */
	final MetaObject metaObject;
	/** The schema this belongs to */
	final MetaSchema schema;
	/** The structured column containing this table meta if any */
	MetadataField parent;

	/** A list of columns in this query */
	private Column[] columns;
	private Map<String, Column> columnsByName;
	private Map<NativeField, Column> columnsByKey;
	/** The columns that have an index, placed at that index */
	private Column[] uniqueColumns;

	/** The nesting mode of this table */
	final NestingMode extras;
	/** The type meta of the parent field, null unless parent is non-null */
	final MetaPath baseKey;
	/** Optionally overriden key for a given field of a structured parent, null unless parent is non-null */
	MetaPath keyOverride;

	/**
	 * Creates a table with no structured parent, so the parent, base key and key override stay
	 * null.
	 */
	public DbTableMeta(String name, MetaSchema schema, MetaObject metaObject, NestingMode extras)
	{
		this.name = name;
		this.schema = schema;
		this.metaObject = metaObject;

		parent = null;
		baseKey = null;
		keyOverride = null;

		this.extras = extras;
	}

	/**
	 * The parent must be non-null: its type meta becomes the base key that getTypeMeta returns
	 * unless overridden.
	 */
	public DbTableMeta(String name, MetaSchema schema, MetaObject metaObject, MetadataField parent, NestingMode extras)
	{
		this.name = name;
		this.schema = schema;
		this.metaObject = metaObject;
		this.parent = parent;
		baseKey = this.parent.getColumnMeta();
		keyOverride = null;

		this.extras = extras;
	}


	// Stores the columns and builds the lookups by name and by key
	public void initColumns(ArrayList<Column> columnList)
	{
		final int fieldCount = columnList.size();
		columnsByName = new HashMap<String,Column>(fieldCount+10);
		columnsByKey = new HashMap<NativeField, Column>(fieldCount+10);
		int uniqueIndex = 0;

		columns = new Column[fieldCount];
		columnList.toArray(columns);
		for ( int i=0 ; i < fieldCount ; ++i )
		{
			Column column =  columns[i];
			if ( column.getIndex() != -1 )
				uniqueIndex += 1;

			columnsByName.put(column.getName(), column);
			columnsByKey.put(column.getDefinition(), column);
		}

		// Sized by the first pass: for example 5 columns, 2 with indexes 0 and 1, give an array of
		// length 2.
		uniqueColumns = new Column[uniqueIndex];
		for ( int i=0 ; i < fieldCount ; ++i )
		{
			Column column = columns[i];
			int colId = column.getIndex();
			if ( colId != -1 )
			{
				uniqueColumns[colId] = column;

				// A one-slot array is full once its column is placed, so the scan stops there.
				if ( uniqueColumns.length == 1 )
					return;
			}
		}
	}

	/**
	 * Return the database containing this table
	 */
	public DatabaseMetadata getMetaMap()
	{
		return schema.database;
	}

	public MetaSchema getSchema() { return schema; }

	public int getColumnCount()
	{
		return columns.length;
	}

	public Column getColumn(int i)
	{
		return columns[i];
	}

	public Column[] getColumns2()
	{
		return columns;
	}

	public Column findColumn(String name)
	{
		return columnsByName.get(name);
	}

	public Column findColumnByKey(NativeField key)
	{
		return columnsByKey.get(key);
	}

	/**
	 * oldName must name an existing column. Only the name map is rekeyed; the column keeps its
	 * place in columns and the key map.
	 */
	public void renameColumn(String oldName, String newName)
	{
		Column field = columnsByName.remove(oldName);
		field.name = newName;
		columnsByName.put(newName, field);
	}

	@Override
	public int getColumnIndex(String column)
	{
		// An unknown name raises error 421 with the name, rather than returning a sentinel index.
		Column field = findColumn(column);
		if ( field == null )
			throw PhoenixErrorFactory.createError(421, column);
		return field.getColumnIndex();
	}

	public Column[] getUniqueColumns()
	{
		return uniqueColumns;
	}

	/**
	 * Bit 1 when the object is insertable, 8 for a read-only field of a case-sensitive object, 4
	 * for an ordered field of a searchable object. Bit 2 is never set here. An insertable,
	 * searchable object with an ordered field gives 5.
	 */
	public int getColumnFlags(int index)
	{
		// Uses the same bits as getAccessRights
		NativeField field = columns[index].getDefinition();
		int flags = 0;
		if ( metaObject.isCanInsert() )
			flags = 1;
		if ( field.isReadOnly() && metaObject.isCanDelete() )
			flags |= 8;
		if ( field.isOrdered() && metaObject.isCanQuery() )
			flags |= 4;
		return flags;
	}

	/**
	 * Bits: 1 insertable, 2 updatable, 4 searchable, 8 case-sensitive; all four give 15.
	 */
	public int getAccessRights()
	{
		int accessRights = 0;
		if ( metaObject.isCanInsert() )
			accessRights = 1;
		if ( metaObject.isCanUpdate() )
			accessRights |= 2;
		if ( metaObject.isCanDelete() )
			accessRights |= 8;
		if ( metaObject.isCanQuery() )
			accessRights |= 4;
		return accessRights;
	}

	public MetaObject getMetaObject()
	{
		return metaObject;
	}

	/**
	 * Compare this object with the supplied object to see if they refer to the same object
	 */
	public boolean isSameAs(DbTableMeta other)
	{
		// Column order matters: columns are compared pairwise by position, so the same columns
		// reordered are not the same.
		if ( name.equals(other.name) && metaObject.name.equals(other.metaObject.name) && columns.length == other.columns.length )
		{
			boolean thesame = true;
			for ( int i=0 ; i < columns.length ; ++i )
			{
				if ( ! columns[i].isEquivalentTo(other.columns[i]) )
				{
					thesame = false;
					break;
				}
			}
			return thesame;
		}

		return false;
	}


	/**
	 * Returns the name of the underlying meta object
	 */
	@Override
	public String getObjectName() { return metaObject.getName(); }
	@Override
	public NativeMetaDatabase getCatalog() { return this.schema.database.getNativeMetadata(); }

	@Override
	public boolean isStructured()
	{
		return parent != null;
	}

	public MetadataField getParent()
	{
		return parent;
	}

	public String getTypeName()
	{
		return this.metaObject.tableType.name();
	}

	public boolean isSelectable()
	{
		return metaObject.isCanQuery();
	}

	/**
	 * @return The nesting mode defined for this object
	 */
	public NestingMode getExtras()
	{
		return extras;
	}

	public MetaPath getBaseKey()
	{
		return baseKey;
	}

	/**
	 * Return any type meta, overridden by a revised type meta applying to this specific field
	 */
	@Override
	public MetaPath getTypeMeta()
	{
		return keyOverride == null ? baseKey : keyOverride;
	}

	public MetaPath getKeyOverride()
	{
		return keyOverride;
	}

	@Override
	public String toString()
	{
		StringBuilder build = new StringBuilder();
		build.append(schema.name).append('.').append(name);
		build.append(" [");
		build.append(metaObject.name);
		if ( parent != null )
		{
			if ( getTypeMeta() != null )
				build.append(' ').append(getTypeMeta().serialize());
			if ( extras != null )
				build.append(' ').append(extras.toString());
		}
		build.append(']');

		return build.toString();
	}


	/**
	 * Each inner list is one OR alternative, and its entries are ANDed together. An empty query
	 * yields an immutable empty list.
	 */
	public List<List<KeyColumn>> getRowsForQuery(AbstractPhoenixSession session, boolean includeNonAvailable)
	{
		List<List<MetaNode>> query = metaObject.getFieldGroups(session.getFactory(), includeNonAvailable);
		if ( query.isEmpty() )
			return Collections.emptyList();

		// Generate defaults
		Map<String,String> defaults = session.getDefaultQueryOptions();
		// Defaults are keyed by the serialized value type. A column default replaces a session
		// default of the same type, and a later column replaces an earlier one.
		for ( Column column : this.getColumns2() )
		{
			if ( column.getDefaultValue() != null )
				defaults.put(column.getValueType().serialize(), column.getDefaultValue());
		}

		// Generate list with column refs and values
		List<List<KeyColumn>> list = new ArrayList<List<KeyColumn>>();

		for ( List<MetaNode> orSet : query )
		{
			List<KeyColumn> andSet = new ArrayList<KeyColumn>();
			for ( MetaNode node : orSet )
			{
				// Nodes that are not native fields, and fields with no column in this table, are
				// dropped.
				if ( node instanceof NativeField )
				{
					NativeField field = (NativeField) node;
					Column found = findColumnByKey(field);
					if ( found != null )
					{
						String defaultVal = lookupDefaultValue(defaults, found);
						andSet.add(new KeyColumn(found, defaultVal));
					}
				}
			}
			// An alternative that matched no columns is omitted rather than added empty.
			if ( ! andSet.isEmpty() )
				list.add(andSet);
		}

		return list;
	}

	/**
	 * Returns the value whose key equals the column's serialized value type, or null when none
	 * does.
	 */
	private static String lookupDefaultValue(Map<String, String> defaults, Column found)
	{
		if ( ! defaults.isEmpty() )
		{
			final String tSerialized = found.getValueType().serialize();
			for ( Map.Entry<String,String> entry : defaults.entrySet() )
			{
				if ( entry.getKey().equals(tSerialized) )
					return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public BaseMetadata getDescriptor()
	{
		return getSchema();
	}

	/**
	 * Only the indexed columns are exposed here, in index order, not the full column list.
	 */
	@Override
	public ColumnMeta[] getColumns()
	{
		return getUniqueColumns();
	}

	@Override
	public RowMeta getRowMeta()
	{
		return getMetaObject();
	}
}
