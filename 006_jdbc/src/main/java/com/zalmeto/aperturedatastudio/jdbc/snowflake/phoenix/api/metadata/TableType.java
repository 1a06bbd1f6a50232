package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

public enum TableType
{
	TABLE(4),
	VIEW(8);

	private final static TableType defaultType = TABLE;

	private final int typeCode;
	
	private TableType(int typeCode) {
		this.typeCode = typeCode;
	}
	
	public int getType() {
		return typeCode;
	}
	
	public boolean isDefault() {
		return this == defaultType;
	}

	/**
	 * Determine the table type from the supplied string, defaulting to {@link TableType#TABLE} in all but the case
	 * of a supplied string matching a known type
	 */
	public static TableType fromString(String stringType)
	{
		try
		{
			if ( null == stringType || stringType.isEmpty() )
				return defaultType;
			return TableType.valueOf(stringType.trim().toUpperCase());
		} catch ( IllegalArgumentException e )
		{
			return defaultType;
		}
	};

}
