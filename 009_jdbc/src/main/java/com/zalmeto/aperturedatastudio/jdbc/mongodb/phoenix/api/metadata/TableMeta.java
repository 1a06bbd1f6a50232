package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Column;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.RecordSchema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Table;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/** Represents a table exposed by a catalog. */
public class TableMeta extends MetaColumnSet implements Table {
	static String footprint = "$Revision$";

	final MetaObject metaObject;
	MetaComplexField metaSource;
	final DatabaseInfo catalog;
	private ColumnMetadata2[] columns;
	private Map<String, ColumnMetadata2> columnsByName;

	private Map<MetaField, ColumnMetadata2> columnsByKey;
	private ColumnMetadata2[] primaryKeyColumns;
	final ColumnRole options;
	final MetaPath metaPath; // domain path from the complex source

	MetaPath overridePath; // manually defined path-in-entity

	/**
	 * Creates new table meta data. When created in this way, the columns are
	 * assumed to be mapped directly from those of the underlying MetaObject. When
	 * creating a table using this constructor, TableMeta.initColumns should be
	 * called separately.
	 *
	 * @param name
	 *            - the name of the exposed table
	 * @param catalog
	 *            - the catalog containing the table
	 * @param metaObject
	 *            - the MetaObject this table is based off
	 */
	public TableMeta(String name, DatabaseInfo catalog, MetaObject metaObject,
			ColumnRole options) {
		this.name = name;
		this.catalog = catalog;
		this.metaObject = metaObject;
		this.metaSource = null;
		this.metaPath = null;
		this.overridePath = null;
		this.options = options;
	}

	/**
	 * Creates new table meta data for a complex domain model.
	 *
	 * @param name
	 *            - the name of the exposed table
	 * @param catalog
	 *            - the catalog containing the table
	 * @param metaObject
	 *            - the MetaObject this table is based off
	 */
	public TableMeta(String name, DatabaseInfo catalog, MetaObject metaObject,
			MetaComplexField metaSource, ColumnRole options) {
		this.name = name;
		this.catalog = catalog;
		this.metaObject = metaObject;
		this.metaSource = metaSource;
		// This constructor requires a non-null metaSource. A non-null source is also what makes
		// isNested() report true.
		this.metaPath = this.metaSource.getMetaPath();
		this.overridePath = null;
		this.options = options;
	}

	/**
	 * Initialize the column structure of the table.
	 *
	 * @param columnList
	 *            List of column meta data.
	 */
	public void initColumns(ArrayList<ColumnMetadata2> columnList) {
		// Must run before any lookup, count or permission call, since the column array and both
		// maps stay null until it does.
		int count = columnList.size();

		columnsByName = new HashMap<>(count + 10);
		columnsByKey = new HashMap<>(count + 10);

		int pkCount = 0;

		columns = new ColumnMetadata2[count];
		columnList.toArray(columns);

		// populate data structures to help with lookups by different means
		for (int i = 0; i < count; i++) {
			ColumnMetadata2 col = columns[i];

			// An ordinal of -1 marks a column outside the primary key. Key ordinals must be
			// distinct and run from 0 to pkCount-1, or the second loop indexes out of range or
			// leaves null slots.
			if (col.getPrimaryKeyOrdinal() != -1)
				++pkCount;

			// If two columns share a name or key, the later one wins in the maps, but both stay in
			// the array.
			columnsByName.put(col.getName(), col);
			columnsByKey.put(col.getColumn(), col);
		}

		primaryKeyColumns = new ColumnMetadata2[pkCount];
		for (int i = 0; i < count; ++i) {
			ColumnMetadata2 col = columns[i];

			int ordinal = col.getPrimaryKeyOrdinal();
			if (ordinal != -1) {
				primaryKeyColumns[ordinal] = col;
				// With a single key column there is nothing left to place, so the scan stops
				// early.
				if (primaryKeyColumns.length == 1)
					break;
			}
		}
	}

