package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.KeyedMetadataMap;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IntKeyCache;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.index.IndexHit;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistedTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.StatementState;

/**
 * A table of the engine: its columns, keys and the rows it holds locally. The kinds are 0 system
 * table, 1 subquery, 2 temporary, 3 memory, 4 cached, 5 temporary text, 6 text, 7 view; cloud
 * tables ({@link RowTable}) read their rows through the adapter and keep only a cache here.
 */
public class BaseStatement
{
	final Database database;
	final Database db;
	final Database connection;
	final SchemaRef schemaRef;
	final SchemaRef ref;
	final SchemaRef defaultAlias;
	AccessControl.Grant grant;
	private final int type;
	String tableName;

	final ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
	int columnCount;
	int width;
	int[] keyColumns = new int[0];
	int[] keyIndexes = new int[0];
	int[] sortOrder;
	int checkFlags;
	boolean keyed;
	boolean tracked;
	boolean derived;
	boolean autoCommit = true;
	CacheStrategy cache;
	StatementState state;
	/** Records of a cached statement by position, and every record of the table by id. */
	final IntKeyCache records = new IntKeyCache();
	final IntKeyCache recordsById = new IntKeyCache();
	private final ArrayList<IndexScan> indexes = new ArrayList<IndexScan>();
	/** The rows held locally, in insertion order; a deleted row leaves a null. */
	final ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private int phase;

	BaseStatement(CloudDatabase database, SchemaRef name, int type) throws SchemaException
	{
		this.database = database instanceof Database ? (Database) database : null;
		this.db = this.database;
		this.connection = this.database;
		this.schemaRef = name;
		this.ref = name;
		this.defaultAlias = name;
		this.type = type;
		this.tableName = name == null ? null : name.name;
		this.grant = name;
	}

	BaseStatement(CloudDatabase database, AccessControl.Grant grant, int type) throws SchemaException
	{
		this(database, grant == null ? null : new SchemaRef(grant.name, null), type);
		this.grant = grant;
	}

	// ---------------- columns ----------------

	final void addExpr(ColumnDef column)
	{
		columns.add(column);
		columnCount = columns.size();
		width = columnCount;
	}

	final ColumnDef getExpr(int i) { return columns.get(i); }
	final ColumnDef getColumn(int i) { return columns.get(i); }
	public final ColumnDef getColumnDef(int i) { return columns.get(i); }

	int getColumnCount() { return columnCount; }
	int getColumnType(int column) { return columns.get(column).getType(); }
	int getColumnSize(int column) { return columns.get(column).getLength(); }
	final int getRowWidth() { return columnCount; }

	final int[] getColumnTypes()
	{
		int[] types = new int[columnCount];
		for (int i = 0; i < columnCount; i++)
			types[i] = getColumnType(i);
		return types;
	}

	final int getNullability(int column)
	{
		return columns.get(column).isNullable() ? java.sql.ResultSetMetaData.columnNullable : java.sql.ResultSetMetaData.columnNoNulls;
	}

	/** The positions of the columns a SELECT * gives. */
	final int[] getResultIndexes()
	{
		int[] result = new int[columnCount];
		for (int i = 0; i < columnCount; i++)
			result[i] = i;
		return result;
	}

	final int findColumn(String name)
	{
		for (int i = 0; i < columns.size(); i++)
			if (columns.get(i).info.name.equals(name))
				return i;
		return -1;
	}

	final boolean[] newColumnFlags() { return new boolean[columnCount]; }
	final Object[] newRowBuffer() { return new Object[columnCount]; }

	/** An empty row; the columns not flagged as given stay null. */
	final Object[] newRow(CloudSession session, boolean[] given)
	{
		return new Object[columnCount];
	}

	/** Sets the columns from a query's result description (a view's columns). */
	final void setColumns(ProtocolMessage.ResultColumns meta, int limit)
	{
		int n = Math.min(meta.size(), limit <= 0 ? meta.size() : limit);
		for (int i = 0; i < n; i++)
			addExpr(new ColumnDef(meta.labels[i] != null ? meta.labels[i] : meta.names[i], meta.types[i], meta.sizes[i], meta.scales[i],
				meta.nullability[i] != java.sql.ResultSetMetaData.columnNoNulls));
	}

	// ---------------- keys and indexes ----------------

	final void addKeys(int count, int[] columns, boolean unique)
	{
		keyColumns = java.util.Arrays.copyOf(columns, Math.min(count, columns.length));
		keyIndexes = keyColumns;
		indexes.add(0, new IndexScan(this, keyColumns, unique));
	}

