/*
 * Describes a MongoDB column type on top of BaseColumnType and supplies rules for precision source
 * and scale that depend on the native type id. fromValue maps a native type name to a registered
 * type from MongoDBTypeFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnDefinition;

public class MongoDBNativeType extends BaseColumnType
{
	public final static int NATIVE_TYPE_ID_0= 0;
	public final static int NATIVE_TYPE_ID_1= 1;
	public final static int NATIVE_TYPE_ID_2= 2;
	public final static int NATIVE_TYPE_ID_3= 3;
	public final static int NATIVE_TYPE_ID_4= 4;
	public final static int NATIVE_TYPE_ID_5= 5;
	public final static int NATIVE_TYPE_ID_6= 6;
	public final static int NATIVE_TYPE_ID_7= 7;
	public final static int NATIVE_TYPE_ID_8= 8;
	public final static int NATIVE_TYPE_ID_9= 9;
	public final static int NATIVE_TYPE_ID_10= 10;
	public final static int NATIVE_TYPE_ID_11= 11;
	public final static int NATIVE_TYPE_ID_12= 12;
	public final static int NATIVE_TYPE_ID_13= 13;
	public final static int NATIVE_TYPE_ID_14= 14;
	
	public final static int MAX_BYTE_VALUE= 255;  // 0xFF
	public final static int MAX_SIGNED_BYTE_VALUE= 127; // 0x7F
	
	public final static String MIN_KEY_JSON= "{$minKey:1}";
	public final static String MAX_KEY_JSON= "{$maxKey:1}";
	
	public final static int DEFAULT_TYPE_ID_13= 13;

	public final static int LIMIT_1000000= 1000000;
	public final static int LIMIT_16777204= 16777204;

	protected MongoDBNativeType(MongoDBTypeFactory factory, ColumnDefinition cdef)
	{
		super(factory, cdef);
	}

	@Override
	public int getPrecisionSource()
	{
		// Ids 0, 1, 2, 3 and 9 report precision source 2; every other id reports 3.
		switch(getNativeTypeId())
		{
		case MongoDBNativeType.NATIVE_TYPE_ID_0:
		case MongoDBNativeType.NATIVE_TYPE_ID_1:
		case MongoDBNativeType.NATIVE_TYPE_ID_2:
		case MongoDBNativeType.NATIVE_TYPE_ID_3:
		case MongoDBNativeType.NATIVE_TYPE_ID_9:
			return 2;
		default:
			return 3;
		}
	}

	public int getLengthOrPrecision()
	{
		// Returns the JDBC precision unchanged.
		return getJDBCPrecision();
	}

	public static MongoDBNativeType fromValue(String typeName)
	{
		// The lookup uses the external native name, and a null result falls back to the STRING
		// type, so callers never receive null.
		MongoDBNativeType type= MongoDBTypeFactory.factory.getTypeByExternalNativeName(typeName);
		return type == null ? MongoDBTypeFactory.STRING : type;
	}

	@Override
	public Integer getMinScale()
	{
		switch(getNativeTypeId())
		{
			// For id 11 the minimum and maximum scale both equal the JDBC scale, which makes the
			// scale fixed; other ids use the base-class value.
			case MongoDBNativeType.NATIVE_TYPE_ID_11:
				return getJDBCScale();
			default:
				return super.getMinScale();
		}
	}
	
	@Override
	public Integer getMaxScale()
	{
		switch(getNativeTypeId())
		{
			// For id 12 only the maximum scale is overridden; the minimum still comes from the
			// base class.
			case MongoDBNativeType.NATIVE_TYPE_ID_12:
				return getJDBCScale();
			case MongoDBNativeType.NATIVE_TYPE_ID_11:
				return getJDBCScale();
			default:
				return super.getMaxScale();
		}
	}
}
