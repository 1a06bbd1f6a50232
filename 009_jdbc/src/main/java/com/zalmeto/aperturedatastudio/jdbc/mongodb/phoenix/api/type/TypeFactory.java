/*
 * Builds column type objects on demand and caches each one under a text key made of native ID, SQL
 * type code and the size, scale or collation that tells variants apart. The public newXxx and
 * copyType methods fill in fixed digits, lengths or defaults and hand off to a synchronized
 * getOrCreate method per category. That method returns the cached instance or creates one through
 * createType and stores it with put. put also registers the first type seen for each non-negative
 * native ID under that ID, its lower-cased internal name and its upper-cased external name. Those
 * three maps serve the lookup methods and the getDefault scans, whose picks are remembered after
 * the first success.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ComplexKind;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BooleanType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.CaseSensitiveType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.CollationType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.FixedBinaryType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.IntegerType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.IntervalType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.NullType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TypeRegistry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** TypeFactory is a container (factory) for column types. Types are created on demand, cached by their
 *  properties, and registered by native ID, internal name and external name.
 */
public class TypeFactory<T extends BaseColumnType>
{
	// container: unique (numeric) native ID --> BaseType
	private final HashMap<Integer, T> typesById = new HashMap<>();
	// container: lower-cased internal name --> BaseType
	private final HashMap<String, T> typesByInternalName = new HashMap<>();
	// container: upper-cased external typename --> BaseType
	private final HashMap<String, T> typesByExternalName = new HashMap<>();
	// container: type id --> type rank
	private final HashMap<Integer, Integer> typeRanks = new HashMap<>();

	
	/**
	 * Passed as the digit count by newDouble; FLOAT_PRECISION below is used the same way by
	 * newFloat and newReal.
	 */
	public static final int DOUBLE_PRECISION = 53;
	public static final int FLOAT_PRECISION = 24;

	public static final int TYPE_CLASS_0 = 0;
	public static final int TYPE_CLASS_1 = 1;
	public static final int TYPE_CLASS_2 = 2;
	public static final int TYPE_CLASS_3 = 3;
	public static final int TYPE_CLASS_4 = 4;
	public static final int TYPE_CLASS_5 = 5;
	public static final int TYPE_CLASS_6 = 6;
	public static final int TYPE_CLASS_7 = 7;
	public static final int TYPE_CLASS_8 = 8;
	public static final int TYPE_CLASS_9 = 9;
	public static final int TYPE_CLASS_10 = 10;
	public static final int TYPE_CLASS_11 = 11;

	/**
	 * Package access to the typeRanks container
	 * 
	 * @return the type ranks
	 */
	Map<Integer, Integer> ranks()
	{
		// Returns the live map, not a copy, so package callers read and write the factory's own
		// ranks.
		return typeRanks;
	}

	// factory
	/**
	 * Instantiate a phoenixService type
	 * 
	 * @param theAttrs
	 *            a set of attributes describing the type
	 * @return the new type
	 */
	public T createType(ColumnDefinition theAttrs)
	{
		// Every getOrCreate method builds its instances through here. The cast to T is unchecked
		// under erasure, so a T narrower than BaseColumnType fails only where a caller uses the
		// result as T.
		return (T) new BaseColumnType(this, theAttrs);
	}
	
	public T getTypeByInternalNativeName(String theInternalName)
	{
		// The key is lower-cased to match how put stores internal names; a null name throws
		// NullPointerException. Only registered types are found, not the variants kept only in
		// typeCache.
		return typesByInternalName.get(theInternalName.toLowerCase());
	}

	/**
	 * Get a phoenixService type by external name
	 * 
	 * @param theName
	 *            the external name of the type to find
	 * @return one of the registered types (or null if no matching type is found)
	 */
	public T getTypeByExternalNativeName(String theName)
	{
		// Upper-cased to match put's registration of external names, so the match ignores case.
		return typesByExternalName.get(theName.toUpperCase());
	}
	