	final void addRequest(IndexScan index, int position, int flags)
	{
		IndexScan copy = new IndexScan(this, index.columns, index.unique);
		if (position < 0 || position > indexes.size())
			indexes.add(copy);
		else
			indexes.add(position, copy);
	}

	final IndexScan getRequest(int i) { return indexes.get(i); }
	final int getRequestCount() { return indexes.size(); }

	final IndexScan getPrimaryIndex()
	{
		if (indexes.isEmpty())
			indexes.add(new IndexScan(this, keyColumns, keyColumns.length > 0));
		return indexes.get(0);
	}

	final IndexScan getIndex() { return getPrimaryIndex(); }

	// ---------------- identity ----------------

	final int getStatementType() { return type; }
	final boolean isCursorBased() { return this instanceof RowTable; }
	final boolean isCacheable() { return type == 4 || type == 6 || this instanceof RowTable; }
	final SchemaRef getSchemaRef() { return schemaRef; }
	final SchemaRef getIdentifier() { return schemaRef; }
	final SchemaRef getTableMetadata() { return schemaRef.schema != null ? schemaRef.schema : schemaRef; }
	final String getName() { return schemaRef.name; }
	final String getTableName() { return schemaRef.name; }
	final CacheStrategy getCacheStrategy() { return cache; }
	final int getDefaultChunkSize() { return Math.max(1, columnCount); }

	final PersistedTable getPersistence()
	{
		int count = 0;
		for (Object[] row : rows)
			if (row != null)
				count++;
		return new PersistedTable(getName(), count, records.size());
	}

	// ---------------- statement side (cached statements, views) ----------------

	public boolean isOpen() { return true; }
	public void execute(CloudSession session) throws SchemaException { }
	public void close(CloudSession session) throws SchemaException { }

	/** Sets the statement text a table's rows come from; only cached statements have one. */
	protected void prepare(CloudSession session, String sqlText, boolean bound, boolean applyPending) throws SchemaException
	{
		throw ErrorFactory.createError(150);
	}

	protected String getSql() { return null; }
	protected boolean isBound() { return false; }

	public void setCursorName(String cursor) throws SchemaException
	{
		throw ErrorFactory.createError(150);
	}

	public String getCursorName() { return null; }

	void checkExecutable() throws SchemaException
	{
		if (isNotReady())
			throw ErrorFactory.createError(32);
	}

	public boolean isNotReady() { return database != null && database.readOnly; }

	void onSqlChange(String appendText) throws SchemaException { }

	/** Forgets what was read for the old statement text. */
	final void onSqlChange(CloudSession session)
	{
		records.clear();
	}

	void applyAutoCommit(boolean autoCommit) throws SchemaException
	{
		this.autoCommit = autoCommit;
	}

	/** Applies or drops the changes held for the statement. */
	final void applyPending(boolean apply)
	{
		if (!apply)
			records.clear();
	}

	/** The record the table holds under the id, or null. */
	final RowBase findRecord(int id, CachedResult columns)
	{
		return (RowBase) recordsById.get(id);
	}

	/** Takes the values of a record read from the cache into the table's rows. */
	final void readRecord(Record record) throws SchemaException
	{
		Object[] values = record.getValues();
		rows.add(values);
		recordsById.put(record.id, record);
	}

	boolean canBatch() { return true; }

	protected BaseStatement copy() throws SchemaException
	{
		BaseStatement copy = new BaseStatement(database, schemaRef, type);
		copy.columns.addAll(columns);
		copy.columnCount = columnCount;
		copy.width = width;
		copy.keyColumns = keyColumns;
		copy.keyIndexes = keyIndexes;
		return copy;
	}

	void reset() throws SchemaException
	{
		truncate(null);
	}

	void setFlagUnsupported(boolean flag) throws SchemaException
	{
		throw ErrorFactory.forCode(55);
	}

	// ---------------- system tables ----------------

	/** Fills the rows of a system table for the session; other tables hold their own rows. */
	void fillSystemTable(CloudSession session, MetadataContext context) throws SchemaException { }

	/** Readies a system table to be filled: its old rows go. */
	final void prepare(CloudSession session) { truncate(session); }

	final Object[] newRow() { return new Object[columnCount]; }

	final void addRow(Object[] row) { rows.add(row); }

	private boolean filled;

	final void markDone(boolean done) { filled = done; }

	final boolean isFilled() { return filled; }

	/** True when the grant is the grant of this table's owner. */
	final boolean matchesGrant(AccessControl.Grant other)
	{
		return grant != null && other != null && java.util.Objects.equals(grant.owner, other.owner);
	}

	// ---------------- rows ----------------

	/** The row of the values as a scan gives it. */
	final RowResult executeWith(Object[] values)
	{
		return new RowResult(this, values);
	}

