/*
 * Captures one batch of row changes to a table so that it can be replayed later, and folds in
 * later batches that use the same columns. The constructor copies the caller's rows into a stack
 * of its own. execute passes the rows gathered so far to the table's executeRows. merge appends
 * another batch's rows to this one.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;

class BulkOperation extends TableOperation {
	
	final SavepointStack rows;
	final int[] columns;
	final boolean allowNulls;
	
	BulkOperation(RowTable table, SavepointStack rows, int[] columns, boolean allowNulls) {
		super(TableOperation.KIND_ROWS, table);
		// A new stack is filled here, so rows that merge pushes later never reach the caller's
		// stack.
		this.rows = new SavepointStack();
		int count = rows.size();
		for (int r = 0; r < count; r++) {
			ParamRow row = (ParamRow)rows.getRow(r);
			Object[] values = (Object[])rows.getValues(r);
			this.rows.push(row, values);
		}
		this.columns = columns;
		this.allowNulls = allowNulls;
	}

	@Override
	final SchemaException[] execute(CloudSession session) throws SchemaException {
		return table.executeRows(session, rows, columns);
	}

	@Override
	final boolean sameTarget(TableOperation op) {
		if (!super.sameTarget(op))
			return false;
		
		BulkOperation other = (BulkOperation)op;
		// Two batches match only with the same column count, the same allowNulls flag and the same
		// column at each position, so [1,3] and [3,1] do not merge.
		if (columns.length != other.columns.length || allowNulls != other.allowNulls)
			return false;
		
		for (int c = 0; c < columns.length; c++) {
			if (columns[c] != other.columns[c])
				return false;
		}
		
		return true;
	}
	
	@Override
	final TableOperation merge(TableOperation op) {
		BulkOperation other = (BulkOperation)op;
		int count = other.rows.size();
		
		for (int c = 0; c < count; c++) {
			ParamRow row = (ParamRow)other.rows.getRow(c);
			Object[] values = (Object[])other.rows.getValues(c);
			rows.push(row, values);
		}
		
		return this;
	}
}
