/*
 * Base for a deferred table change. Each one records a kind and a target table, and mergeAll
 * collapses runs of compatible operations before they run.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

abstract class TableOperation {
	static String revision = "$Revision$";
	
	static final int KIND_ROW = 1;
	static final int KIND_ROWS = 2;
	static final int KIND_INDEXED = 3;
	
	final int kind;
	final RowTable table;
	
	TableOperation(int kind, RowTable table) {
		this.table = table;
		this.kind = kind;
	}
	
	abstract SchemaException[] execute(CloudSession session) throws SchemaException;

	boolean sameTarget(TableOperation other) {
		if (kind != other.kind || table != other.table)
			return false;	
		return true;
	}
	
	abstract TableOperation merge(TableOperation op);
	
	// merges consecutive operations that target the same table in the same way
	static ArrayList<TableOperation> mergeAll(ArrayList<TableOperation> operations) {
		// A list of zero or one operation comes back as the same object. Example: [A on t1, B on
		// t1, C on t2, D on t1] gives [A+B, C, D], because only neighbours are compared.
		int size = operations.size();
		if (size < 2)
			return operations;
		
		ArrayList<TableOperation> result = new ArrayList<TableOperation>();
		TableOperation current = operations.get(0);
		for (int c = 1; c < size; c++) {
			TableOperation next = operations.get(c);
			if (current.sameTarget(next))
				current = current.merge(next);
			else {
				result.add(current);
				current = next;
			}
		}
		
		result.add(current);
		return result;
	}
}