	final void setPhase(CloudSession session, int phase) { this.phase = phase; }
	void initialize(CloudSession session) throws SchemaException { phase = 0; }
	void update(CloudSession session, int operation, int objectId) throws SchemaException { }
	int findIndex(CloudSession session, int op) { return op; }
	boolean isWritable() { return !isNotReady(); }
	boolean supportsRowIds() { return true; }
	protected void prepareRow(Object[] row) throws SchemaException { }

	final Object[] createRow(Object[] values)
	{
		return java.util.Arrays.copyOf(values, Math.max(values.length, columnCount));
	}

	final void insert(CloudSession session, Object[] row) throws SchemaException
	{
		prepareRow(row);
		storeRow(session, row);
	}

	void storeRow(CloudSession session, Object[] row) throws SchemaException
	{
		IndexScan primary = getPrimaryIndex();
		if (primary.unique && keyColumns.length > 0)
		{
			IndexHit hit = primary.lookup(session, row[keyColumns[0]], 21);
			if (hit.isFound())
			{
				rows.set(hit.getRowIndex(), row);
				return;
			}
		}
		rows.add(row);
	}

	void insertRows(CloudSession session, Object[] rows) throws SchemaException
	{
		for (Object row : rows)
			insert(session, (Object[]) row);
	}

	void insertRow(CloudSession session, Object[] row, KeyedMetadataMap keyMetadata, boolean[] rowFlags) throws SchemaException
	{
		insert(session, row);
	}

	/** Removes the rows of the list from the rows held here (a cloud table destroys them at the service first). */
	protected void insertList(CloudSession session, BundleList list) throws SchemaException
	{
		for (Object row : list)
		{
			int at = findRow(row instanceof ParamRow ? ((ParamRow) row).values : (Object[]) row);
			if (at >= 0)
				deleteRow(session, at, false);
		}
	}

	/** Replaces the given columns of the rows whose keys match. */
	void applyRows(CloudSession session, SavepointStack changes, int[] columns, boolean allowNulls) throws SchemaException
	{
		for (int r = 0; r < changes.size(); r++)
		{
			Object[] key = ((ParamRow) changes.getRow(r)).values;
			Object[] values = (Object[]) changes.getValues(r);
			int at = findRow(key);
			if (at < 0)
				continue;
			Object[] row = rows.get(at);
			for (int c : columns)
				if (allowNulls || values[c] != null)
					row[c] = values[c];
		}
	}

	int executeUpdate(CloudSession session, ProtocolMessage message, KeyedMetadataMap keyMetadata, boolean[] rowFlags) throws SchemaException
	{
		int count = 0;
		for (ParamSet p = message.params; p != null; p = p.next, count++)
			insertRow(session, p.values, keyMetadata, rowFlags);
		return count;
	}

	final void deleteRow(CloudSession session, int index, boolean cascade)
	{
		rows.set(index, null);
	}

	/** Deletes the rows a DELETE matched; gives their number. */
	final int deleteRows(CloudSession session, BundleList list) throws SchemaException
	{
		if (list.size() > 0)
			insertList(session, list);
		return list.size();
	}

	/** Sets the given columns of the rows an UPDATE matched to their new values; gives their number. */
	final int deleteRows(CloudSession session, SavepointStack stack, int[] indices) throws SchemaException
	{
		if (stack.size() > 0)
			applyRows(session, stack, indices, true);
		return stack.size();
	}

	/** The position of the row with the same key (or the same values when there is no key). */
	private int findRow(Object[] key)
	{
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] row = rows.get(i);
			if (row == null)
				continue;
			boolean same = true;
			if (keyColumns.length > 0)
			{
				for (int c : keyColumns)
					same &= java.util.Objects.equals(row[c], key[c]);
			}
			else
				same = java.util.Arrays.equals(row, key);
			if (same)
				return i;
		}
		return -1;
	}

	final void truncate(CloudSession session)
	{
		rows.clear();
		records.clear();
		recordsById.clear();
	}

	final void release()
	{
		truncate(null);
	}

	/** Applies a queued change now (insert) or drops it (delete). */
	final void executeNow(QueryArgs args) throws SchemaException
	{
		insert(args.session, args.values);
	}

	final void rejectDeferred(QueryArgs args) throws SchemaException
	{
		int at = findRow(args.values);
		if (at >= 0)
			deleteRow(args.session, at, false);
	}

	/** The table with its uncommitted local changes dropped. */
	final BaseStatement rollbackInternal()
	{
		for (int i = rows.size() - 1; i >= 0; i--)
			if (rows.get(i) == null)
				rows.remove(i);
		return this;
	}
}
