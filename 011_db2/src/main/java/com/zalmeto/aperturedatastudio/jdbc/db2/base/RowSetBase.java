package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * This class serves the rows held in a RowContainer as a result cursor.
 */
public class RowSetBase extends ResultCursor
{
	private static String footprint = "$Revision$";

	private RowContainer container;

	public RowSetBase( RowContainer rc )
	{
		container = rc;
		// Zero means before the first row. getData reads row currentRow-1, so the cursor
		// must move to row 1 first.
		currentRow = 0;
		// Counted once here; rows added to the container later are not seen.
		rowCount = container.rowCount();
	} // end RowSetBase

	@Override
    public void close() throws SQLException
	{

	} // end close

	@Override
    public int getColumnCount()
	{
		return 4;
	} // end getColumnCount
	
	@Override
    public BaseData getData(int columnIndex, int tdsTypeCode) throws SQLException
	{
		// currentRow is one-based, the container is zero-based.
		RowRecord rr = container.getRow(currentRow-1);

		BaseData element = null;

		// Any columnIndex outside 1 to 4 returns null.
		switch (columnIndex)
		{
			case 1:
		  	{
		  		// Formal parameter name
		  		element = dataFactory.createData( 10, TypeCodes.DEFAULT , rr.name);
		  		break;
				}
			case 2:
		  	{
		  		// The JDBC type code
		  		element = dataFactory.createData( 4, TypeCodes.DEFAULT , rr.dataType);
		  		break;
				} // end case JDBC type code
			case 3:
		  	{
		  		// SQL typename
		  		element = dataFactory.createData( 10, TypeCodes.DEFAULT , rr.sqlTypeName);
		  		break;
				} // end case SQL typename
			case 4:
		  	{
		  		// SQL column comment
		  		element = dataFactory.createData( 10, TypeCodes.DEFAULT , rr.description);
		  		break;
				} // end case SQL comment
		} // end switch

		return element;
	} // end getData

} // End RowSetBase class
