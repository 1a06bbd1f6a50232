package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * 
 * Column metadata set
 *
 */
public interface ColumnSet
	{
		/**
		 * Implicitly public static final, as in every interface.
		 */
		static String revision = "$Revision$";

		int getColumnCount();

		/**
		* Returns the SQL type for this column
		* 
		* @param index column index
		* @return column type
		*/
		int getColumnType( int index );

		/**
		 * Precision, scale and display size take the same column index as getColumnType and
		 * getColumnName.
		 */
		int getPrecision( int index );	

		int getScale( int index ); 

		int getDisplaySize( int index );

		String getColumnName( int index );

		/**
		* Advances the cursor.
		* Returns true if the cursor was advanced.
		*
		* @return status flag, true for success
		*/
		boolean next()
			throws SchemaException;

		/**
		* Returns the value as an object from the given column.
		* 
		* @return current value
		*/
		Object getObject( int index )
			throws SchemaException;

		/**
		* Resets the column set cursor.
		*/
		void reset()
			throws SchemaException;
}
