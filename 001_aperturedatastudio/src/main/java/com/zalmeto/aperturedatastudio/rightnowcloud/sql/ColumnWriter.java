package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ValueSink;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowOutput;

/** Writes what a column entry holds of a row. */
public interface ColumnWriter
{
	void writeValues(RowOutput out, ValueSink sink);
}