	/**
	 * Get a phoenixService type by phoenixService ID
	 * 
	 * @param theID
	 *            native ID of the type to find
	 * @return one of the registered types (or null if no matching type is found)
	 */
	public T getType(int theID)
	{
		// Returns null for an ID never registered, including any negative ID, since put never
		// registers those.
		return typesById.get(theID);
	}

	/**
	 * Get total number of registered types
	 * 
	 * @return number of registered types
	 */
	public int getCount()
	{
		// Counts registered native IDs only; cached size or collation variants that share an ID
		// are not counted.
		return typesById.size();
	}
	
	/**
	 * Get types by JDBC type Id. We may have multiple types for the same JDBC type.
	 * 
	 * @param jdbcTypeId
	 *            the JDBC type ID of the phoenixService types to find
	 * @return list of matching phoenixService types
	 */
	public List<T> getBySqlType(int jdbcTypeId)
	{
		// A fresh list is built on each call. It is empty when no registered type has that code,
		// and its order follows HashMap iteration, not creation order.
		List<T> typeList = new LinkedList<>();
		for (T theType : typesById.values())
		{
			if (theType.getSqlType() == jdbcTypeId)
			{
				typeList.add(theType);
			}
		}
		return typeList;
	}
	
    public T copyType(int phoenixServiceType, int newJdbcType, Long size, Integer digits, String numericPrefix)
	{
		// Same as the six-argument form with no collation override, so character copies keep the
		// prototype's default collation.
		return copyType(phoenixServiceType, newJdbcType, size, digits, numericPrefix, null);
	}
	
	public T copyType(int phoenixServiceType, int newJdbcType, Long size, Integer digits, String numericPrefix, CollationType newCollation)
	{			
		// The prototype must already be registered under this ID; otherwise the typeInfo
		// dereference below throws NullPointerException.
		T typeProtolType = typesById.get(phoenixServiceType);
		// fall back to the base type's defaults where no size or digits are given
		Long length = (size == null) ? typeProtolType.typeInfo.defaultLength : size;
		Integer scale = (digits == null) ? typeProtolType.typeInfo.defaultScale : digits;
				
        // The first typeInfo predicate that holds, in this order, picks the getOrCreate builder
        // and decides which of length, scale and collation are passed on. The result keeps the
        // prototype's names, accessor and data type but takes newJdbcType as its ID, so it is
        // registered only if that ID is still free. Example: an isTimeType prototype copied with
        // size 10 and digits 2 gets the number key newJdbcType/code:10.2.
        if (typeProtolType.typeInfo.isTimeType())
    	{
            return getOrCreateNumberType(newJdbcType, typeProtolType.getInternalNativeName(), typeProtolType.getExternalNativeName(),
					typeProtolType.getAccessor(), typeProtolType.dataType, length, scale, numericPrefix);
    	}
	    else if (typeProtolType.typeInfo.isDateType())
        {
			// An explicit collation wins; null falls back to the prototype's default collation.
			CollationType defCollation = newCollation == null ? typeProtolType.typeInfo.getDefaultCollation() : newCollation;
			return getOrCreateCharacterType(newJdbcType, typeProtolType.getInternalNativeName(), typeProtolType.getExternalNativeName(),
					typeProtolType.getAccessor(), typeProtolType.dataType, defCollation, length, numericPrefix);
        }
	    else if (typeProtolType.typeInfo.isAutoIncrement())
		{
			// Only scale is forwarded here; length plays no part in this builder or its key.
			return getOrCreateDateTimeType(newJdbcType, typeProtolType.getInternalNativeName(), typeProtolType.getExternalNativeName(),
					typeProtolType.getAccessor(), typeProtolType.dataType, scale, numericPrefix);
		}
		else if (typeProtolType.typeInfo.isLiteral())
		{
			// Neither size nor digits matter in this branch; one instance is kept per ID.
			return getOrCreateBooleanType(newJdbcType, typeProtolType.getInternalNativeName(), typeProtolType.getExternalNativeName(),
					typeProtolType.getAccessor(), numericPrefix);
		}
		else if (typeProtolType.typeInfo.isDefinitelyWritable())
		{
			return getOrCreateBinaryType(newJdbcType, typeProtolType.getInternalNativeName(), typeProtolType.getExternalNativeName(),
					typeProtolType.getAccessor(), typeProtolType.dataType, length, numericPrefix);
		}
		else if (typeProtolType.typeInfo.isWritable())
		{
			return getOrCreateIntervalType(newJdbcType, typeProtolType.getInternalNativeName(), typeProtolType.getExternalNativeName(),
					typeProtolType.getAccessor(), typeProtolType.dataType, length, scale, numericPrefix);
		}
		else
		{
			// Reached when none of the predicates hold; error code 201 carries the offending
			// native ID in its message.
			throw ErrorFactory.runtimeError(201,
			        "TypeInfo.copyType no base type " + phoenixServiceType);
		}
	}
	
