/*
 * Procedure metadata built from a table name and an array of column metadata passed to
 * ProcedureMetadata.setColumns.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;

class RightNowTableMetadata extends ProcedureMetadata
{
RightNowTableMetadata(String tableName, RightNowColumnMetadata[] columns)
	{
		this.name = tableName;
		super.setColumns(columns);
	}



}
