package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * This class holds information about the contents of one row served by a RowSetBase.
 */
public class RowRecord
{
	private static String footprint = "$Revision$";

	/**
	 * RowSetBase reads these public fields directly, as columns 1 to 4 in this order.
	 */
	public String name;
	public Integer dataType;
	public String sqlTypeName;
	public String description;
} // End RowRecord class
