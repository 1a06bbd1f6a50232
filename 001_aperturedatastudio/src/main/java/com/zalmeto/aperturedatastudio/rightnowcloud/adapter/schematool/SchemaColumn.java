package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetadataWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlTypeNames;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Metadata for a source column that is mapped into a model.
 */
public abstract class SchemaColumn extends SchemaNode
	{
	static String revisionTag = "$Revision$";

	protected ArrayList<SchemaColumn> children;
	protected ColumnInfo[] stats;
	/**
	 * Both caches are filled on first read and then kept. Nothing in this class clears them, so
	 * values recorded after the first getMaxCount or getMaxTotal call are not reflected.
	 */
	private Long cachedMaxCount;
	protected Long cachedMaxTotal;
	protected int statCount;
	protected String sqlType;
	protected int sqlTypeCode;
	protected int precision;
	protected int position;
	protected Integer mappedLength;
	protected String mappedNativeTypeName;
	public static final String PRIMARY_KEY_COL = "primaryKeyCol";
	protected boolean primaryKey;
	protected boolean rowid;
	protected String foreignTable;
	protected String foreignColumn;
	private String simpleName;
	protected String qualifiedName;
	private String displayName;
	public static final String IS_NORMALIZED_ARRAY = "isNormalizedArray";
	protected boolean normalizedArray;
	public static final String IS_ARRAY_MEMBER = "isArrayMember";
	protected boolean arrayMember;
	private String parentFieldName;

	protected static final String DEFAULT_SQL_TYPE = "VARCHAR";
	private static final String PARENT_FIELD = "parentField";
	protected Integer precisionOverride = null;
	protected int scale = 0;
	protected int offset = 0;

	/**
	 * Support hierarchical column names
	 * 
	 * @return the qualified name
	 */
	public String getQualifiedName()
		{
		return getQualifiedName(null);
		}

	/**
	 * Support hierarchical column names
	 * 
	 * @param fromTable
	 *            the table from which the qualified name is requested (null if it's any)
	 * @return the qualified name
	 */
	public String getQualifiedName(SchemaTable fromTable)
		{
		// The computed name is cached, so fromTable only matters on the first call. Later calls
		// return the same name whatever table is passed.
		if (null == qualifiedName)
			{
			computeQualifiedName(fromTable);
			}
		return qualifiedName;
		}

	protected abstract void computeQualifiedName(SchemaTable fromTable);

	// Simple unqualified name
	public String getSimpleName()
		{
		return simpleName;
		}

	/**
	 * For an array member with a parent, return the qualified name
	 * 
	 * Else the display name
	 * 
	 */
	public String getDisplayName()
		{
		// For an array member with a parent, every read overwrites the stored display name, so a
		// value passed to setDisplayName is not returned for such columns.
		if (arrayMember && getParent() != null)
			displayName = getQualifiedName();
		return displayName;
		}

	public void setDisplayName(String value)
		{
		displayName = value;
		}

	public Integer getPrecisionOverride()
		{
		return this.precisionOverride;
		}
	
	/**
	 * Stays null until set. The int parameter means this setter cannot reset it to null.
	 */
	public void setPrecisionOverride(int precision_override){
		this.precisionOverride = precision_override;
		}

	public int getScale()
		{
		return this.scale;
		}
	
	public void setScale(int scale){
		this.scale = scale;
		}
	
	public int getOffset()
		{
		return this.offset;
		}
	
	public void setOffset(int offset){
		this.offset = offset;
		}
	
	/**
	 * initStats and lengthForType are overridable calls made from this constructor, so they run
	 * before the subclass's own field initializers; overrides must not rely on subclass instance
	 * fields. statCount sizes the stats array and must not be negative.
	 */
	public SchemaColumn(String nativeName, String simpleName, int statCount, boolean uppercase)
			throws SchemaException
		{
		super(nativeName, uppercase);
		this.statCount = statCount;
		stats = new ColumnInfo[statCount];

		initStats();
		sqlType = DEFAULT_SQL_TYPE; // Default setting
		sqlTypeCode = SqlTypeNames.getTypeCode(sqlType);
		precision = lengthForType(sqlTypeCode); // Default setting
		this.simpleName = simpleName;
		// The display name starts as the native name; getDisplayName may replace it for array
		// members.
		displayName = super.nativeName; // Default
		}

	public boolean isNormalizedArray()
		{
		return normalizedArray;
		}

	public void setNormalizedArray(boolean normalizedArray)
		{
		this.normalizedArray = normalizedArray;
		}

	public void setArrayMember(boolean arrayMember)
		{
		this.arrayMember = arrayMember;
		}

	public boolean isArrayMember()
		{
		return arrayMember;
		}

	public void setPosition(int value)
		{
		position = new Integer(value);
		}

	public int getPosition()
		{
		return position;
		}

	/**
	 * Returns the largest per-slot value count (the precision that recordValue increments) among
	 * non-null stats, or 0 when every slot is null. For counts 3, null and 7 the result is 7.
	 */
	public long getMaxCount()
		{
		if (null == cachedMaxCount)
			{
			long result = 0L;
			for (ColumnInfo intermediateInfo : stats)
				{
				long localCount = 0L;
				if (null != intermediateInfo && (localCount = intermediateInfo.getPrecision()) > result)
					{
					result = localCount;
					}
				}
			cachedMaxCount = new Long(result);
			}
		return cachedMaxCount;
		}

	/**
	 * Same as getMaxCount, but over each slot's scale.
	 */
	public long getMaxTotal()
		{
		if (null == cachedMaxTotal)
			{
			long result = 0L;
			for (ColumnInfo intermediateInfo : stats)
				{
				long localTotal = 0L;
				if (null != intermediateInfo && (localTotal = intermediateInfo.getScale()) > result)
					{
					result = localTotal;
					}
				}
			cachedMaxTotal = new Long(result);
			}
		return cachedMaxTotal;
		}

	/**
	 * @return the mapped native type name
	 */
	public String getMappedNativeTypeName()
		{
		return mappedNativeTypeName;
		}

	/**
	 * @return the mapped length
	 */
	public Integer getMappedLength()
		{
		return mappedLength;
		}

	public void setMappedLength(int value)
		{
		mappedLength = NumberFactory.valueOf(value);
		}

	public int getStatCount()
		{
		return statCount;
		}

	public String getParentFieldName()
		{
		return parentFieldName;
		}

	public ColumnInfo getStat(int stat)
		{
		return stats[stat];
		}

	/**
	 * createStat is expected to place the new entry in stats[stat] as well as return it, because
	 * recordValue relies on that.
	 */
	public ColumnInfo getOrCreateStat(int stat)
		{
		if (null != stats[stat])
			return stats[stat];
		return createStat(stat);
		}

	/**
	 * Adds each non-zero width from otherColumn to the matching slot here, creating missing slots;
	 * widths 4 and 6 give 10. otherColumn must have at least statCount slots.
	 */
	public void mergeStats(SchemaColumn otherColumn)
		{
		int stat = 0;
		int statWidth = 0;
		for ( ; stat < statCount; ++stat)
			{
			ColumnInfo otherStat = otherColumn.getStat(stat);
			if (null != otherStat && 0 != (statWidth = otherStat.getWidth()))
				{
				ColumnInfo stat2 = getOrCreateStat(stat);
				stat2.setWidth(stat2.getWidth() + statWidth);
				}
			}
		}

	public void setSqlType(String value) throws SchemaException
		{
		sqlType = value;
		// A null type keeps sqlType null but sets the code to VARCHAR, and writeXml then omits
		// mappedSqlType.
		sqlTypeCode = null == value ? Types.VARCHAR : SqlTypeNames.getTypeCode(sqlType);
		}

	public String getSqlType()
		{
		return sqlType;
		}

	public int getSqlTypeCode()
		{
		return sqlTypeCode;
		}

	public void setPrecision(int value)
		{
		precision = value;
		}

	public int getPrecision()
		{
		return precision;
		}

	public boolean isPrimaryKey()
		{
		return primaryKey;
		}

	public void setPrimaryKey(boolean value)
		{
		primaryKey = value;
		}

	public boolean isRowid()
		{
		return rowid;
		}

	public void setRowid(boolean value)
		{
		rowid = value;
		}

	public boolean hasForeignKey()
		{
		// A foreign key counts only when both names are non-empty, while writeXml writes the pair
		// whenever both are non-null.
		return null != foreignTable && 0 != foreignTable.length() && null != foreignColumn
				&& 0 != foreignColumn.length();
		}

	public String getForeignTable()
		{
		return foreignTable;
		}

	public String getForeignColumn()
		{
		return foreignColumn;
		}

	public void setForeignKey(String foreignTable, String foreignColumn)
		{
		this.foreignTable = foreignTable;
		this.foreignColumn = foreignColumn;
		}

	/**
	 * node must be a SchemaColumn or the cast throws ClassCastException. A deep copy shares the
	 * other column's stats array, so later recordValue calls on either column update both.
	 * nativeName, displayName, qualifiedName, parentFieldName, offset and children are not copied.
	 */
	public void copyAttributes(SchemaNode node, boolean deep)
		{
		SchemaColumn column = (SchemaColumn) node;

		sqlType = column.sqlType;
		sqlTypeCode = column.sqlTypeCode;
		if (deep)
			{
			setStats(column);
			scale = column.scale;
			precisionOverride = column.precisionOverride;
			}
		precision = column.precision;
		position = column.position;
		mappedLength = column.mappedLength;
		mappedNativeTypeName = column.mappedNativeTypeName;
		simpleName = column.simpleName;
		rowid = column.rowid;
		primaryKey = column.primaryKey;
		foreignTable = column.foreignTable;
		foreignColumn = column.foreignColumn;
		arrayMember = column.arrayMember;
		normalizedArray = column.normalizedArray;
		// A null parent on the source leaves this column's current parent in place.
		if (column.getParent() != null)
			setParent(column.getParent());

		super.copyBase(node);
		}

	public void setStats(SchemaColumn column)
		{
		// Assigns the same array reference, so both columns see each other's stat updates.
		this.stats = column.stats;
		}

	/**
	 * Initialize the statistics.
	 */
	protected abstract void initStats();

	/**
	 * Create a new instance of the correct statistics type.
	 *
	 * @param stat
	 *            the stat ID
	 * @return the correct statistics type
	 */
	protected abstract ColumnInfo createStat(int stat);

	/**
	 * Normalize the stat index.
	 *
	 * @param index
	 *            the stat index to normalize
	 * @return the normalized stat index
	 */
	protected abstract int statIndex(int index);

	/**
	 * Return the default length for the specified type.
	 *
	 * @param code the SQL type code
	 * @return the default length
	 */
	protected abstract int lengthForType(int code);
	
	public abstract void writeTo(AbstractCloudAdapter inspector);

	/**
	 * stat is mapped through statIndex to find the slot, but updateStat still receives the
	 * unmapped stat.
	 */
	public void recordValue(int stat, int value)
		{
		int realStat = statIndex(stat);

		// The return value of createStat is ignored and the slot is read back, so createStat must
		// store the new entry in stats[realStat] or info is null below.
		if (null == stats[realStat])
			createStat(realStat);

		ColumnInfo info = stats[realStat];
		// Each call counts one value in the slot, and getMaxCount reports the largest such count.
		info.precision++;
		updateStat(stat, info, value);
		}

	protected abstract void updateStat(int stat, ColumnInfo info, int value);

	public abstract ArrayList<SchemaTable> buildFields(AbstractCloudAdapter adapter, MappedSchema parent,
			SchemaTable parentTable, List<SchemaColumn> columnsList, int offset) throws SchemaException;

	public abstract void attachTo(SchemaColumn childField) throws SchemaException;

	public void onChildAdded(SchemaColumn child)
		{
		}

	public abstract SchemaColumn getParent();

	public abstract void setParent(SchemaColumn schemaColumn);

	// Read attributes and sub-elements from this column XML element
	public void readXml(XMLStreamReader reader) throws XMLStreamException, SchemaException
		{
		visible = readBooleanAttribute(reader, null, VISIBLE, true);
		internal = readBooleanAttribute(reader, null, INTERNAL, false);

		String mappedSqlType = reader.getAttributeValue(null, MAPPED_SQL_TYPE);
		sqlType = mappedSqlType;
		// A missing mappedSqlType attribute leaves sqlType null with the VARCHAR code, the same as
		// setSqlType(null).
		sqlTypeCode = null == mappedSqlType ? Types.VARCHAR : SqlTypeNames.getTypeCode(mappedSqlType);
		String mappedLength = reader.getAttributeValue(null, MAPPED_LENGTH);
		try
			{
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric
			// attribute, so mappedLength then keeps its previous value.
			this.mappedLength = Integer.parseInt(mappedLength);
			}
		catch (NumberFormatException e)
			{
			}
		mappedNativeTypeName = reader.getAttributeValue(null, MAPPED_NATIVE_TYPE_NAME);
		parentFieldName = reader.getAttributeValue(null, PARENT_FIELD);
		rowid = readBooleanAttribute(reader, null, "rowid", false);
		primaryKey = readBooleanAttribute(reader, null, PRIMARY_KEY_COL, false);
		foreignTable = reader.getAttributeValue(null, "fkTable");
		foreignColumn = reader.getAttributeValue(null, "fkColumn");
		normalizedArray = readBooleanAttribute(reader, null, IS_NORMALIZED_ARRAY, false);
		arrayMember = readBooleanAttribute(reader, null, IS_ARRAY_MEMBER, false);

		readExtraXml(reader);

		// Skip child elements
		int event = reader.next();
		// Child elements of the column are read and discarded, with a depth count so nested ones
		// are skipped whole. Text and other events are ignored. The method returns at the column's
		// own end element.
		while (true)
			{
			switch (event)
				{
				case XMLStreamReader.START_ELEMENT:
					{
					boolean done = false;
					int depth = 1;
					while (!done)
						{
						event = reader.next();
						switch (event)
							{
							case XMLStreamReader.START_ELEMENT:
								{
								++depth;
								break;
								}
							case XMLStreamReader.END_ELEMENT:
								{
								if (0 == --depth)
									done = true;
								break;
								}
							}
						}
					break;
					}
				case XMLStreamReader.END_ELEMENT:
					{
					return;
					}
				}
			event = reader.next();
			}
		}

	public void writeXml(MetadataWriter writer) throws XMLStreamException
		{
		// isNested must give the same answer here and at the end, or the start element is left
		// unclosed or an extra end element is written.
		if (isNested())
			writer.writeStartElement("Column");
		else
			writer.writeEmptyElement("Column");

		if (null != normalizedName)
			writer.writeAttribute("mappedName", normalizedName);
		writer.writeAttribute("nativeName", nativeName);
		if (null != simpleName)
			writer.writeAttribute("simpleName", simpleName);
		// visible is always written. The flags below are written only when true, matching the
		// false defaults readXml uses when they are absent.
		writer.writeAttribute(VISIBLE, visible);
		// Omit INTERNAL when it is false
		if (internal)
			writer.writeAttribute(INTERNAL, internal);
		if (null != mappedNativeTypeName)
			writer.writeAttribute(MAPPED_NATIVE_TYPE_NAME, mappedNativeTypeName);
		if (null != sqlType)
			writer.writeAttribute(MAPPED_SQL_TYPE, sqlType);
		if (null != mappedLength)
			writer.writeAttribute(MAPPED_LENGTH, mappedLength.intValue());
		if (rowid)
			writer.writeAttribute("rowid", rowid);
		if (primaryKey)
			writer.writeAttribute(PRIMARY_KEY_COL, primaryKey);
		if (null != foreignTable && null != foreignColumn)
			{
			writer.writeAttribute("fkTable", foreignTable);
			writer.writeAttribute("fkColumn", foreignColumn);
			}
		if (normalizedArray)
			writer.writeAttribute(IS_NORMALIZED_ARRAY, true);
		if (arrayMember)
			writer.writeAttribute(IS_ARRAY_MEMBER, true);
		SchemaColumn parent = getParent();
		// A live parent's native name takes precedence over the parentFieldName read from XML.
		if (parent != null)
			writer.writeAttribute(PARENT_FIELD, parent.getNativeName());
		else if (parentFieldName != null)
			writer.writeAttribute(PARENT_FIELD, parentFieldName);
		writeExtraXml(writer);
		if (isNested())
			writer.writeEndElement();
		}

	public void writeExtraXml(MetadataWriter writer) throws XMLStreamException
		{
		}

	public void readExtraXml(XMLStreamReader reader) throws XMLStreamException
		{
		}

	public void writeTrailerXml(MetadataWriter writer) throws XMLStreamException
		{
		}

	/**
	 * Indicate that the column has nested content to be written.
	 * 
	 * @return false in the default state
	 */
	public boolean isNested()
		{
		return false;
		}

	/**
	 * Return true iff this column has associated child columns.
	 * 
	 * @return true if there are child columns
	 */
	public boolean hasChildren()
		{
		return children != null ? !children.isEmpty() : false;
		}

	/**
	 * Iterate over the list of lower-level columns in the hierarchy.
	 * 
	 * @return the children
	 */
	public ArrayList<SchemaColumn> getChildren()
		{
		// The list is created on demand and returned live, so adding to it adds children directly.
		if (null == children)
			children = new ArrayList<SchemaColumn>();
		return children;
		}

	public void visit(AbstractCloudAdapter inspector)
		{
		}

	/**
	 * Add a child to this column
	 * 
	 * @param column
	 *            the child column
	 */
	public void addChild(SchemaColumn column)
		{
		if (null == children)
			children = new ArrayList<SchemaColumn>();

		children.add(column);
		}

	/**
	 * Find a column by nativeName in one of the descendants of this column
	 * 
	 * @param columnname
	 *            - the name of the column
	 * @return - the column
	 */
	public SchemaColumn findChildByName(String columnname)
		{
		return findChild(columnname, true);
		}

	/**
	 * Find a column by name in one of the descendants of this column
	 * 
	 * @param columnname
	 *            - the name of the column
	 * @param useNativeName
	 *            - true to employ nativeName, false to employ normalizedName
	 * @return - the column
	 */
	public SchemaColumn findChild(String columnname, boolean useNativeName)
		{
		// Depth-first search in child order: each child is checked before its descendants, and the
		// first match wins.
		if (children == null)
			return null;
		for (SchemaColumn child : children)
			{
			// Check if we have a child with a matching columnname
			if (useNativeName)
				{
				if (child.getNativeName().equals(columnname))
					return child;
				}
			else
				{
				if (child.getNormalizedName().equals(columnname))
					return child;
				}

			// If not we search for the child further down the tree
			SchemaColumn descendant = child.findChild(columnname, useNativeName);
			// The recursive call matches by the same kind of name as this level.
			if (descendant != null)
				return descendant;
			}
		return null;
		}

	/**
	 * Hide all descendant columns
	 */
	public void resetVisibility()
		{
		// This column's own visibility is left unchanged; only descendants are hidden.
		if (null == children)
			return;
		for (SchemaColumn child : children)
			{
			child.setVisible(false);
			child.resetVisibility();
			}
		}
	}
// class SchemaColumn
