package com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBNativeType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBTypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractXmlWriter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.NameMapper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolBucket;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.ByteKeyMatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MongoDBSchemaColumn extends SchemaToolColumn {
	/**
	 * Unique file serial identifier.
	 */
	static String footprint = "$Revision$";

	/**
	 * Columns nested inside this column.
	 */
	private LinkedHashMap<ByteKeyMatcher, MongoDBSchemaColumn> nestedColumns;

	/**
	 * Parent column.
	 */
	private MongoDBSchemaColumn parent;

	/**
	 * Is this a generated column?
	 */
	private boolean generated;

	/**
	 * Column used as base for normalization.
	 */
	private String normalBase;

	/**
	 * Identifies a column as being a part of the primary key.
	 */
	public boolean primaryKey = false;

	/**
	 * Identifies a column as being a unique constraint.
	 */
	public boolean unique = false;

	/**
	 * Identifies a column as being indexed.
	 */
	public boolean indexed = false;

	/**
	 * Identifies a column as being nullable.
	 */
	public boolean nullable = false;

	/**
	 * Identifies a a column as being an autoIncrement column.
	 */
	public boolean autoIncrement = false;

	/**
	 * Name for Timestamp native data type.
	 */
	private static final String TIMESTAMP_TYPE_NAME = "TIMESTAMP";

	/**
	 * @see SchemaToolColumn#SchemaToolColumn(String, String, int, boolean)
	 */
	public MongoDBSchemaColumn(String nativeName, String simpleName,
			boolean uppercase) throws PhoenixException {
		super(nativeName, simpleName, 22, uppercase);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#copyFrom(
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolObject, boolean)
	 */
	@Override
	public void copyFrom(SchemaToolObject that, boolean asVisible) {
		super.copyFrom(that, asVisible);
		// The argument must be a MongoDBSchemaColumn, or the cast throws. Only the generated flag
		// is copied here; normalBase is not.
		generated = ((MongoDBSchemaColumn) that).generated;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#bucketIndexFor(int)
	 */
	@Override
	protected int bucketIndexFor(int sqlType) {
		// Masking keeps the index in 0..255, so -1 maps to slot 255 and 127 stays 127.
		return BsonType.typeIndices[sqlType & 0xff];
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#initSlots()
	 */
	@Override
	protected void initSlots() {
		for (int i = 0; i < slotCount; ++i) {
			// Buckets start empty and are created on demand by createBucket, so any reader must
			// check for null.
			buckets[i] = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#createBucket(int)
	 */
	@Override
	protected SchemaToolBucket createBucket(int bucketIndex) {
		buckets[bucketIndex] = new SchemaToolBucket();
		// typeCodes is used as the inverse of typeIndices, so the bucket name is that of its own
		// type.
		buckets[bucketIndex]
				.setNativeTypeName(BsonType.typeName(BsonType.typeCodes[bucketIndex]));
		return buckets[bucketIndex];
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#recordValue(int,
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolBucket, int)
	 */
	@Override
	protected void recordValue(int bsonType, SchemaToolBucket bucket, int size) {
		int lSize = 0;
		int rSize = 0;
		switch (bsonType) {
		case -1:
			lSize = 11;
			rSize = 0;
			break;

		case 1:
			lSize = 53;
			rSize = 8;
			break;

		case 2:
			// Only the local copy of size changes. For size 11 the scale is 10 and the precision
			// is 6.
			--size;
			rSize = size;
			lSize = size - 4;
			break;

		case 3:
		case 4:
		case 5:
		case 17:
			rSize = size;
			// Precision is twice the size, for example size 10 gives precision 20 and scale 10.
			lSize = size << 1;
			break;

		case 6:
			rSize = 0;
			lSize = 0;
			break;

		case 7:
			lSize = 24;
			rSize = 12;
			break;

		case 8:
			lSize = 5;
			rSize = 1;
			break;

		case 9:
			lSize = 23;
			rSize = 8;
			break;

		case 10:
			rSize = 0;
			lSize = 0;
			break;

		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			rSize = size;
			lSize = size;
			break;

		case 16:
			lSize = 10;
			rSize = 4;
			break;

		case 18:
			lSize = 19;
			rSize = 8;
			break;

		case 127:
			lSize = 11;
			rSize = 0;
			break;

		default:
			break;
		}
		// Precision and scale only ever grow, so each bucket holds the widest value recorded for
		// its type.
		if (bucket.precision < lSize)
			bucket.precision = lSize;
		if (bucket.scale < rSize)
			bucket.scale = rSize;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#sqlTypeIndexOf(int)
	 */
	@Override
	protected int sqlTypeIndexOf(int sqlType) {
		// Maps an SQL type code to the BSON type code of its bucket.
		switch (sqlType) {
		case -4:
			return 5;

		case -1:
			return 2;

		case 1:
			return 2;

		case 4:
			return 16;

		case 8:
			return 1;

		case 12:
			return 2;

		case 16:
			return 8;

		case 25:
			return 18;

		case 50:
			return 4;

		case 61:
			return 5;

		case 91:
			return 9;

		case 93:
			return 9;
		}
		// Any SQL type not listed falls back to the same bucket as VARCHAR.
		return 2;
	}

	/**
	 * Apply VARCHAR and LONGVARCHAR sized according to session parameters.
	 *
	 * @param session
	 *            Current MongoDB session.
	 */
	private void applyVarcharSize(MongoDBSession session) {
		// Worked example: width 20 with the multiplier on and a default size of 4 gives 80. If the
		// threshold is 4000 the column becomes VARCHAR(80), and with a maximum of 64 it becomes
		// 64. Anything above the threshold becomes LONGVARCHAR with the fixed length 16777204.
		int bestLength = (int) getMaxWidth();
		if (session.getDefaultVarcharSizeMultiplier())
			bestLength *= session
					.getDefaultVarcharSize();
		if (bestLength > session
				.getVarcharThreshold()) {
			this.sqlTypeCode = -1;
			this.mappedSqlType = MongoDBTypeFactory.LONG_VARCHAR
					.getExternalNativeName();
			this.maxLength = (this.mappedLength = 16777204);
		} else {
			this.sqlTypeCode = 12;
			this.mappedSqlType = MongoDBTypeFactory.STRING
					.getExternalNativeName();
			if (session
					.getDefaultVarcharSizeMultiplier())
				this.maxLength = (this.mappedLength = (int) (getMaxWidth()
						* session
								.getDefaultVarcharSize()));
			else
				this.maxLength = (this.mappedLength = (int) session
						.getDefaultVarcharSize());
			// The maximum is applied before the minimum, so when the session minimum exceeds its
			// maximum the minimum wins. A non-positive length also falls back to the minimum.
			if (this.mappedLength > session
					.getMaxVarcharSize())
				this.maxLength = (this.mappedLength = session
						.getMaxVarcharSize());
			if (this.mappedLength < session
					.getMinVarcharSize() || this.mappedLength <= 0)
				this.maxLength = (this.mappedLength = session
						.getMinVarcharSize());
		}
	}

	/**
	 * Select the most useful SQL type for the list of types found within a set
	 * of buckets.
	 *
	 * @param types
	 *            List of types found for this column.
	 * @return <b>true</b> if a common type was applied.
	 */
	private boolean resolveCommonType(ArrayList<Integer> types) {
		boolean resolved = true;

		DataType currentType = null;
		MongoDBNativeType nativeType = null;

		int typeCount = types.size();
		// Types are folded pairwise from left to right through DataType.commonType. Every index in
		// the list must refer to a non-null bucket, which loadFrom's filter guarantees.
		for (int i = 0; resolved && i < typeCount; ++i) {
			int j = types.get(i).intValue();
			nativeType =
					MongoDBNativeType.fromValue(this.buckets[j].getNativeTypeName());
			if (i == 0) {
				currentType = nativeType.getPxSqlType();
				continue;
			}
			currentType =
					DataType.commonType(currentType, nativeType.getPxSqlType());
		}
		// An empty list, where only nulls or nothing was seen, resolves to VarChar.
		if (null == currentType) {
			currentType = DataType.VarChar;
		}
		if (resolved) {
			this.sqlTypeCode = currentType.getSqlType();
			nativeType = MongoDBTypeFactory.factory
					.getBySqlType(this.sqlTypeCode).get(0);
			this.mappedSqlType = nativeType.getExternalNativeName();
			this.sqlTypeIndex = BsonType.typeCodeOf(this.mappedSqlType);
			this.maxLength = nativeType.getLengthOrPrecision();
			this.mappedLength = new Integer(this.maxLength);
		}
		return resolved;
	}

	/**
	 * Set the SQL type code of this column.
	 *
	 * @param sqlType
	 *            New SQL type.
	 */
	public void setSqlType(int sqlType) {
		this.sqlTypeCode = sqlType;
	}

	/**
	 * @see SchemaToolColumn#loadFrom(AbstractDataAdapter)
	 */
	@Override
	public void loadFrom(AbstractDataAdapter adapter) {
		MongoDBSession session = (MongoDBSession) adapter;
		ArrayList<Integer> types =
				new ArrayList<Integer>();

		int typeCount;
		String nativeTypeName;
		MongoDBNativeType nativeType = null;
		int mappedLength;

		// Collect the populated buckets, ignoring BSON nulls
		for (int i = 0; i < this.buckets.length; ++i) {
			SchemaToolBucket currentBucket = this.buckets[i];
			if (null != currentBucket && currentBucket.getCount() > 0
					&& !BsonType
							.typeName((byte) 10)
							.equals(currentBucket.getNativeTypeName())) {
				types.add(Integer.valueOf(i));
			}
		}
		typeCount = types.size();
		// With exactly one type its own mapping is used. Zero or several types go through
		// resolveCommonType.
		if (typeCount == 1) {
			int i = types.get(0).intValue();
			nativeTypeName = this.buckets[i].getNativeTypeName();
			this.sqlTypeIndex = BsonType.typeCodeOf(nativeTypeName);
			nativeType = MongoDBNativeType.fromValue(nativeTypeName);
			this.sqlTypeCode = nativeType.getSqlType();
			// Native type id 11 maps to the literal "TIMESTAMP" rather than a factory name.
			if (11 == nativeType
					.getNativeTypeId()) {
				this.mappedSqlType = "TIMESTAMP";
				this.maxLength = (this.mappedLength = nativeType
						.getLengthOrPrecision());
			} else {
				if (2 == nativeType
						.getNativeTypeId()) {
					this.mappedSqlType = MongoDBTypeFactory.OBJECT_ID
							.getExternalNativeName();
					this.maxLength = (this.mappedLength = nativeType
							.getLengthOrPrecision());
				} else {
					if (this.sqlTypeIndex == 255) {
						// This length is 11, which matches the precision recordValue gives the -1
						// and 127 cases.
						mappedLength = "{$minKey:1}".length();
						this.maxLength = (this.mappedLength = mappedLength);
					} else if (this.sqlTypeIndex == 127) {
						mappedLength = "{$maxKey:1}".length();
						this.maxLength = (this.mappedLength = mappedLength);
					} else if (12 == this.sqlTypeCode)
						applyVarcharSize(session);
					else {
						this.mappedSqlType = MongoDBTypeFactory.factory
								.getBySqlType(this.sqlTypeCode).get(0).getExternalNativeName();
						this.maxLength = (this.mappedLength = nativeType.getLengthOrPrecision());
					}
				}
			}
		} else if (!resolveCommonType(types)) {
			this.mappedSqlType = "VARCHAR";
			this.sqlTypeCode = 12;
			this.sqlTypeIndex = sqlTypeIndexOf(this.sqlTypeCode);
			this.maxLength =
					session.getVarcharThreshold();
			this.mappedLength = new Integer(this.maxLength);
			applyVarcharSize(session);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn #setMappedNameFrom(java.lang.String,
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io
	 * .AbstractDataAdapter)
	 */
	@Override
	public void setMappedNameFrom(String proposedName, AbstractDataAdapter session) {
		// Leading underscores follow the session replacement, and the whole name is uppercased
		// when the session asks for it.
		setMappedName(formatIdentifier(proposedName, session));
	}

	/**
	 * Filter an identifier for the current session.
	 *
	 * @param name
	 *            Proposed identifier.
	 * @param session2
	 *            Current MongoDB session.
	 * @return Converted identifier, or original identifier if no conversion
	 *         necessary.
	 */
	private static String formatIdentifier(String name, AbstractDataAdapter session2) {
		MongoDBSession session = (MongoDBSession) session2;

		String identifier =
				NameMapper.replaceUnderscorePrefix(name,
						session.getLeadingUnderscoreReplacement());
		if (session.getUpperCaseIdentifiers())
			identifier = identifier.toUpperCase();
		return identifier;
	}

	/**
	 * @see SchemaToolColumn#readData(AbstractDataAdapter)
	 */
	@Override
	public void readData(AbstractDataAdapter session) {
		MongoDBSchemaColumn child;
		if (null != this.nestedColumns) {
			// This iterates over a snapshot of the values, so changes to nestedColumns during the
			// loop do not disturb it. Each child resolves its own type before its subtree is read,
			// and it is added only once that subtree is complete.
			for (Iterator<MongoDBSchemaColumn> iter =
					new ArrayList<MongoDBSchemaColumn>(
							this.nestedColumns.values()).iterator(); iter
									.hasNext();) {
				child = iter.next();
				child.loadFrom(session);
				child.readData(session);
				addChild(child);
			}
		}
	}

	/**
	 * @see SchemaToolColumn#setParentField(SchemaToolColumn)
	 */
	@Override
	public void setParentField(SchemaToolColumn parentField) {
		this.parent = (MongoDBSchemaColumn) parentField;
	}

	/**
	 * Get parent column of this column.
	 *
	 * @return Parent column.
	 */
	public MongoDBSchemaColumn getParent() {
		return this.parent;
	}

	/**
	 * Set the full native-name path of the anchor column of a normalization
	 * set. Typically this is either an array column, or the column whose normal
	 * form was flattened.
	 *
	 * @param base
	 *            Base column of the normal form.
	 */
	public void setNormalBase(String base) {
		this.normalBase = base;
	}

	/**
	 * Get the base column for this normal form.
	 *
	 * @return Base column.
	 */
	public String getNormalBase() {
		return this.normalBase;
	}

	/**
	 * Get the map of columns contained in this column. The map is only created
	 * when first requested.
	 *
	 * @return Map of nested columns.
	 */
	public LinkedHashMap<ByteKeyMatcher, MongoDBSchemaColumn> getNestedColumns() {
		// readData checks the field directly, so reading does not create this map.
		if (null == this.nestedColumns) {
			nestedColumns = new LinkedHashMap<ByteKeyMatcher, MongoDBSchemaColumn>();
		}
		return this.nestedColumns;
	}

	/**
	 * Returns the nested columns as a list.
	 *
	 * @return List of nested columns.
	 */
	public List<MongoDBSchemaColumn> getNestedColumnList() {
		return new ArrayList<MongoDBSchemaColumn>(getNestedColumns().values());
	}

	/**
	 * Is this column marked for expansion? Columns are marked when an array
	 * value has been recorded for them.
	 *
	 * @return <b>true</b> if this column is marked for expansion.
	 */
	public boolean isMarked() {
		return this.arrayMember;
	}

	/**
	 * Check if only a rowid column is visible.
	 *
	 * @return Rowid-only test result.
	 */
	private boolean isRowIdOnly() {
		boolean rowidOnly = false;
		if (this.isMarked()) {
			rowidOnly = true;
			for (int i = 0; rowidOnly && i < this.slotCount; ++i) {
				// The column counts as rowid-only when it is marked and every populated bucket is
				// the array bucket. An array plus string values gives false.
				if (i == this.bucketIndexFor(4)) {
					continue;
				}
				if (null == this.buckets[i] || 0 >= this.buckets[i].getCount()) {
					continue;
				}
				rowidOnly = false;
			}
		}
		return rowidOnly;
	}

	/**
	 * Check if there are any data columns.
	 *
	 * @return Data columns test result.
	 */
	private boolean hasDataColumns() {
		boolean dataColumnsFound = false;
		for (int i = 0; !dataColumnsFound && i < this.slotCount; ++i) {
			// Array and document buckets are not data, so a column holding only those has no data
			// columns.
			if (i == this.bucketIndexFor(4)) {
				continue;
			}
			if (i == this.bucketIndexFor(3)) {
				continue;
			}
			if (null == this.buckets[i] || 0 >= this.buckets[i].getCount()) {
				continue;
			}
			dataColumnsFound = true;
		}
		return dataColumnsFound;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#incrementCount(int, int)
	 */
	@Override
	public void incrementCount(int nativeType, int incrementalCount) {
		// Recording any type 4 value marks the column for expansion; see isMarked.
		if (4 == nativeType)
			this.arrayMember = true;
		super.incrementCount(nativeType, incrementalCount);
	}

	/**
	 * Is this column a rowid column (synthetic or natural). Used to determine
	 * automaitc join relationships.
	 *
	 * @return <b>true</b> if this column defines a rowid column.
	 */
	@Override
	public boolean isRowId() {
		return this.rowId;
	}

	/**
	 * Check if a column is generated column.
	 *
	 * @return <b>true</b> if this column was generated column.
	 */
	public boolean isGenerated() {
		return this.generated;
	}

	/**
	 * Mark or unmark this column as a generated column.
	 *
	 * @param b
	 *            Generated-column mark.
	 */
	public void setGenerated(boolean b) {
		this.generated = b;
	}

	/**
	 * Is this column a generated rowid column.
	 *
	 * @return <b>true</b> if this column is both generated and a rowid column.
	 */
	public boolean isGeneratedRowId() {
		return this.generated && this.rowId;
	}
 
	/**
	 * Create a generated rowid column for this column and add it to the given
	 * table.
	 *
	 * @param pxSession
	 *            Current Phoenix session.
	 * @param schemaTable
	 *            The schemaTable into which the column is to be inserted.
	 * @return The new column.
	 */
	private SchemaToolColumn createGeneratedIdColumn(MongoDBSession pxSession,
			SchemaToolTable schemaTable) throws PhoenixException {
		SchemaToolColumn newColumn;
		// For example, a column named "items" gives "ITEMS_GENERATED_ID". The new column is loaded
		// before it is added to the table.
		String temp =
				(this.getSimpleName().toUpperCase()
						+ "_GENERATED_ID");
		newColumn = pxSession.createSchemaToolColumn(temp, temp);
		((MongoDBSchemaColumn) newColumn).setGenerated(true);
		newColumn.setMappedNameFrom(temp, pxSession);
		newColumn.setVisible(true);
		newColumn.setUseNativeName(false);
		newColumn.setRowId(true);
		newColumn.setPrimaryKeyCol(true);
		newColumn.loadFrom(pxSession);
		schemaTable.addColumn(newColumn);
		return newColumn;
	}

	/**
	 * @see SchemaToolColumn#collectColumns(AbstractDataAdapter, Schema,
	 *      SchemaToolTable, List, int, HashSet)
	 */
	@Override
	public ArrayList<SchemaToolTable> collectColumns(
			AbstractDataAdapter session, Schema schema,
			SchemaToolTable schemaTable,
			List<SchemaToolColumn> children, int includeObjectsAtLevel,
			HashSet<String> usedNames) throws PhoenixException {
		ArrayList<SchemaToolTable> tables = new ArrayList<SchemaToolTable>();
		expandColumns(tables, includeObjectsAtLevel, 0,
				(MongoDBSession) session, schema, schemaTable, children,
				new Stack<SchemaToolColumn>(), usedNames);
		return tables;
	}

	/**
	 * Expands a column structure at the specific positions in a table
	 * definition. Each matching path in the parent document creates a new table
	 * with a reference to the source table.
	 *
	 * @param tables
	 *            All tables found so far (will be updated).
	 * @param includeObjectsAtLevel
	 *            Columns required to be collapsed at this level.
	 * @param depth
	 *            The depth of this path.
	 * @param session
	 *            The currently active session.
	 * @param schema
	 *            The current schema.
	 * @param schemaTable
	 *            Current table.
	 * @param children
	 *            Column hierarchy to expand.
	 * @param lineage
	 *            Lineage of the current column.
	 * @param usedNames
	 *            List of names already used.
	 */
	private void expandColumns(ArrayList<SchemaToolTable> tables,
			int includeObjectsAtLevel, int depth,
			MongoDBSession session,
			Schema schema, SchemaToolTable schemaTable,
			List<SchemaToolColumn> children,
			Stack<SchemaToolColumn> lineage, HashSet<String> usedNames)
			throws PhoenixException {
		MongoDBSchemaColumn match;
		MongoDBSchemaColumn newColumn;
		SchemaToolTable newTable;

		boolean addNewTable;
		String tableName;

		String idSuffix;
		MongoDBSchemaColumn nestColumn;

		++depth;
		match = null;
		// For example, source table "ORDERS" and column "items" give "ORDERS_items", uppercased
		// when upperCaseNames is set.
		tableName = schemaTable.getMappedName()
				+ "_"
				+ formatIdentifier(this.getSimpleName(), session);
		if (upperCaseNames)
			tableName = tableName.toUpperCase();
		// Only the first rowid column of the source table is copied, and it becomes the foreign
		// key back to that table.
		for (Iterator<SchemaToolColumn> coli = schemaTable.getColumns()
				.iterator(); coli.hasNext();) {
			SchemaToolColumn column =  coli.next();
			if (column.isRowId()) {
				match =
						(MongoDBSchemaColumn) session
								.createSchemaToolColumn(
										(column.getNativeName()),
										(column.getSimpleName()));
				match.copyFrom(column, true);
				// The reference uses native names when the table does. A generated rowid is
				// referenced by its mapped column name, and any other rowid by its native name.
				if (schemaTable.usesNativeName()) {
					match.setForeignKey(schema.getNativeName()
							+ "."
							+ schemaTable.getNativeName(),
							column.getNativeName());
				} else if (match.isGenerated()) {
					match.setForeignKey(schema.getNativeName()
							+ "."
							+ schemaTable.getMappedName(),
							column.getMappedName());
				} else {
					match.setForeignKey(schema.getNativeName()
							+ "."
							+ schemaTable.getMappedName(),
							column.getNativeName());
				}
				break;
			}
		}
		// A source table without a rowid column produces no table for this column.
		if (null == match) {
			return;
		}

		idSuffix =
				formatIdentifier("_ID", session);
		// For table "ORDERS", a suffix that keeps its leading underscore gives "ORDERS_ID".
		// Otherwise a "_" separator is inserted, as in "ORDERS_X_ID".
		if (idSuffix.charAt(0) == '_')
			match.setMappedName(schemaTable.getMappedName()
					+ idSuffix);
		else
			match.setMappedName(schemaTable.getMappedName()
					+ "_" + idSuffix);
		// A generated key has no field in the data, so its native name follows its new mapped
		// name.
		if (match.isGenerated())
			match.setNativeName(match.getMappedName(), false);
		match.setUseNativeName(false);
		match.setVisible(true);

		addNewTable = true;
		newTable = null;
		Iterator<SchemaToolTable> iter = tables.iterator();
		while (iter.hasNext()) {
			newTable = iter.next();
			if (newTable.getMappedName().equals(tableName)) {
				break;
			}
			// newTable is reset on each miss so that only a table with the same mapped name
			// survives the loop.
			newTable = null;
		}

		// An existing table already holding this foreign key is reused.
		if (null != newTable) {
			List<SchemaToolColumn> newCols = newTable.getColumns();
			String mappedName = match.getFkTable();
			String refName = match.getFkColumn();

			// A table with the same name is reused only if one of its columns already has the same
			// foreign key table and column.
			if (null != mappedName && null != refName) {
				for (Iterator<SchemaToolColumn> coli = newCols.iterator(); addNewTable
						&& coli.hasNext();) {
					SchemaToolColumn column = coli.next();
					if (mappedName.equals(column.getFkTable())) {
						if (refName.equals(column.getFkColumn())) {
							addNewTable = false;
						}
					}
				}
			}
		}
		newColumn = null;
		if (!addNewTable) {
			List<SchemaToolColumn> newCols =
					newTable.getColumns();
			String myname =
					(this.upperCaseNames ? this.getSimpleName()
							.toUpperCase() : this.getSimpleName());
			// On reuse, newColumn is the column whose mapped name equals this simple name, and it
			// stays null if none does.
			for (Iterator<SchemaToolColumn> coli = newCols.iterator(); null == newColumn
					&& coli.hasNext();) {
				SchemaToolColumn column = coli.next();
				if (myname.equals(column.getMappedName())) {
					newColumn = (MongoDBSchemaColumn) column;
				}
			}
		} else {
			newTable =
					new NormalizedField(schemaTable.getNativeName(),schema, null,
							this.upperCaseNames);
			newTable.setMappedName(formatIdentifier(tableName,
					session));
			newTable.setUseNativeName(false);
			// The new table always starts with the foreign key copy as its first column.
			newTable.setExpandable(false);
			newTable.addColumn(match);

			tables.add(newTable);
			newColumn =
					(MongoDBSchemaColumn) session
							.createSchemaToolColumn((getNativeName()),
									(getSimpleName()));
			newColumn.copyFrom(this, false);
			newColumn.setMappedNameFrom(this.getSimpleName(),
					session);
			newColumn.setVisible(true);
			newColumn.setUseNativeName(false);
			// Each ancestor in lineage becomes a hidden internal "_NEST" column with a unique
			// name. Array ancestors are flagged as normalized arrays.
			if (!lineage.isEmpty()) {
				for (Iterator<SchemaToolColumn> iter_col = lineage
						.iterator(); iter_col.hasNext();) {
					SchemaToolColumn column =   iter_col.next();
					nestColumn =
							(MongoDBSchemaColumn) session
									.createSchemaToolColumn(
											(column.getNativeName()),
											(column.getSimpleName()));
					nestColumn.copyFrom(column, false);
					nestColumn
							.setMappedNameFrom(
									newTable.uniqueColumnName(
											formatIdentifier(column
													.getSimpleName()
													+ "_NEST",
													session)),
									session);
					nestColumn.setVisible(false);
					nestColumn.setInternal(true);
					nestColumn.setUseNativeName(false);
					if (4 == column
							.getSqlTypeIndex()) {
						nestColumn.setNormalizedArray(true);
					}
					newTable.addColumn(nestColumn);
					if (null != usedNames) {
						usedNames.add(nestColumn.getResolvedName());
					}
				}
			}
		}

		if (isRowIdOnly()) {
			// Only array values were recorded for this column; expand it as
			// an array table keyed by a generated rowid.
			if (addNewTable) {
				((NormalizedField) newTable).setNormalBase(this.getResolvedName() + ".#");
				((NormalizedField) newTable).setNormType(2);
				MongoDBSchemaColumn childColumn = (MongoDBSchemaColumn) createGeneratedIdColumn(session,
						newTable);
				childColumn.setNormalBase(this.getNativeName());
				match.setPrimaryKeyCol(false);
				match.setRowId(false);
				// Counts are rebuilt from this column's children before the type is loaded, so the
				// type reflects the array elements.
				newColumn.insertColumn(this);
				newColumn.loadFrom(session);
				newColumn.setNormalizedArray(true);
				// The element column is hidden when every child has children of its own, which is
				// also the case when there are no children.
				boolean addContents = true;
				Iterator<SchemaToolColumn> i = getOrCreateChildren().iterator();
				while (addContents && i.hasNext()) {
					SchemaToolColumn column = i.next();
					if (!column.hasChildren()) {
						addContents = false;
					}
				}
				if (addContents) {
					newColumn.setVisible(false);
					newColumn.setInternal(true);
				}
				newTable.addColumn(newColumn);
				if (null != usedNames) {
					usedNames.add(newColumn.getResolvedName());
				}
			}

			// This happens for all matched arrays
			for (Iterator<SchemaToolColumn> i = children.iterator(); i
					.hasNext();) {
				SchemaToolColumn child = i.next();
				if (child.hasChildren()) {
					expandNestedChildren(tables, includeObjectsAtLevel, depth,
							session,
							schema, newTable, (MongoDBSchemaColumn) child,
							child.getOrCreateChildren(), null,
							this, lineage, usedNames);
				}
			}
			// Only in a new table do "_id" columns lose their key role, leaving the generated id
			// as the single key.
			if (addNewTable) {
				// Remove the secondary rowid
				for (Iterator<SchemaToolColumn> coli = newTable.getColumns()
						.iterator(); coli.hasNext();) {
					SchemaToolColumn column = coli.next();
					if (column.getNativeName()
							.equals("_id")) {
						column.setRowId(false);
						column.setPrimaryKeyCol(false);
					}
				}
			}
			setNormalizedArray(true);
		} else {
			// This is a normalized array of objects, not a rowid.
			((NormalizedField) newTable).setNormalBase(this.getResolvedName());
			((NormalizedField) newTable).setNormType(1);

			// This walks up to the nearest array column. For an array inside an array the outer
			// one becomes the base. If no array is found, the foreign key gets no normal base.
			if (null != newColumn) {
				SchemaToolColumn idColumn = newColumn;
				while (null != idColumn) {
					if (4 == idColumn
							.getSqlTypeIndex()) {
						if (idColumn.getParentField() != null
								&& 4 == idColumn
										.getParentField()
										.getSqlTypeIndex()) {
							match.setNormalBase(idColumn
									.getParentField()
									.getNativeName());
						} else {
							match.setNormalBase(idColumn
									.getNativeName());
						}
						break;
					}
					idColumn = idColumn.getParentField();
				}
			} else {
				match.setNormalBase(this.getNativeName());
			}
			if (null != newColumn && !hasDataColumns()) {
				newColumn.setVisible(false);
				newColumn.setInternal(true);
			}

			// The parent column is added after the nested fields, and only if no column with its
			// native name exists, under a unique mapped name.
			expandColumnsFromParent(tables, session, schema,
					newTable, this, children,
					includeObjectsAtLevel, depth, lineage, usedNames);
			if (null != newColumn && null == newTable.getColumnByNativeName(newColumn
					.getNativeName())) {
				// Add the parent column if the table does not hold it yet
				newColumn.setMappedName(newTable.uniqueColumnName(newColumn
						.getMappedName()));
				newTable.addColumn(newColumn);
				if (null != usedNames) {
					usedNames.add(newColumn.getResolvedName());
				}
			}
		}
	}

	/**
	 * Determines the fields for a column as a normalized array element.
	 *
	 * @param tables
	 *            All known tables (will be updated).
	 * @param session
	 *            Current Phoenix session.
	 * @param schema
	 *            Current Schema.
	 * @param schemaTable
	 *            Current table.
	 * @param nestColumn
	 *            Column created to link parent and normalized table.
	 * @param children
	 *            Fields to expand.
	 * @param includeObjectsAtLevel
	 *            The number of array levels to include directly in the parent
	 *            table.
	 * @param depth
	 *            The ancestral depth of the current table.
	 * @param lineage
	 *            The ancestral fields up to this parent.
	 * @param usedNames
	 *            A list of column namespace elements already used.
	 */
	private void expandColumnsFromParent(ArrayList<SchemaToolTable> tables,
			MongoDBSession session,
			Schema schema, SchemaToolTable schemaTable, MongoDBSchemaColumn nestColumn,
			List<SchemaToolColumn> children, int includeObjectsAtLevel, int depth,
			Stack<SchemaToolColumn> lineage,
			HashSet<String> usedNames) {
		String rootEntry;

		// Create tables for all arrays within the root entry
		rootEntry = nestColumn.getNativeName();
		expandNestedColumns(tables, session, schema,
				schemaTable, nestColumn, children, rootEntry,
				includeObjectsAtLevel, depth, lineage, usedNames);
	}

	/**
	 * A collected array or document has an array/document within it. Map its
	 * plain fields into the current table and expand deeper objects into
	 * tables of their own.
	 */
	private void expandNestedColumns(ArrayList<SchemaToolTable> tables,
			MongoDBSession session,
			Schema schema, SchemaToolTable schemaTable,
			MongoDBSchemaColumn nestColumn, List<SchemaToolColumn> children, String rootEntry,
			int includeObjectsAtLevel, int depth, Stack<SchemaToolColumn> lineage,
			HashSet<String> usedNames) {
		SchemaToolColumn currentCol;
		MongoDBSchemaColumn myself;
		String tablePath;

		for (Iterator<SchemaToolColumn> i = children.iterator(); i.hasNext();) {
			currentCol = i.next();
			myself = null;
			if (currentCol.hasChildren()) {
				// A level of -1 never flattens objects. Otherwise objects at or below that depth
				// are folded into the current table and others get tables of their own.
				if (-1 != includeObjectsAtLevel
						&& depth >= includeObjectsAtLevel) {
					// Map this object and its contents into the current table
					addMappedColumn(session,
							nestColumn, currentCol, schemaTable, rootEntry,
							usedNames, true);
					if (currentCol.hasChildren()) {
						expandNestedColumns(tables, session, schema,
								schemaTable, (MongoDBSchemaColumn) currentCol,
								currentCol.getOrCreateChildren(), rootEntry,
								includeObjectsAtLevel, depth, lineage,
								usedNames);
					}
				} else {
					// Generate a new table for the object contents.
					myself = this;
					tablePath = schemaTable.getNormalBase();
					if (tablePath == null)
						tablePath = "";
					// A null base counts as "". A base whose last dot segment is "#", such as
					// "a.b.#", marks an array table, so the parent goes on lineage instead of this
					// column.
					tablePath =
							tablePath.substring(tablePath
									.lastIndexOf('.') + 1);
					if (tablePath.equals("#")) {
						myself = getParent();
					}
					// The push and pop must stay balanced around the recursive call, because
					// lineage is shared by all callers.
					lineage.push(myself);
					((MongoDBSchemaColumn) currentCol).expandColumns(tables,
							includeObjectsAtLevel, depth, session,
							schema, schemaTable,
							currentCol.getOrCreateChildren(), lineage,
							usedNames);
					lineage.pop();
				}
			} else {
				addMappedColumn(session,
						nestColumn, currentCol, schemaTable, rootEntry,
						usedNames, true);
			}

		}
	}

	/**
	 * Add a copy of a column to a table unless the table already holds a
	 * column of the same mapped and simple name.
	 *
	 * @param session
	 *            Current session.
	 * @param myself
	 *            The current column.
	 * @param column
	 *            The column to be added.
	 * @param schemaTable
	 *            The target table.
	 * @param pathPrefix
	 *            The prefix to be removed from the native name for the column.
	 * @param usedColumns
	 *            The columns already used within the table.
	 * @param isVisible
	 *            Is column visible?
	 */
	static void addMappedColumn(MongoDBSession session,
			MongoDBSchemaColumn myself, SchemaToolColumn column,
			SchemaToolTable schemaTable, String pathPrefix, HashSet<String> usedColumns,
			boolean isVisible) {

		MongoDBSchemaColumn newColumn;
		String columnPath;

		String match =
				(myself.getNativeName());

		String mappedName = null;

		newColumn =
				(MongoDBSchemaColumn) session.createSchemaToolColumn(
						(column.getNativeName()), (column.getSimpleName()));
		newColumn.copyFrom(column, true);
		newColumn.setVisible(isVisible);
		newColumn.setUseNativeName(false);
		// myself's native name must start with pathPrefix followed by a dot. For prefix
		// "orders.items", myself "orders.items.detail.x" and simple name "qty", the mapped name is
		// "detail_x_qty".
		if (match.length() > pathPrefix.length()) {
			columnPath =
					match.substring(pathPrefix.length() + 1).replace(".",
							"_");
			columnPath = columnPath + "_" + column.getSimpleName();
			mappedName = columnPath;
		} else {
			mappedName = column.getSimpleName();
		}
		newColumn.setMappedNameFrom(mappedName, session);
		boolean addNewColumn = true;
		Iterator<SchemaToolColumn> newColIter = schemaTable
				.getColumns().iterator();
		// A column is skipped when one with the same mapped and simple name exists. usedColumns
		// must not be null here.
		while (addNewColumn && newColIter.hasNext()) {
			SchemaToolColumn newColCol =  newColIter.next();
			if (newColCol.getMappedName().equals(
					newColumn.getMappedName())) {
				if (newColCol.getSimpleName().equals(
						newColumn.getSimpleName())) {
					addNewColumn = false;
				}
			}
		}
		if (addNewColumn) {
			schemaTable.addColumn(newColumn);
			usedColumns.add(newColumn.getResolvedName());
		}
	}

	/**
	 * Add a nested column to a table. This is a lean version of the
	 * addMappedColumn() method.
	 *
	 * @param myself
	 *            The current column.
	 * @param column
	 *            The column to be added.
	 * @param localName
	 *            Optional prefix for the mapped name.
	 * @param session
	 *            Current session.
	 * @param nestColumn
	 *            Column whose counts are merged into the new column.
	 * @param schemaTable
	 *            The target table.
	 * @param usedNames
	 *            Name namespaces.
	 * @param visibleIn
	 *            Column is/is not visible.
	 */
	static void addNestedColumn(MongoDBSchemaColumn myself,
			SchemaToolColumn column, String localName, MongoDBSession session,
			MongoDBSchemaColumn nestColumn, SchemaToolTable schemaTable,
			HashSet<String> usedNames, boolean visibleIn) {
		SchemaToolColumn newColumn;
		String mappedName;
		String match =
				(myself.getResolvedName());

		String parentPath =
				(column.getResolvedName());

		// For myself "a.b" and column "a.b.c.d" the name is "c_d", or "x_c_d" with localName "x".
		mappedName =
				parentPath.substring(match.length() + 1).replace(".",
						"_");
		if (null != localName) {
			mappedName = localName + "_" + mappedName;
		}
		newColumn =
				session.createSchemaToolColumn((column.getNativeName()),
						(column.getSimpleName()));
		newColumn.copyFrom(column, false);
		newColumn.setUseNativeName(false);
		newColumn.setMappedNameFrom(mappedName, session);
		newColumn.setVisible(visibleIn);
		newColumn.setArrayMember(true);
		((MongoDBSchemaColumn) newColumn)
				.mergeFrom(nestColumn);
		newColumn.loadFrom(session);
		boolean addNewColumn = true;
		Iterator<SchemaToolColumn> newColIter = schemaTable
				.getColumns().iterator();
		while (addNewColumn && newColIter.hasNext()) {
			SchemaToolColumn newColCol =  newColIter.next();
			if (newColCol.getMappedName().equals(
					newColumn.getMappedName())) {
				if (newColCol.getSimpleName().equals(
						newColumn.getSimpleName())) {
					addNewColumn = false;
				}
			}
		}
		if (addNewColumn) {
			schemaTable.addColumn(newColumn);
			usedNames.add(newColumn.getResolvedName());
		}
	}

	/**
	 * Expands the columns within an array element and maps them into the given
	 * table.
	 *
	 * @param tables
	 *            List of tables (will be updated).
	 * @param includeObjectsAtLevel
	 *            The number of nested levels for which objects are to be
	 *            collapsed into the parent.
	 * @param currentDepth
	 *            The current depth.
	 * @param session
	 *            Current session.
	 * @param schema
	 *            Current schema.
	 * @param schemaTable
	 *            Table receiving columns.
	 * @param myself
	 *            Current column
	 * @param children
	 *            The child columns to be added to the current node
	 * @param parentPath
	 *            Prefix for the mapped names of the added columns.
	 * @param nestedColumns
	 *            Column to receive nested columns.
	 * @param lineage
	 *            Ancestors of current column.
	 * @param usedNames
	 *            List of names already used.
	 * @exception PhoenixException
	 *                Thrown for any unhandled errors.
	 *
	 */
	private void expandNestedChildren(ArrayList<SchemaToolTable> tables,
			int includeObjectsAtLevel, int currentDepth, MongoDBSession session,
			Schema schema, SchemaToolTable schemaTable,
			MongoDBSchemaColumn myself, List<SchemaToolColumn> children, String parentPath,
			MongoDBSchemaColumn nestedColumns,
			Stack<SchemaToolColumn> lineage, HashSet<String> usedNames)
			throws PhoenixException {

		SchemaToolColumn chi;

		for (Iterator<SchemaToolColumn> i = children.iterator(); i.hasNext();) {
			chi =   i.next();
			// Leaves and objects past the flattening level become nested columns in this table.
			// Deeper objects become tables of their own.
			if (!chi.hasChildren() || (-1 != includeObjectsAtLevel
					&& currentDepth >= includeObjectsAtLevel)) {
				addNestedColumn(myself,
						chi, parentPath, session, nestedColumns, schemaTable,
						usedNames, true);
				if (!(chi.getOrCreateChildren()).isEmpty()) {
					expandNestedChildren(tables, includeObjectsAtLevel,
							currentDepth, session, schema, schemaTable,
							(MongoDBSchemaColumn) chi, chi.getOrCreateChildren(), nativeName,
							nestedColumns, lineage, usedNames);
				}
			} else {
				lineage.push(this);
				((MongoDBSchemaColumn) chi).expandColumns(tables,
						includeObjectsAtLevel, currentDepth, session, schema,
						schemaTable, chi.getOrCreateChildren(), lineage,
						usedNames);
				lineage.pop();
			}
		}
	}

	/**
	 * Merge the data collected from a column into this column. The counts of
	 * this column are reset, then counts are taken only from those columns of
	 * the source whose paths match this column.
	 *
	 * @param source
	 *            Column whose data is being merged into this column.
	 */
	@Override
	public void mergeFrom(SchemaToolColumn source) {
		// Counts are zeroed but the buckets are kept, so precision and scale already recorded
		// survive the merge.
		for (int i = 0; i < this.slotCount; ++i) {
			if (null != getBucket(i))
				getBucket(i).setCount(0);
		}
		MongoDBSchemaColumn that = (MongoDBSchemaColumn) source;
		for (Iterator<SchemaToolColumn> iterator_col = that
				.getOrCreateChildren().iterator(); iterator_col.hasNext();) {
			SchemaToolColumn childColumn = iterator_col.next();
			// The prefix covers the source native name plus its dot. For source "a" and this
			// column "a.b.c", the prefix length is 2, match is "b.c" and split gives "b" and "c".
			// Grandchildren are then searched for "c". If this name has no dot after the prefix,
			// nothing is merged and the counts stay zero. This column's native name must be longer
			// than the prefix, or substring throws.
			int prefixLength = that.getNativeName().length() + 1;
			String match = getNativeName().substring(prefixLength);
			String[] split = match.split("\\.", 2);
			if (2 == split.length) {
				for (Iterator<SchemaToolColumn> iterator_sub = childColumn
						.getOrCreateChildren().iterator(); iterator_sub.hasNext();) {
					SchemaToolColumn grandchildColumn = iterator_sub.next();

					((MongoDBSchemaColumn) grandchildColumn).linkMatchingColumn(
							prefixLength, split[1], this);
				}
			}
		}
	}

	/**
	 * Locate any columns in this node which match the specified remainder. If a
	 * match is found, copy all counts from the current node into the found
	 * child column.
	 *
	 * @param prefixLength
	 *            The length of the object path prefix (including the leading
	 *            period).
	 * @param match
	 *            The remainder of the object path search.
	 * @param child
	 *            The child column from which this node originated.
	 */
	private void linkMatchingColumn(int prefixLength, String match,
			SchemaToolColumn child) {
		// The match counts only when the text after the first dot at or past prefixLength equals
		// it exactly. With prefixLength 2, native name "a.0.c" and match "c": pos is 3, becomes 4,
		// and 5 - 1 = 4 with the name ending in "c", so counts are added. A name with no dot past
		// the prefix adds nothing and is not searched further.
		int pos = getNativeName().indexOf('.',
				prefixLength);
		if (0 <= pos)
			// Synonym found
			if (++pos == getNativeName().length() - match.length()
					&& getNativeName().endsWith(match))
				child.addCountsFrom(this);
			else if (hasChildren())
				// Recursively search down
				for (Iterator<SchemaToolColumn> iterator_sub = children
						.iterator(); iterator_sub.hasNext();) {
					SchemaToolColumn child_sub = iterator_sub.next();
					((MongoDBSchemaColumn) child_sub).linkMatchingColumn(prefixLength,
							match, child);
				}
	}

	/**
	 * Reset the counts of this column and add the counts of all children of
	 * the given column.
	 *
	 * @param schemaCol
	 *            Column whose children supply the counts.
	 * @throws PhoenixException
	 */
	@Override
	public void insertColumn(SchemaToolColumn schemaCol) throws PhoenixException {
		// Counts are reset and then summed over the direct children of the given column only.
		for (int i = 0; i < this.slotCount; ++i) {
			if (null != getBucket(i))
				getBucket(i).setCount(0);
		}
		SchemaToolColumn cCol;
		for (Iterator<SchemaToolColumn> iterator_col = schemaCol
				.getOrCreateChildren().iterator(); iterator_col.hasNext();) {
			cCol =  iterator_col.next();
			addCountsFrom(cCol);
		}
	}

	/**
	 * Read the extra attributes of this column.
	 * 
	 * @see SchemaToolColumn#readExtraXml(XMLStreamReader)
	 * @param xmlin
	 *            The current input stream for this SchemaTool element.
	 * @throws XMLStreamException
	 *             Thrown if the underlying read or parsing method failed.
	 */
	@Override
	public void readExtraXml(XMLStreamReader xmlin) throws XMLStreamException {
		this.generated =
				getAttributeValue(xmlin, null, "generated", false);
		this.normalBase = xmlin.getAttributeValue(null, "normalBase");
	}

	/**
	 * @see SchemaToolColumn#writeExtraXml(AbstractXmlWriter)
	 */
	@Override
	public void writeExtraXml(AbstractXmlWriter xmlout)
			throws XMLStreamException {
		// The generated attribute is written only when true and reads back as false when absent.
		// normalBase is omitted when null and reads back as null.
		if (this.generated)
			xmlout.writeBooleanAttribute("generated", true);
		if (null != this.normalBase)
			xmlout.writeAttribute("normalBase", this.normalBase);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn #computeResolvedName(
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolTable)
	 */
	@Override
	protected void computeResolvedName(SchemaToolTable table) {
		MongoDBSchemaColumn mReferent;
		mReferent = this.parent;
		// Without a parent the column is looked up by its parent field name. If there is no name,
		// no table, or the lookup fails, the simple name is used.
		if (null == mReferent) {
			String pfName = getParentFieldName();
			if (null == pfName || null == table) {
				this.resolvedName = getSimpleName();
				return;
			}
			try {
				mReferent =
						(MongoDBSchemaColumn) table.lookupColumn(pfName, true);
			} catch (PhoenixException e) {
				this.resolvedName = getSimpleName();
				return;
			}
		}
		if (null != mReferent) {
			// Children of an array-only parent take "#" instead of their own name, for example
			// "tags.#".
			if (mReferent.isRowIdOnly()) {
				// Use the parent's resolvedName + "." + #
				this.resolvedName =
						mReferent.getResolvedName() + ".#";
			} else
				this.resolvedName =
						mReferent.getResolvedName() + "."
								+ getSimpleName();
		} else {
			this.resolvedName = getSimpleName();
		}
	}

	/*
	 * @see
	 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.
	 * SchemaToolColumn#collectInto(AbstractDataAdapter, Schema,
	 * SchemaToolTable, int, java.util.ArrayList, java.util.HashSet)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void collectInto(AbstractDataAdapter session, Schema schema, SchemaToolTable schemaTable,
			int includeObjectsAtLevel, ArrayList<SchemaToolTable> tables,
			HashSet<String> usedNames) {
		this.setUseNativeName(false);
		// A null set is replaced locally, so in that case the caller never sees the names that
		// were added.
		if (null == usedNames) {
			usedNames = new HashSet<String>();
		}
		if (!getOrCreateChildren().isEmpty()) {
			ArrayList<SchemaToolTable> rtn = collectColumns(session, schema, schemaTable,
					getOrCreateChildren(), includeObjectsAtLevel, usedNames);
			if (null != rtn) {
				for (Iterator newSchemaTable = rtn.iterator(); newSchemaTable
						.hasNext();) {
					SchemaToolTable table = (SchemaToolTable) newSchemaTable
							.next();
					// Tables derived from a hidden schema or source table start out disabled.
					if (!schema.isVisible() || !schemaTable.isVisible())
						table.setEnabled(false);
					tables.add(table);
				}
			}
			// Once its contents move into the collected tables, the source column and its subtree
			// are hidden.
			setVisible(false);
			hideRecursively();
		}
		if (null != usedNames) {
			usedNames.add(this.getResolvedName());
		}
	}

	/**
	 * Records the smallest and the largest size seen for this column.
	 *
	 * @param threshold
	 *            Size to record.
	 */

	public void recordSize(int threshold) {
		// declaredSize keeps the smallest size seen and position only grows. After sizes 5, 9 and
		// 3, declaredSize is 3.
		if (this.declaredSize == null || this.declaredSize.intValue() > threshold)
			this.declaredSize = new Integer(threshold);
		if (this.position < threshold)
			this.position = threshold;
	}

	@Override
	public SchemaToolColumn getParentField() {
		return (SchemaToolColumn) getParent();
	}
}
