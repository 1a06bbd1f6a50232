package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

/**
 * This class holds a container of RowRecord objects containing information about the contents of a ResultSet.
 */
public class RowContainer
{
	private static String footprint = "$Revision$";

	ParameterList items;

	public RowContainer( )
	{
		items = new ParameterList( );
	}

	public void addRow( RowRecord rr )
	{
  	items.add( rr );
	} // end addRow

	public RowRecord getRow(int index)
	{
		// The index is zero-based. The cast holds because addRow only accepts RowRecord.
		return (RowRecord)items.get(index);
	} // end getRow

	public int rowCount()
	{
		return items.size();
	} // end rowCount

} // End RowContainer class
