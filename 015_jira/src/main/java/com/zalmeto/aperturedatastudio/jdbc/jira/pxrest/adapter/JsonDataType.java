/*
 * Registers the column types the REST adapter exposes and resolves type names to DataType values.
 * The constructor adds each type to the inherited registry in a fixed order, with its own length,
 * precision or scale limits. This includes an extra text type named JSON, which it then flags as
 * JSON. The static name map is filled separately when the class loads. The overrides send the
 * registry's requests for string, JSON and new types to the helper methods here, and the JSON type
 * chosen depends on the request's JSONType option.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TextTypes;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeRegistry;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeSpec;

import java.util.HashMap;

public class JsonDataType extends TypeRegistry {

	public static final JsonDataType INSTANCE = new JsonDataType();

	public static final long MAX_INT_LENGTH = Integer.MAX_VALUE;
	/**
	 * 32767; caps the Binary, NVarChar and VarChar lengths set in the constructor.
	 */
	public static final long MAX_VARCHAR_LENGTH = Short.MAX_VALUE;

	/**
	 * Same values as the precision and scale passed as literals for Decimal in the constructor
	 * (1000 and 8).
	 */
	static final int MAX_DECIMAL_PRECISION = 1000;
	static final int DEFAULT_DECIMAL_SCALE = 8;

	/**
	 * Scale applied to both the Time and Timestamp types.
	 */
	static final int TIME_SCALE = 3;

	public static final String JSON_TYPE_NAME = "JSON";

	/**
	 * Keys are lower-cased enum names, so typeForName matches regardless of case. The time-zone
	 * variants map onto plain Time and Timestamp, and the JSON type name has no entry.
	 */
	private static final HashMap<String, DataType> typesByName = new HashMap<String, DataType>();
	static {
		typesByName.put(DataType.BigInt.name().toLowerCase(), DataType.BigInt);
		typesByName.put(DataType.Binary.name().toLowerCase(), DataType.Binary);
		typesByName.put(DataType.Bit.name().toLowerCase(), DataType.Bit);
		typesByName.put(DataType.Boolean.name().toLowerCase(), DataType.Boolean);
		typesByName.put(DataType.Char.name().toLowerCase(), DataType.Char);
		typesByName.put(DataType.Date.name().toLowerCase(), DataType.Date);
		typesByName.put(DataType.Decimal.name().toLowerCase(), DataType.Decimal);
		typesByName.put(DataType.Double.name().toLowerCase(), DataType.Double);
		typesByName.put(DataType.Float.name().toLowerCase(), DataType.Float);
		typesByName.put(DataType.bCJ.name().toLowerCase(), DataType.bCJ);
		typesByName.put(DataType.Integer.name().toLowerCase(), DataType.Integer);
		typesByName.put(DataType.LongVarBinary.name().toLowerCase(), DataType.LongVarBinary);
		typesByName.put(DataType.LongVarChar.name().toLowerCase(), DataType.LongVarChar);
		typesByName.put(DataType.NVarChar.name().toLowerCase(), DataType.NVarChar);
		typesByName.put(DataType.SmallInt.name().toLowerCase(), DataType.SmallInt);
		typesByName.put(DataType.Time.name().toLowerCase(), DataType.Time);
		typesByName.put(DataType.TimeWithTimeZone.name().toLowerCase(), DataType.Time);
		typesByName.put(DataType.Timestamp.name().toLowerCase(), DataType.Timestamp);
		typesByName.put(DataType.TimestampWithTimeZone.name().toLowerCase(), DataType.Timestamp);
		typesByName.put(DataType.TinyInt.name().toLowerCase(), DataType.TinyInt);
		typesByName.put(DataType.VarBinary.name().toLowerCase(), DataType.VarBinary);
		typesByName.put(DataType.VarChar.name().toLowerCase(), DataType.VarChar);
		typesByName.put(DataType.VarCharIgnoreCase.name().toLowerCase(), DataType.VarCharIgnoreCase);
	}

	JsonDataType() {
		// Each add call takes the next index, so the order of calls fixes each type's index and
		// inserting a line shifts every later one. JSON sits between Integer and LongVarBinary.
		int i = 0;
		addBigIntType(i++, DataType.BigInt.name(), null, null, null);
		addBinaryType(i++, DataType.Binary.name(), null, null, MAX_VARCHAR_LENGTH, null);
		addBitType(i++, DataType.Bit.name(), null, null, null);
		addBooleanType(i++, DataType.Boolean.name(), null, null, null);
		addCharType(i++, DataType.Char.name(), null, null, TextTypes.defaults(), 255L, null);
		addDateType(i++, DataType.Date.name(), null, null, null);
		addDecimalType(i++, DataType.Decimal.name(), null, null, 1000L, 8, null);
		addDoubleType(i++, DataType.Double.name(), null, null, null);
		addFloatType(i++, DataType.Float.name(), null, null, null);
		addSimpleType(i++, DataType.bCJ.name(), null, null, null);
		addIntegerType(i++, DataType.Integer.name(), null, null, null);

		// JSON is registered as a VarChar-style type under its own name, with the same 16777215
		// limit as LongVarChar.
		addVarCharType(i++, JSON_TYPE_NAME, null, null, TextTypes.defaults(), 16777215L, null);

		addLongVarBinaryType(i++, DataType.LongVarBinary.name(), null, null, 16777215L, null);
		addLongVarCharType(i++, DataType.LongVarChar.name(), null, null, TextTypes.defaults(), 16777215L, null);
		addNVarCharType(i++, DataType.NVarChar.name(), null, null, TextTypes.defaults(), MAX_VARCHAR_LENGTH, null);
		addSmallIntType(i++, DataType.SmallInt.name(), null, null, null);
		addTimeType(i++, DataType.Time.name(), null, null, TIME_SCALE, null);
		addTimestampType(i++, DataType.Timestamp.name(), null, null, TIME_SCALE, null);
		addTinyIntType(i++, DataType.TinyInt.name(), null, null, null);
		addVarBinaryType(i++, DataType.VarBinary.name(), null, null, 16777215L, null);
		addVarCharType(i++, DataType.VarChar.name(), null, null, TextTypes.defaults(), MAX_VARCHAR_LENGTH, null);

		// JSON support
		((NumericPrecisionType) findType(JSON_TYPE_NAME)).setJson(true);
	}

	public NumericPrecisionType createPrecisionType(TypeSpec type) {
		return new NumericPrecisionType(this, type);
	}

	/**
	 * Returns null for a name not in the map, such as "json", and "TimestampWithTimeZone" resolves
	 * to Timestamp. A null name throws NullPointerException from toLowerCase.
	 */
	public static final DataType typeForName(String typeName) {
		return typesByName.get(typeName.toLowerCase());
	}

	/**
	 * The request is ignored, so the result is always the VarChar type limited to
	 * MAX_VARCHAR_LENGTH.
	 */
	public NumericPrecisionType varCharType(Request request) {
		return (NumericPrecisionType) getType(DataType.VarChar.name());
	}

	/**
	 * A null request leaves the option at 0, which selects the native JSON type. Each branch casts
	 * the registered type to NumericPrecisionType.
	 */
	public NumericPrecisionType jsonTypeFromOptions(Request request) {
		int jsonType = 0;
		if (request != null) {
			jsonType = request.getConfigOptions().getInt("JSONType");
		}
		// 1: long varchar, 2: varchar, otherwise the native JSON type
		switch (jsonType) {
		case 1:
			return (NumericPrecisionType) getType(DataType.LongVarChar.name());
		case 2:
			return (NumericPrecisionType) getType(DataType.VarChar.name());
		default:
			return (NumericPrecisionType) getType(JSON_TYPE_NAME);
		}
	}

	@Override
	public TypeInfo getJsonType(Request request) {
		return jsonTypeFromOptions(request);
	}

	@Override
	public TypeInfo getStringType(Request request) {
		return varCharType(request);
	}

	@Override
	public TypeInfo createType(TypeSpec type) {
		return createPrecisionType(type);
	}

}