    /** Create a new string type with the specified properties from a base string type.
     *  @param baseStringTypeID the native ID of the base string type.
     *  @param length the string length.
     *  @param collation the string collation (may be null). */
	public T copyStringType(int baseStringTypeID, Long length, CollationType collation)
	{
		// get base type
		T baseType = typesById.get(baseStringTypeID);
		// determine length
		Long size = (length == null) ? baseType.typeInfo.defaultLength : length;
		// get or create new type
        return getOrCreateCharacterType(baseStringTypeID, baseType.getInternalNativeName(), baseType.getExternalNativeName(),
				baseType.getAccessor(), baseType.dataType, collation, size, null);
	}
	
	// cached default types
	
	protected T defaultStringType = null;
	/**
	 * Cached after the first scan that finds a candidate. A failed scan leaves the field null, so
	 * the next call scans again; defaultStringType and defaultJsonType behave the same way.
	 */
	protected T defaultIntegerType = null;
	protected T defaultJsonType = null;
	protected T defaultRawType = null;
	/**
	 * Records that getDefaultRaw has already scanned, because a null defaultRawType is a valid
	 * outcome and cannot on its own mean not yet resolved.
	 */
	protected boolean defaultRawResolved = false;

	public T getDefaultString(RestSession theSession)
	{
		// Scans registered types only. It keeps the highest JDBC precision among codes -9 and 12,
		// and separately among -8 and 1. Because the comparison is strict, a tie keeps the earlier
		// type in HashMap order. Example: precisions 255 and 4000 under code 12 yield the 4000
		// one.
		if (defaultStringType == null)
		{
			BaseColumnType wideVarchar = null;
			BaseColumnType wideChar = null;
			for (BaseColumnType curType : typesById.values())
			{
				switch (curType.getSqlType())
				{
					case -9:
					case 12:
						if (wideVarchar == null || curType.getJDBCPrecision() > wideVarchar.getJDBCPrecision())
						{
							wideVarchar = curType;
						}
						break;
					case -8:
					case 1:
						if (wideChar == null || curType.getJDBCPrecision() > wideChar.getJDBCPrecision())
						{
							wideChar = curType;
						}
						break;
				}
			}
			// prefer wide varchar, then wide char
			if (wideVarchar != null)
			{
				defaultStringType = (T) wideVarchar;
			}
			else if (wideChar != null)
			{
				defaultStringType = (T) wideChar;
			}
		}
		// With assertions disabled this returns null when no candidate exists, and the caller gets
		// no error here.
		assert defaultStringType != null : "PxTypeFactory: No default STRING type is available";
		return defaultStringType;
	}
	