	/** Get the meta model associated with this table */
	public MetaMap getMetaMap() {
		return catalog.metaMap;
	}

	/** Get the parent of this table */
	public DatabaseInfo getCatalog() {
		return catalog;
	}

	/** Get the number of columns in this table */
	public int getColumnCount() {
		return columns.length;
	}

	/** Get the specified column. */
	public ColumnMetadata2 getColumn(int column) {
		return columns[column];
	}

	public ColumnMetadata2[] getColumns2() {
		return columns;
	}

	public ColumnMetadata2 getColumnByName(String name) {
		return columnsByName.get(name);
	}

	public ColumnMetadata2 getColumnByKey(MetaField field) {
		return columnsByKey.get(field);
	}

	/** Renames a column in the lookup by name. */
	public void renameColumn(String oldName, String newName) {
		// oldName must be present, or col is null and the next line throws. The array holds the
		// same object, so it sees the new name too.
		ColumnMetadata2 col = columnsByName.remove(oldName);
		col.name = newName;
		columnsByName.put(newName, col);
	}

	/** Get the column number for the specified column name. */
	@Override
	public int getColumnNumber(String columnDescriptor)
			throws SqlException {
		ColumnMetadata2 col = getColumnByName(columnDescriptor);
		if (col == null)
			throw ExceptionFactory.error(421, columnDescriptor);

		return col.getIndex();
	}

	public ColumnMetadata2[] getPrimaryKeyColumns() {
		return primaryKeyColumns;
	}

	/**
	 * Get a bit flag with the permissions for the specified column:
	 * <ul>
	 * <li>0x0001 - the column is queryable</li>
	 * <li>0x0004 - the column can be set when using INSERT</li>
	 * <li>0x0008 - the column can be set when using UPDATE</li>
	 * </ul>
	 * These values can be combined to specify multiple attributes.
	 */
	public int getColumnPermissions(int column) {
		MetaField field = columns[column].getColumn();

		// The query bit depends only on the table. For example, a queryable, updatable,
		// non-insertable object with an updateable field gives 0x0001 | 0x0008 = 0x0009.
		int perm = 0;
		if (metaObject.canQuery()) {
			perm |= 0x0001;
		}

		if (field.isUpdateable() && metaObject.canUpdate()) {
			perm |= 0x0008;
		}

		if (field.isCreateable() && metaObject.canInsert()) {
			perm |= 0x0004;
		}

		return perm;
	}

