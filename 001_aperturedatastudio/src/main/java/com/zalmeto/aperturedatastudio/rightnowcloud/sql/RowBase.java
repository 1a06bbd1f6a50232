package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ValueSink;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowOutput;

/**
 * A row kept by a cached table: its id, its place (kind) and length in the store, its values and
 * the chain of its per-column entries.
 */
public abstract class RowBase
{
	int id;
	Object[] values;
	CachedResult columns;
	/** The length of the row as last read or written. */
	int length;

	public Object[] getValues() { return values; }
	public int getId() { return id; }
	public int getLength() { return length; }

	/** Forgets the row's values and column entries. */
	public void reset() throws SchemaException
	{
		values = null;
		columns = null;
	}

	public abstract int getKind();
	public abstract void setKind(int kind);
	public abstract void setId(int id);
	public abstract boolean isChanged();
	public abstract boolean hasChangedColumns();
	/** Writes the row and gives its encoded length. */
	public abstract int encode(RowOutput out);
	public abstract void save(RowOutput out);
	public abstract void writeValues(RowOutput out, ValueSink sink);
	/** The row the table holds now under this row's id. */
	abstract RowBase resolve() throws SchemaException;
}