	public T getDefaultInteger(RestSession theSession)
	{
		if (defaultIntegerType == null)
		{
			BaseColumnType primaryChoice = null;
					
			for (BaseColumnType curType : typesById.values())
			{
				// The first registered type with code 4 in HashMap order wins at once and ends the
				// scan. Failing that, the first type with code 25 met during the scan is kept.
				if (curType.getSqlType() == 4)
				{
					defaultIntegerType = (T) curType;
					return defaultIntegerType;
				}
				else if (curType.getSqlType() == 25 && primaryChoice == null)
				{
					primaryChoice = curType;
				}
			}
			defaultIntegerType = (T) primaryChoice; // null if neither type was found
		}
		assert defaultIntegerType != null : "PxTypeFactory: No default INT64/INT32 type is available";
		return defaultIntegerType;
	}
	
	public T getDefaultJSON(RestSession theSession)
	{
		if (defaultJsonType == null)
		{
			BaseColumnType primaryChoice = null;
			BaseColumnType wideVarchar = null;
			BaseColumnType wideChar = null;
			for (BaseColumnType curType : typesById.values())
			{
				// Any registered type reporting isJSON ends the scan and is cached at once, before
				// the fallback codes are weighed.
				if (curType.isJSON()) // there *is* a JSON type
				{
					defaultJsonType = (T) curType;
					return defaultJsonType;
				}
				switch (curType.getSqlType())
				{
					case -10:
					case -1:
						// For codes -10 and -1 the first one met is kept, with no precision
						// comparison.
						if (primaryChoice == null)
						{
							primaryChoice = curType;
						}
						break;
					case -9:
					case 12:
						if (wideVarchar == null || curType.getJDBCPrecision() > wideVarchar.getJDBCPrecision())
						{
							wideVarchar = curType;
						}
						break;
					case -8:
					case 1:
						if (wideChar == null || curType.getJDBCPrecision() > wideChar.getJDBCPrecision())
						{
							wideChar = curType;
						}
						break;
				}
			}
			// Return best choice: long character type in preference to wide varchar, then wide char
			if (primaryChoice != null)
			{
				defaultJsonType = (T) primaryChoice;
			}
			else if (wideVarchar != null)
			{
				defaultJsonType = (T) wideVarchar;
			}
			else if (wideChar != null)
			{
				defaultJsonType = (T) wideChar;
			}
		}
		assert defaultJsonType != null : "PxTypeFactory: No default JSON type is available";
		return defaultJsonType;
	}
	
	public T getDefaultRaw(RestSession theSession)
	{
		// Unlike the other defaults, this scan runs at most once, even when nothing matches, so
		// types registered afterwards are never considered.
		if (!defaultRawResolved)
		{
			BaseColumnType primaryChoice = null;
			BaseColumnType otherChoice1 = null;
			BaseColumnType otherChoice2 = null;
			for (BaseColumnType curType : typesById.values())
			{
				switch (curType.getSqlType())
				{
					case -4:
						if (primaryChoice == null)
						{
							primaryChoice = curType;
						}
						break;
					// Codes 61 and 60 each keep their widest precision. The comparison is strict,
					// so ties keep the earlier type.
					case 61:
						if (otherChoice1 == null || curType.getJDBCPrecision() > otherChoice1.getJDBCPrecision())
						{
							otherChoice1 = curType;
						}
						break;
					case 60:
						if (otherChoice2 == null || curType.getJDBCPrecision() > otherChoice2.getJDBCPrecision())
						{
							otherChoice2 = curType;
						}
						break;
				}
			}
			// prefer the first type found with SQL type -4, then the widest of SQL type 61, then the widest of SQL type 60
			if (primaryChoice != null)
			{
				defaultRawType = (T) primaryChoice;
			}
			else if (otherChoice1 != null)
			{
				defaultRawType = (T) otherChoice1;
			}
			else if (otherChoice2 != null)
			{
				defaultRawType = (T) otherChoice2;
			}
			defaultRawResolved = true;
		}
		return defaultRawType;
	}