	/**
	 * Get a bit flag with the permissions for this table:
	 * <ul>
	 * <li>0x0001 - the table is queryable</li>
	 * <li>0x0002 - rows can be deleted</li>
	 * <li>0x0004 - rows can be inserted</li>
	 * <li>0x0008 - rows can be updated</li>
	 * </ul>
	 * These values can be combined to specify multiple attributes.
	 */
	public int getTablePermissions() {
		int perm = 0;
		if (metaObject.canQuery()) {
			perm |= 0x0001;
		}

		if (metaObject.canDelete()) {
			perm |= 0x0002;
		}

		if (metaObject.canUpdate()) {
			perm |= 0x0008;
		}

		if (metaObject.canInsert()) {
			perm |= 0x0004;
		}

		return perm;
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	/** Checks to see if two tables have the same structure. */
	public boolean isSameStructure(TableMeta table2) {
		// Columns are compared position by position, so the same columns in a different order
		// count as a different structure.
		if ((!name.equals(table2.name)) || (!metaObject.name.equals(table2.metaObject.name))
				|| (columns.length != table2.columns.length))
			return false;
		else {
			for (int i = 0; i < columns.length; ++i) {
				if (!columns[i].isSameColumn(table2.columns[i]))
					return false;
			}
			return true;
		}
	}

	/** Returns the native name of this table. */
	@Override
	public String getNativeName() {
		return metaObject.getName();
	}

	/** Get the native meta data for this table */
	@Override
	public AbstractNativeMetaData getMetaNative() {
		return catalog.metaMap.getNativeMetaData();
	}

	/** Returns whether this table is based on a complex domain model. */
	@Override
	public boolean isNested() {
		return metaSource != null;
	}

	/**
	 * Returns a MetaComplexField instance describing how this table is based on a
	 * complex domain model.
	 */
	public MetaComplexField getMetaSource() {
		return metaSource;
	}

	public String getPrimaryTableName() {
		return this.metaObject.primaryTableName;
	}

	public boolean mustReplaceEntireRowForUpdate() {
		return this.metaObject.mustReplaceEntireRowForUpdate();
	}

	public ColumnRole getOptions() {
		return options;
	}

	public MetaPath getBasePath() {
		return metaPath;
	}

	@Override
	public MetaPath getMetaPath() {
		// A manually set path-in-entity takes precedence over the path derived from the complex
		// source.
		return (null == overridePath) ? metaPath : overridePath;
	}

	public MetaPath getOverridePath() {
		return overridePath;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(catalog.name).append('.').append(name).append(" [");
		sb.append(this.metaObject.name);

		// Path and options are printed only for nested tables.
		if (null != this.metaSource) {
			if (null != getMetaPath())
				sb.append(' ').append(getMetaPath().toUnquotedString());

			if (null != options)
				sb.append(' ').append(options.toString());
		}
		sb.append(']');

		return sb.toString();
	}

	/**
	 * Collects the groups of columns required as filters, each column paired
	 * with its default value.
	 */
	public List<List<ColumnAlias>> collectFilterGroups(RestSession session, boolean filterOnlyRequiredColumns) {
		List<List<AbstractMetaField>> filterGroups = metaObject.collectRequiredFilterFields(session.getFactory(),
				filterOnlyRequiredColumns);
		// Without required filter groups the result is an immutable empty list.
		if (filterGroups.isEmpty())
			return Collections.emptyList();

		Map<String, String> defaultFilterColumns = session.getDefaultQueryOptions();

		// Column defaults are put into the map returned by the session. For the same unquoted
		// path, a column default replaces the session's value.
		for (ColumnMetadata2 col : getColumns2()) {
			if (col.getDefaultValue() != null)
				defaultFilterColumns.put(col.getMetaPath().toUnquotedString(), col.getDefaultValue());
		}

		List<List<ColumnAlias>> filterColumnGroups = new ArrayList<>();

		for (List<AbstractMetaField> required : filterGroups) {
			List<ColumnAlias> group = new ArrayList<>();

			for (AbstractMetaField field : required) {
				// Only MetaField entries that map to a column of this table are kept. A group left
				// with no columns is dropped.
				if (field instanceof MetaField) {
					ColumnMetadata2 col = getColumnByKey((MetaField) field);
					if (col != null) {
						String defaultValue = findDefaultValue(defaultFilterColumns, col);
						group.add(new ColumnAlias(col, defaultValue));
					}
				}
			}

			if (!group.isEmpty())
				filterColumnGroups.add(group);
		}

		return filterColumnGroups;
	}

	private static String findDefaultValue(Map<String, String> defaultFilterColumns, ColumnMetadata2 col) {
		// A match needs the exact unquoted path as key. When no entry matches, the default is
		// null.
		if (!defaultFilterColumns.isEmpty()) {
			String metaPath = col.getMetaPath().toUnquotedString();
			for (Map.Entry<String, String> filterCol : defaultFilterColumns.entrySet()) {
				if (filterCol.getKey().equals(metaPath))
					return filterCol.getValue();
			}
		}

		return null;
	}

	@Override
	public AbstractColumn getTableMeta() {
		return getCatalog();
	}

	@Override
	public Column[] getColumns() {
		return getColumns2();
	}

	@Override
	public RecordSchema getRecord() {
		return getMetaObject();
	}
}
