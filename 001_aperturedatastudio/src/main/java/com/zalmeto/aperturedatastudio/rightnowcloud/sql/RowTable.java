/*
 * Writes rows for one table through the session's cloud adapter. Each write method turns parameter
 * rows into a RowBatch and sends it with executeChanges. It then copies any returned key values
 * back into the rows, and updates the superclass's local copy only when the cache strategy reports
 * it stale. In a manual transaction the write methods instead queue a ColumnOperation,
 * ListOperation or BulkOperation on session.deferredOps and return. Adapter errors come back as
 * Span results: some methods throw the first one as a SchemaException, and others return an array
 * with one slot per row.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowBatch;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.Span;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.KeyedMetadataMap;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.index.IndexHit;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;

public class RowTable extends BaseStatement {
	
	static String revision = "$Revision$";
	
	/**
	 * Highest value passed to setMaxId so far; it starts at zero.
	 */
	long maxId;
	
	public TableMetadata metadata;
	
	RowTable(Database db, SchemaRef ref, int operation) throws SchemaException {
		super(db, ref, operation);
		keyed = true;
		// Metadata is looked up once from the catalog, and setMetadata can replace it later.
		metadata = db.catalog.find(ref);
	}

	/**
	 * Builds a table for another operation with the same expressions, the same keys sized from the
	 * first request's count, the same sort order and check flags, and the requests from index 1
	 * onward.
	 */
	final RowTable copyTable(int operation) throws SchemaException {
		RowTable result = new RowTable(db, ref, operation);
		for (int i = 0; i < columnCount; i++)
			result.addExpr(getExpr(i));

		result.addKeys(getRequest(0).getCount(), keyColumns, true);
		result.sortOrder = sortOrder;
		for (int i = 1; i < getRequestCount(); i++)
			result.addRequest(getRequest(i), -1, 0);

		result.checkFlags = checkFlags;
		return result;
	}
	
	final void setMetadata(TableMetadata metadata) {
		this.metadata = metadata;
	}
	
	/**
	 * Delegates to the adapter bound to this table's metadata, passing op through
	 * normalizeTimeout.
	 */
	@Override
	final int findIndex(CloudSession session, int op) {
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		return adapter.normalizeTimeout(op);
	}
	
	@Override
	final boolean isWritable() {
		return !cache.isEnabled();
	}
	
	@Override
	final int getColumnCount() {
		return metadata.getColumnCount();
	}
	
	@Override
	final int getColumnType(int column) {
		return getColumnDef(column).getType();
	}
	
	@Override
	final int getColumnSize(int column) {
		return metadata.getColumn(column).getSize();
	}
	
    /**
     * cache is assigned after initialize, so it is NO_CACHE once open returns.
     */
    final void open(CloudSession session) throws SchemaException {
		initialize(session);
		cache = CacheStrategy.NO_CACHE;
	}
	
    /**
     * Replaces the cache strategy that update, isWritable and the write methods consult.
     */
    final void setState(CacheStrategy state) {
		cache = state;
	}
	
	@Override
	final void update(CloudSession session, int operation, int objectId) throws SchemaException {
		// The effect depends on which strategy open or setState installed last.
		cache.refreshIfNeeded(session, operation, objectId);
	}
	
	/**
	 * For each row the query returns, its first column is looked up in the index and any matching
	 * local row is deleted. The cursor is closed even when a lookup or delete throws.
	 */
	final void insertFromQuery(CloudSession session, QueryExpr query, long offset) throws SchemaException {
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		IndexScan index = getIndex();
		ResultCursor cursor = adapter.queryRows(metadata, query, offset);
		try {
			while (cursor.advance()) {
				IndexHit hit = index.lookup(session, cursor.getValue(0), 21);
				if (hit.isFound())
					deleteRow(session, hit.getRowIndex(), false);
			}
		} finally {
			cursor.close();
		}
	}
	
	final void addRow(CloudSession session, Object row) throws SchemaException {
		IndexScan index = getIndex();
		IndexHit hit = index.lookup(session, row, 21);
		if (hit.isFound())
			deleteRow(session, hit.getRowIndex(), false);
	}
	
	final void setMaxId(long value) {
		// Only raises maxId, so 5 followed by 3 keeps 5.
		if (value > maxId)
			maxId = value;
	}
	
	@Override
	final boolean supportsRowIds() {
		return false;
	}
	
	@Override
	final void insertRows(CloudSession session, Object[] rows) throws SchemaException {
		
	}

	@Override
	protected void prepareRow(Object[] row) throws SchemaException {
	}
	
	/**
	 * Returns the adapter's affected-row count, or the queued row count when the change is
	 * deferred.
	 */
	@Override
	final int executeUpdate(CloudSession session, ProtocolMessage rows, KeyedMetadataMap keyMetadata, boolean[] rowFlags) throws SchemaException {
		ParamSet row = rows.params;
		
		// inside a manual transaction the change is queued and applied later
		if (session.isManualTransaction()) {
			ColumnOperation operation = new ColumnOperation(this, rows, keyMetadata, rowFlags);
			session.deferredOps.add(operation);
			return rows.getCount();
		}
		
		int affectedRows = 0;
		
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		setPhase(session, 3);
		Column[] result = buildColumns(rowFlags);
		// The batch columns start with the key columns (see buildColumns), so slot i of each
		// returned row lines up with keyColumns[i].
		RowBatch batch = new RowBatch(1, metadata, result, keyMetadata, null, rows.getCount());
		while (row != null) {
			batch.addRow(row.values);
			row = row.next;
		}
		
		affectedRows = adapter.executeChanges(batch);
		// Walks the parameter list again from its head, in step with batch.rows.
		row = rows.params;
		
		for (int r = 0; r < batch.rows.length; r++) {
			Object[] tmp = batch.rows[r];
			Object[] values = row.values;
			boolean columnsChanged = false;
			// A null in a returned key slot leaves the row's value as it was. Any non-null value
			// replaces it and marks the row as changed.
			for (int i = 0; i < keyColumns.length; i++) {
				int c = keyColumns[i];
				Object value = tmp[i];
				if (value != null) {
					values[c] = value;
					columnsChanged = true;
				}
			}
			
			// The local copy is written only for changed rows, and only when the cache strategy
			// reports it stale.
			if (columnsChanged && cache.checkAndMarkStale())
				super.storeRow(session, values);
			
			row = row.next;
		}
		
		// Only the first error result is thrown, after the local stores above have already run.
		if (batch.getResultCount() > 0) {
			Span span = batch.getResult(0);
			throw new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}
		
		setPhase(session, 0);
		return affectedRows;
	}
	
	/**
	 * Uses the same path as executeUpdate, but row errors are not thrown: each one is placed in
	 * the errors array, and slots for rows that succeeded stay null. A deferred call returns
	 * all-null errors and no rows.
	 */
	final BatchResult executeBatch(CloudSession session, ProtocolMessage rows, KeyedMetadataMap keyMetadata, boolean[] rowFlags) throws SchemaException {
		ParamSet row = rows.params;
		int count = rows.getCount();
		SchemaException[] errors = new SchemaException[rows.getCount()];
		BatchResult result = new BatchResult();
		result.setErrors(errors);
		
		if (session.isManualTransaction()) {
			ColumnOperation operation = new ColumnOperation(this, rows, keyMetadata, rowFlags);
			session.deferredOps.add(operation);
			return result;
		}
		
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		setPhase(session, 3);
		Column[] columns = buildColumns(rowFlags);
		RowBatch batch = new RowBatch(1, metadata, columns, keyMetadata, null, count);
		while (row != null) {
			batch.addRow(row.values);
			row = row.next;
		}
		
		adapter.executeChanges(batch);
		int[] baseIndices = null;
		// When key metadata exists and the cache is enabled, those key positions are cleared in
		// each row before it is stored locally.
		if (keyMetadata != null && cache.isEnabled())
			baseIndices = keyMetadata.getKeys();
		
		row = rows.params;
		for (int r = 0; r < count; r++) {
			Object[] tmp = batch.rows[r];
			Object[] values = row.values;
			boolean columnsChanged = false;
			for (int i = 0; i < keyColumns.length; i++) {
				int c = keyColumns[i];
				Object value = tmp[i];
				if (value != null) {
					values[c] = value;
					columnsChanged = true;
				}
			}
			
			if (columnsChanged && cache.checkAndMarkStale()) {
				if (baseIndices != null) {
					for (int k = 0; k < baseIndices.length; k++) {
						int kc = baseIndices[k];
						values[kc] = null;
					}
				}
				
				super.storeRow(session, values);
			}
			
			row = row.next;
		}
		
		int errorCount = batch.getResultCount();
		for (int c = 0; c < errorCount; c++) {
			Span span = batch.getResult(c);
			// span.getEnd() picks the row slot for the error.
			errors[span.getEnd()] = new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}

		setPhase(session, 0);
		result.setRows(rows);
		return result;
	}
	
	// key columns first, then the flagged columns that are not keys
	private final Column[] buildColumns(boolean[] rowFlags) {
		// The array size is the flagged columns plus the key columns that are not flagged.
		// Example: keyColumns {0} with rowFlags {false,true,true} gives 2 + 1 = 3 columns [0,1,2],
		// while rowFlags {true,true,false} gives 2 + 0 = 2 columns [0,1].
		int columnCount = 0;
		for (int c = 0; c < rowFlags.length; c++) {
			if (rowFlags[c])
				columnCount++;
		}
		
		for (int i = 0; i < keyColumns.length; i++) {
			if (!rowFlags[keyColumns[i]])
				columnCount++;
		}
	
		
		Column[] result = new Column[columnCount];
		int r = 0;
		for (int i = 0; i < keyColumns.length; i++) {
			result[i] = metadata.getColumn(keyColumns[i]);
			r++;
		}
		
		for (int c = 0; c < rowFlags.length; c++) {
			if (rowFlags[c]) {
				Column column = metadata.getColumn(c);
				// Arrays.binarySearch needs keyColumns sorted ascending. A hit means the column
				// already sits in the key slots at the front.
				int index = Arrays.binarySearch(keyColumns, column.getOrdinal());
				if (index < 0)
					result[r++] = metadata.getColumn(c);
			}
		}
		
		return result;
	}
	
	/**
	 * A result of 1 means the single row was written. Its returned values are copied into row at
	 * the positions batch.columnIndexes lists, and then the local copy is updated.
	 */
	@Override
	final void insertRow(CloudSession session, Object[] row, KeyedMetadataMap keyMetadata, boolean[] rowFlags) throws SchemaException {
		if (session.isManualTransaction()) {
			ColumnOperation operation = new ColumnOperation(this, row, keyMetadata, rowFlags);
			session.deferredOps.add(operation);
			return;
		}
		
		Column[] columns = buildColumns(rowFlags);
		RowBatch batch = new RowBatch(1, metadata, columns, keyMetadata, null, 1);
		batch.addRow(row);
		
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		int result = adapter.executeChanges(batch);
		if (result == 1) {
			int[] indices = batch.columnIndexes;
			Object[] rowValues = batch.rows[0];
			for (int c = 0; c < indices.length; c++)
				row[indices[c]] = rowValues[c];
			
			if (cache.checkAndMarkStale())
				super.insertRow(session, row, keyMetadata, rowFlags);
		}
		else {
			// Any other result must carry exactly one error, and that error is thrown.
			ErrorFactory.check(batch.getResultCount() == 1);
			Span span = batch.getResult(0);
			throw new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}
	}
	
	/**
	 * Sends only the indexed columns of each row, in getIndexedColumns order. The first error is
	 * thrown before the local copy is touched.
	 */
	@Override
	protected void insertList(CloudSession session, BundleList rows) throws SchemaException {
		if (session.isManualTransaction()) {
			ListOperation operation = new ListOperation(this, rows);
			session.deferredOps.add(operation);
			return;
		}
		
		int count = rows.size();
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		Column[] indices = metadata.getIndexedColumns();
		RowBatch batch = new RowBatch(2, metadata, indices, null, null, count);
		
		for (int r = 0; r < count; r++) {
			ParamRow row = (ParamRow)rows.get(r);
			Object[] temp = new Object[indices.length];
			for (int i = 0; i < indices.length; i++) {
				int c = indices[i].getOrdinal();
				temp[i] = row.values[c];
			}
			
			batch.addRawRow(temp);
		}
		
		adapter.executeChanges(batch);
		if (batch.getResultCount() > 0) {
			Span span = batch.getResult(0);
			throw new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}
		
		if (cache.checkAndMarkStale())
			super.insertList(session, rows);
	}
	
	/**
	 * Does the same work as insertList, but returns one error slot per row instead of throwing.
	 * The local copy is still updated when some rows failed.
	 */
	final SchemaException[] insertListReturningErrors(CloudSession session, BundleList rows) throws SchemaException {
		int count = rows.size();
		SchemaException[] errors = new SchemaException[count];
		
		if (session.isManualTransaction()) {
			ListOperation operation = new ListOperation(this, rows);
			session.deferredOps.add(operation);
			return errors;
		}
		
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		Column[] indices = metadata.getIndexedColumns();
		RowBatch batch = new RowBatch(2, metadata, indices, null, null, count);
		
		for (int r = 0; r < count; r++) {
			ParamRow row = (ParamRow)rows.get(r);
			Object[] temp = new Object[indices.length];
			for (int i = 0; i < indices.length; i++) {
				int c = indices[i].getOrdinal();
				temp[i] = row.values[c];
			}
			
			batch.addRawRow(temp);
		}
		
		adapter.executeChanges(batch);
		
		int errorCount = batch.getResultCount();
		for (int c = 0; c < errorCount; c++) {
			Span span = batch.getResult(c);
			errors[span.getEnd()] = new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}
		
		if (cache.checkAndMarkStale())
			super.insertList(session, rows);
		
		return errors;
	}
	
	/**
	 * Puts the indexed columns first, then each requested column not already present, compared
	 * with equals. Example: with indexed [id] and requested [2, 0], where column 0 is id, the
	 * result is [id, col2].
	 */
	final Column[] columnsWith(int[] columns) {
		List<Column> result = new ArrayList<Column>(metadata.getColumnCount());
		result.addAll(Arrays.asList(metadata.getIndexedColumns()));
		for (int c = 0; c < columns.length; c++) {
			Column column = metadata.getColumn(columns[c]);
			if (!result.contains(column))
				result.add(column);
		}
		
		return result.toArray(new Column[result.size()]);
	}
		
	/**
	 * Sends each row's key values merged with its changed values. Errors are collected per row
	 * rather than thrown, and both the queued operation and the local update use allowNulls true.
	 */
	final SchemaException[] executeRows(CloudSession session, SavepointStack rows, int[] columns) throws SchemaException {
		int size = rows.size();
		SchemaException[] errors = new SchemaException[size];
		if (session.isManualTransaction()) {
			BulkOperation operation = new BulkOperation(this, rows, columns, true);
			session.deferredOps.add(operation);
			return errors;
		}
		
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		Column[] rowColumns = columnsWith(columns);
		RowBatch batch = new RowBatch(3, metadata, rowColumns, null, null, size);
		Column[] keys = metadata.getIndexedColumns();
		// One keyRow array is refilled for every row.
		Object[] keyRow = new Object[keys.length];
		
		for (int r = 0; r < size; r++) {
			ParamRow keyparams = (ParamRow)rows.getRow(r);
			Object[] row = (Object[])rows.getValues(r);
			for (int k = 0; k < keys.length; k++) {
				Column key = keys[k];
				// Key values are read from the key parameter row by each key column's ordinal.
				keyRow[k] = keyparams.values[key.getOrdinal()];
			}
			
			batch.addMergedRow(keyRow, row);
		}
		
		adapter.executeChanges(batch);
		
		int errorCount = batch.getResultCount();
		for (int c = 0; c < errorCount; c++) {
			Span span = batch.getResult(c);
			errors[span.getEnd()] = new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}
		
		if (cache.checkAndMarkStale())
			super.applyRows(session, rows, columns, true);
		
		return errors;
	}
	
	/**
	 * Follows the same write path as executeRows, but throws the first error and passes allowNulls
	 * on to the queued operation and the local update.
	 */
	@Override
	final void applyRows(CloudSession session, SavepointStack rows, int[] columns, boolean allowNulls) throws SchemaException {
		if (session.isManualTransaction()) {
			BulkOperation operation = new BulkOperation(this, rows, columns, allowNulls);
			session.deferredOps.add(operation);
			return;
		}

		int size = rows.size();
		AbstractCloudAdapter adapter = session.getAdapterStatement(metadata);
		Column[] rowColumns = columnsWith(columns);
		RowBatch batch = new RowBatch(3, metadata, rowColumns, null, null, size);
		Column[] keys = metadata.getIndexedColumns();
		Object[] keyRow = new Object[keys.length];
		
		for (int r = 0; r < size; r++) {
			ParamRow keyparams = (ParamRow)rows.getRow(r);
			Object[] row = (Object[])rows.getValues(r);
			for (int k = 0; k < keys.length; k++) {
				Column key = keys[k];
				keyRow[k] = keyparams.values[key.getOrdinal()];
			}
			
			batch.addMergedRow(keyRow, row);
		}
		
		adapter.executeChanges(batch);
		if (batch.getResultCount() > 0) {
			Span span = batch.getResult(0);
			throw new SchemaException(span.getTag(), span.getName(), span.getLevel());
		}
			
		if (cache.checkAndMarkStale())
			super.applyRows(session, rows, columns, allowNulls);
	}
	
	/**
	 * Holds the per-row error array and, once a batch has run, the processed message. rows stays
	 * null when the change was queued.
	 */
	public class BatchResult {
		SchemaException[] errors;
		ProtocolMessage rows;
		
		public BatchResult() {
			super();
		}

		public SchemaException[] getErrors() {
			return errors;
		}

		public void setErrors(SchemaException[] errors) {
			this.errors = errors;
		}

		public ProtocolMessage getRows() {
			return rows;
		}

		public void setRows(ProtocolMessage rows) {
			this.rows = rows;
		}
	}
}