    public String getComplexTypeName(ComplexKind complexKind)
    {
        // Returns the enum constant's toString text unchanged.
        return complexKind.toString();
    }

	public T newBigInt(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		// Fixed at 19 digits and scale 0, so every BigInt request for one ID shares the key
		// id/code:19.0.
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.BigInt, 19, 0, emptyArgs);
	}

	public T newBinary(int nativeTypeId, String internalName, String externalName, TypeAccessor<?, ?, ?> theAccessor, long length, String byteLengthArg)
	{
		return getOrCreateBinaryType(nativeTypeId, internalName, externalName, theAccessor, DataType.Binary, length, byteLengthArg);
	}

	public T newBit(int nativeTypeId, String internalName, String externalName, TypeAccessor<?, ?, ?> theAccessor, String emptyArgs)
	{
		// Length is fixed at 1, so this shares the cache entry with the length-taking newBit when
		// that one is called with length 1.
		return getOrCreateBinaryType(nativeTypeId, internalName, externalName, theAccessor, DataType.Bit, 1, emptyArgs);
	}

	public T newBit(int nativeTypeId, String internalName,String externalName, TypeAccessor<?,?,?> theAccessor, long length, String byteLengthArg)
	{
		return getOrCreateBinaryType(nativeTypeId, internalName, externalName, theAccessor, DataType.Bit, length, byteLengthArg);
	}

	public T newBoolean(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		return getOrCreateBooleanType(nativeTypeId, internalName, externalName, theAccessor, emptyArgs);
	}

	public T newChar(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, TextTraits theTraits, long length, String charLenArg)
	{
		return getOrCreateCharacterType(nativeTypeId, internalName, externalName, theAccessor, DataType.Char, theTraits, length, charLenArg);
	}

	public T newDate(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String dateFormatArg)
	{
		// Scale 0 is passed here, so every call for one ID maps to one cached entry.
		return getOrCreateDateTimeType(nativeTypeId, internalName, externalName, theAccessor, DataType.Date, 0, dateFormatArg);
	}

	public T newDecimal(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, long precision, int scale, String args)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Decimal, precision, scale, args);
	}

	public T newDouble(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Double, DOUBLE_PRECISION, 0, emptyArgs);
	}

	public T newFloat(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Float, FLOAT_PRECISION, 0, emptyArgs);
	}

	public T newGUID(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String charLenArg)
	{
		// Length is fixed at 36. The GUID collation's key label comes from its toString unless it
		// is the same object as one of the registry collations that TypeKey checks.
		return getOrCreateCharacterType(nativeTypeId, internalName, externalName, theAccessor, DataType.GUID, CollationType.GUID_COLLATION, 36, charLenArg); // length is fixed at 36
	}
	
	public T newInteger(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		// Defaults to 10 digits; the overload below lets the caller set the digit count, which
		// then becomes part of the key.
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Integer, 10, 0, emptyArgs);
	}

	public T newInteger(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, long maxDigits, String emptyArgs)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Integer, maxDigits, 0, emptyArgs);
	}

	public T newLongVarBinary(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, long length, String emptyArgs)
	{
		return getOrCreateBinaryType(nativeTypeId, internalName, externalName, theAccessor, DataType.LongVarBinary, length, emptyArgs);
	}

	public T newLongVarChar(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, TextTraits theTraits, long length, String emptyArgs)
	{
		return getOrCreateCharacterType(nativeTypeId, internalName, externalName, theAccessor, DataType.LongVarChar, theTraits, length, emptyArgs);
	}

	public T newNVarChar(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, TextTraits theTraits, long length, String charLenArg)
	{
		return getOrCreateCharacterType(nativeTypeId, internalName, externalName, theAccessor, DataType.NVarChar, theTraits, length, charLenArg);
	}

	public T newNumeric(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, long precision, int scale, String args)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Numeric, precision, scale, args);
	}

	public T newReal(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		// Uses FLOAT_PRECISION like newFloat. The key holds the SQL type code rather than the
		// DataType, so Real and Float share an entry for one ID whenever their codes are equal.
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.Real, FLOAT_PRECISION, 0, emptyArgs);
	}

	public T newSmallInt(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.SmallInt, 5, 0, emptyArgs);
	}

	public T newTime(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, int scale, String numericPrefix)
	{
		return getOrCreateDateTimeType(nativeTypeId, internalName, externalName, theAccessor, DataType.Time, scale, numericPrefix);
	}

	public T newTimeWithTimeZone(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, int scale, String numericPrefix)
	{
		return getOrCreateDateTimeType(nativeTypeId, internalName, externalName, theAccessor, DataType.TimeWithTimeZone, scale, numericPrefix);
	}	

	public T newTimestamp(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, int scale, String numericPrefix)
	{
		return getOrCreateDateTimeType(nativeTypeId, internalName, externalName, theAccessor, DataType.Timestamp, scale, numericPrefix);
	}

	public T newTimestampWithTimeZone(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, int scale, String numericPrefix)
	{
		return getOrCreateDateTimeType(nativeTypeId, internalName, externalName, theAccessor, DataType.TimestampWithTimeZone, scale, numericPrefix);
	}

	public T newTinyInt(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		return getOrCreateNumberType(nativeTypeId, internalName, externalName, theAccessor, DataType.TinyInt, 3, 0, emptyArgs);
	}

	public T newVarBinary(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, long length, String byteLengthArg)
	{
		return getOrCreateBinaryType(nativeTypeId, internalName, externalName, theAccessor, DataType.VarBinary, length, byteLengthArg);
	}
	
	public T newVarChar(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, TextTraits theTraits, long length, String charLenArg)
	{
		return getOrCreateCharacterType(nativeTypeId, internalName, externalName, theAccessor, DataType.VarChar, theTraits, length, charLenArg);
	}

	public T newVarCharIgnoreCase(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, long length, String charLenArg)
	{
		// Always uses the unicode collation from CollationRegistry, which TypeKey labels IC.
		return getOrCreateCharacterType(nativeTypeId, internalName, externalName, theAccessor, DataType.VarCharIgnoreCase, CollationRegistry.getUnicodeCollation(), length, charLenArg);
	}

	//
	// Special Null type
	//
	public T newNull(int nativeTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		// One Null type is kept per native ID, with NullType.instance() supplying the JDBC info.
		return getNullType(nativeTypeId, internalName, externalName, theAccessor, emptyArgs);
	}

	//
	// Type-specific instance findOrCreate methods
	//
	private static class TypeKey
	{
		/**
		 * Only this string takes part in caching. typeCache maps on the text, not on TypeKey
		 * objects, which define no equals or hashCode of their own.
		 */
		final String keyText;

		TypeKey(int phoenixTypeId, DataType type)
		{
			// Form id/code, used by the Boolean and Null builders.
			keyText = Integer.toString(phoenixTypeId) + '/' + Integer.toString(type.getSqlType());
		}

		TypeKey(int phoenixTypeId, DataType type, long maxDigits)
		{
			// Form id/code:digits. Overload resolution picks this for a long argument, which is
			// how getOrCreateBinaryType passes its length.
			keyText = Integer.toString(phoenixTypeId) + '/' + Integer.toString(type.getSqlType()) + ':' + Long.toString(maxDigits);
		}

		TypeKey(int phoenixTypeId, DataType type, int precision)
		{
			// Form id/code.n, picked for an int argument, which is how getOrCreateDateTimeType
			// passes its scale; the dot keeps it apart from the colon form.
			keyText = Integer.toString(phoenixTypeId) + '/' + Integer.toString(type.getSqlType()) + '.' + Integer.toString(precision);
		}
		
		TypeKey(int phoenixTypeId, DataType type, long maxDigits, int precision)
		{
			// Form id/code:digits.scale for number and interval types. Example: ID 7, code 3, 10
			// digits and scale 2 give 7/3:10.2.
			keyText = Integer.toString(phoenixTypeId) + '/' + Integer.toString(type.getSqlType()) + ':' + Long.toString(maxDigits) + '.' + Integer.toString(precision);
		}

		TypeKey(int phoenixTypeId, DataType type, long length, TextTraits collation)
		{
			String sCollation;
			// Collations are compared by identity against the registry ones. Any other collation
			// is labelled by its toString, so two distinct collations with equal text share a key.
			// Example: null traits, ID 5, code 12 and length 255 give 5/12:255$NL.
			if (collation == null)
				sCollation = "NL"; // null (no collation)
			else if (collation == CollationRegistry.getUnicodeCollation())
				sCollation = "IC"; // IgnoreCase
			else if (collation == CollationRegistry.getDefaultCollation())
				sCollation = "UN"; // Unicode
			else if (collation == CollationRegistry.getBinaryCollation())
				sCollation = "DF"; // Default collation
			else
				sCollation = collation.toString(); // Whatever it is				
			keyText = Integer.toString(phoenixTypeId) + '/' + Integer.toString(type.getSqlType()) + ':' + Long.toString(length) + '$' + sCollation;
		}
		
		@Override
		public String toString()
		{
			return keyText;
		}
	}

	/**
	 * Holds every type ever created, keyed by TypeKey text. This includes variants whose ID was
	 * already taken, which the ID and name maps therefore don't hold. It is read and written only
	 * inside the synchronized getOrCreate methods and the put they call.
	 */
	private HashMap<String, T> typeCache = new HashMap<>();

	private synchronized T getOrCreateBinaryType(int phoenixTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, DataType type, long length, String emptyArgs)
	{
		// Check-then-create runs under the instance lock, so two threads asking for the same key
		// get one shared instance.
		TypeKey key = new TypeKey(phoenixTypeId, type, length);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		// not found: create new
		BinaryType jdbcTypeInfo;
		switch (type.getSqlType())
		{
			// Code 14 gets FixedBinaryType; every other code gets BinaryType.
			case 14:
				jdbcTypeInfo = new FixedBinaryType(type.getSqlType(), length, phoenixTypeId);
				break;
			default:
				jdbcTypeInfo = new BinaryType(type.getSqlType(), length, phoenixTypeId);
				break;
		}
		// A null external name falls back to the internal name, which put then upper-cases for the
		// external-name map.
		String actualExternalName = (externalName == null) ? internalName : externalName;
		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, type, jdbcTypeInfo, emptyArgs));

		put(key, (T) result);
		return (T) result;
	}

	private synchronized T getOrCreateBooleanType(int phoenixTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		TypeKey key = new TypeKey(phoenixTypeId, DataType.Boolean);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		// not found: create new
		BooleanType jdbcTypeInfo = new BooleanType(phoenixTypeId);
		String actualExternalName = (externalName == null) ? internalName : externalName;
		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, DataType.Boolean, jdbcTypeInfo, emptyArgs));

		put(key, (T) result);
		return (T) result;
	}


	private synchronized T getOrCreateIntervalType(int phoenixTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, DataType type, long length, int scale, String emptyArgs)
	{
		TypeKey key = new TypeKey(phoenixTypeId, type, length, scale);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		// not found: create new
		IntervalType jdbcTypeInfo = IntervalType.create(type.getSqlType(), length, scale, phoenixTypeId);
		String actualExternalName = (externalName == null) ? internalName : externalName;
		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, type, jdbcTypeInfo, emptyArgs));

		put(key, (T) result);
		return (T) result;
	}

	private synchronized T getOrCreateNumberType(int phoenixTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, DataType type, long maxDigits, int precision, String prefix)
	{
		TypeKey key = new TypeKey(phoenixTypeId, type, maxDigits, precision);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		// not found: create new
		IntegerType jdbcTypeInfo = new IntegerType(type.getSqlType(), maxDigits, precision, phoenixTypeId);
		String actualExternalName = (externalName == null) ? internalName : externalName;
		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, type, jdbcTypeInfo, prefix));

		put(key, (T) result);
		return (T) result;
	}

	private synchronized T getOrCreateCharacterType(int phoenixTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, DataType type, TextTraits traits, long length, String prefix)
	{
		TypeKey key = new TypeKey(phoenixTypeId, type, length, traits);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		// not found: create new
		CaseSensitiveType jdbcTypeInfo = new CaseSensitiveType((CollationType) traits, type.getSqlType(), length, phoenixTypeId);
		String actualExternalName = (externalName == null) ? internalName : externalName;
		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, type, jdbcTypeInfo, prefix));

		put(key, (T) result);
		return (T) result;
	}

	private synchronized T getOrCreateDateTimeType(int phoenixTypeId, String internalName, String externalName, TypeAccessor<?,?,?> theAccessor, DataType type, int scale, String prefix)
	{
		// special case: don't need scale to distinguish DATE instances
		if (type.getSqlType() == 91)
		{
			// The parameter is reassigned before the key is built, so every DATE request for one
			// ID hits a single cached entry whatever scale was asked for. Example: scales 3 and 6
			// both yield key id/91.0.
			scale = 0;
		}

		TypeKey key = new TypeKey(phoenixTypeId, type, scale);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		// not found: create new
		// get correct Java JDBC category for this type
		int category;
		// Codes 93, 95 and 91 map to category 93, and codes 92 and 94 map to 92. Any other code
		// throws, and since this runs after the cache miss, nothing is cached for it.
		switch (type.getSqlType())
		{
			case 93:
			case 95:
				category = 93;
				break;
			case 92:
			case 94:
				category = 92;
				break;
			case 91:
				category = 93;
				break;
			default:
				throw new IllegalArgumentException("Unknown DateTimeType with SQL Type = " + type.getSqlType());
		}

		TypeRegistry jdbcTypeInfo = new TypeRegistry(category, type.getSqlType(), scale, phoenixTypeId);
		String actualExternalName = (externalName == null) ? internalName : externalName;

		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, type, jdbcTypeInfo, prefix));
		put(key, (T) result);
		return (T) result;
	}


	private synchronized T getNullType(int phoenixTypeId, String internalName,  String externalName, TypeAccessor<?,?,?> theAccessor, String emptyArgs)
	{
		TypeKey key = new TypeKey(phoenixTypeId, DataType.Null);

		// check cache
		BaseColumnType result = typeCache.get(key.toString());
		if (result != null)
		{
			return (T) result;
		}

		String actualExternalName = (externalName == null) ? internalName : externalName;
		result = createType(new ColumnDefinition(phoenixTypeId, internalName, actualExternalName, theAccessor, DataType.Null, NullType.instance(), emptyArgs));

		put(key, (T) result);
		return (T) result;
	}

	private void put(TypeKey key, T newType)
	{
		// put into cache
		typeCache.put(key.toString(), newType);
		// register under ID and names, unless the ID is negative or already taken
		if (newType.getNativeTypeId() >= 0 && !typesById.containsKey(newType.getNativeTypeId()))
		{
			// Registration needs a non-negative ID not yet present, so the first type created for
			// an ID stays its registered type. Later variants with that ID live only in typeCache.
			// The name maps are written together with the ID map, so a name already used under
			// another ID is overwritten.
			typesById.put(newType.getNativeTypeId(), newType);
			typesByInternalName.put(newType.getInternalNativeName().toLowerCase(), newType);
			typesByExternalName.put(newType.getExternalNativeName().toUpperCase(), newType);
		}
	}
	
}
