package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row set based on an array of objects.
 */
public class ArrayRowSet extends BaseResultSet {

	private static String footprint = "$Revision$";
	/**
	 * The array of values, one BaseData value for each row.
	 */
	private Object[] values;
	/** The offset of the first row value. */
	private int startIndex;

	/**
	 * Constructor for ArrayRowSet.
	 * 
	 * @param values
	 *            the array of values, one BaseData object per row.
	 * @param startIndex
	 *            the offset of the value for the first row.
	 * @param rowContext
	 *            the row set context.
	 */
	public ArrayRowSet(Object[] values, int startIndex,
			RowSetContext rowContext) {
		super();
		this.values = values;
		this.startIndex = startIndex;
		// Position 0 is before the first row; rows are numbered from 1.
		currentRow = 0;
		// The row count is the number of array elements from the start offset.
		rowCount = values.length - startIndex;
		this.rowContext = rowContext;
	}

	@Override
	public int getHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}


	/**
	 * Returns the BaseData object of the current row. The column position is
	 * ignored.
	 * 
	 * @param column
	 *            the column position (not used in this implementation).
	 * @param rowContext
	 *            not used in this implementation.
	 * @return the value of the current row.
	 */
	@Override
	public BaseData getCurrentValue(int column, int rowContext)
			throws SQLException {
		// Position is 1-based, so row 1 reads values[startIndex]; position 0 is before the
		// first row and has no value.
		return (BaseData) values[startIndex + currentRow - 1];

	}
	
	@Override
	public int getResultSetType() {
		// Scroll-insensitive because the rows are a fixed array held in memory.
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}
	
	@Override
	public int getConcurrency() {
		return ResultSet.CONCUR_READ_ONLY;
	}
}
