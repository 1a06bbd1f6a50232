/*
 * Column metadata that keeps only a name and a type code; getNameAt always returns null and
 * getPrecision always returns 0.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;

class RightNowColumnMetadata extends ColumnMeta
{
RightNowColumnMetadata(String columnName, int type)
	{
		this.name = columnName;
		this.type = type;
	}

	@Override
	public String getNameAt(int index)
	{
		return null;
	}

	@Override
	public int getPrecision()
	{
		return 0;
	}



}
