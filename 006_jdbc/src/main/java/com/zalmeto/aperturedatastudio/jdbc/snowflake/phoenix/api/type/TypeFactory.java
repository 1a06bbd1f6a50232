/*
 * Builds, caches and indexes column types for one registry. Each private create method first looks
 * up a string key made from the id, the column type and the length, scale or collation. Only when
 * that key is not cached does it build the matching limits object, wrap everything in a
 * TypeDescriptor, pass it to createType and register the result. The public createX helpers fix
 * the column type and any set precision, then delegate. copyType and copyTypeWithSize rebuild a
 * registered type with new sizes. The getDefault*Type methods scan the registered types once and
 * keep their choice in a field for later calls.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataElement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.AbstractStringComparator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.BooleanLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.NullLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.NumericLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ScaledLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SizedLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SpecialSizedLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.StringLimits;

public class TypeFactory<T extends AbstractColumnType> {
	/**
	 * Filled only by register, and only with the first type seen for each non-negative id, so
	 * later types with the same id stay reachable only through the cache.
	 */
	private final HashMap<Integer, T> typesById = new HashMap<Integer, T>();
	/**
	 * Keyed by the registry name in lower case; a later type with the same name but a different id
	 * replaces the earlier entry.
	 */
	private final HashMap<String, T> typesByLowerName = new HashMap<String, T>();
	/**
	 * Keyed by the display name, not the registry name, in upper case.
	 */
	private final HashMap<String, T> typesByUpperName = new HashMap<String, T>();
	/**
	 * Nothing in this class writes to this map, so any entries come from callers that hold the
	 * reference returned by getSizeMap.
	 */
	private final HashMap<Integer, Integer> sizesById = new HashMap<Integer, Integer>();
	/**
	 * Returns the map itself, not a copy.
	 */
	Map<Integer, Integer> getSizeMap() {
		return sizesById;
	}
	/**
	 * Every create method calls this once per cache miss, so a subclass that overrides it changes
	 * the kind of object all the factory methods return.
	 */
	public T createType(TypeDescriptor td) {
		return (T) new BaseTimeType(this, td);
	}

	public T findByName(String name) {
		// The lookup ignores case because the stored key is also lower-cased; a null name throws
		// NullPointerException from toLowerCase.
		return typesByLowerName.get(name.toLowerCase());
	}

	public T findByNameUpper(String name) {
		// This matches display names, so a type whose display name differs from its registry name
		// is found here only by the display name.
		return typesByUpperName.get(name.toUpperCase());
	}

	public T findById(int idx) {
		return typesById.get(idx);
	}

	/** Types are registered with ids 0..getCount()-1, so the type at a position is the one of that id. */
	public T getTypeAt(int position) {
		return typesById.get(position);
	}

	public T getType(int id) {
		return typesById.get(id);
	}

	/** By the service's type name (upper-cased), else by registry name. */
	public T findType(String name) {
		// Display names are tried first, so if one type's display name matches another type's
		// registry name, ignoring case, the display-name match wins.
		T type = findByNameUpper(name);
		return type != null ? type : findByName(name);
	}

	public int getCount() {
		// Counts distinct registered ids, not cache entries, so copies built under an id that is
		// already taken do not raise it.
		return typesById.size();
	}

	/**
	 * Scans every registered type, so the cost is linear in getCount(). Order follows HashMap
	 * iteration, not id order, and the list is empty when no type has that code.
	 */
	public List<T> findAllByCode(int code) {
		List<T> ret = new LinkedList<T>();
		for (T t : typesById.values()) {
			if (t.getSqlType() == code) {
				ret.add(t);
			}
		}
		return ret;
	}

	public T copyType(int utId, int code, Long length, Integer scale, String name) {
		return copyType(utId, code, length, scale, name, null);
	}

	public T copyType(int utId, int code, Long length, Integer scale, String name, AbstractStringComparator comparator) {	
		// utId must be registered; otherwise tp is null and the next line throws
		// NullPointerException.
		T tp = typesById.get(utId);
		// A null length or scale keeps the base type's value, so copyType(5, 40, null, 4, n) on a
		// numeric type 5 of length 10 and scale 2 builds id 40 with length 10 and scale 4.
		length = (length == null) ? tp.limits.length : length;
		scale = (scale == null) ? tp.limits.scale : scale;
		// The limits predicates are checked in this fixed order and the first true one picks the
		// builder. The new type takes code as its id, keeps the base type's names and accessor,
		// and receives the name argument as its profile text.
		if (tp.limits.isNumeric()) {
				return createNumericScaled(code, tp.getName(), tp.getDisplayName(), tp.getAccessor(), tp.columnType, length, scale, name);
		} else if (tp.limits.isCollated()) {
			// A null comparator keeps the base type's comparator, so collation carries over unless
			// it is replaced.
			AbstractStringComparator stringComparator = (comparator == null) ? tp.limits.getComparator() : comparator;
			return createCollated(code, tp.getName(), tp.getDisplayName(), tp.getAccessor(), tp.columnType, stringComparator, length, name);
		} else if (tp.limits.isDateTime()) {
			// Only the scale is passed on for date-time types; the length is dropped, and booleans
			// drop both.
			return createDateTime(code, tp.getName(), tp.getDisplayName(), tp.getAccessor(), tp.columnType, scale, name);
		} else if (tp.limits.isBoolean()) {
			return createBooleanType(code, tp.getName(), tp.getDisplayName(), tp.getAccessor(), name);
		} else if (tp.limits.isSized()) {
			return createTyped(code, tp.getName(), tp.getDisplayName(), tp.getAccessor(), tp.columnType, length, name);
		} else if (tp.limits.isScaled()) {
			return createScaled(code, tp.getName(), tp.getDisplayName(), tp.getAccessor(), tp.columnType, length, scale, name);
		} else {
			// Reached only when the base type's limits match none of the predicates above.
			throw SqlErrors.createException(201, "TypeInfo.copyType no base type " + utId);
		}
	}

	public T copyTypeWithSize(int utId, Long length, AbstractStringComparator comparator) {
		// Unlike copyType, this keeps the base id and always builds a collated type, even for a
		// non-string base. A null comparator is passed through unchanged and gives the collation
		// tag NL in the cache key.
		T tp = typesById.get(utId);
		length = (length == null) ? tp.limits.length : length;	
		// Because utId is already registered, register leaves the id and name maps pointing at the
		// base type; the copy is reachable only through the return value and the cache.
		return createCollated(utId, 
			tp.getName(), tp.getDisplayName(), tp.getAccessor(), tp.columnType,
			comparator, length, null);		
	}

	// Default types, resolved lazily from the registered types.
	protected T defaultStringType = null;
	protected T defaultInt64Type = null;
	protected T defaultJsonType = null;
	protected T defaultBinaryType = null;
	/**
	 * The binary default may legitimately be null, so this flag, not a null check, records that
	 * the scan has run.
	 */
	protected boolean defaultBinaryResolved = false;

	public T getDefaultStringType(AbstractPhoenixSession pxSession) {
		// Once set, the choice is kept even if more types are registered later; if nothing
		// qualifies it stays null and the scan repeats on the next call.
		if (defaultStringType == null) {
			T longestvc = null;
			T longestlvc = null;
			for (T t : typesById.values()) {
				switch(t.getSqlType()) {
				case -9:
				case 12:
					// The strict > keeps the first type met on equal lengths, and which one that
					// is depends on HashMap iteration order.
					if (longestvc == null || t.getMaxLength() > longestvc.getMaxLength()) {
						longestvc = t;
					}
					break;
				case -8:
				case 1:
					if (longestlvc == null || t.getMaxLength() > longestlvc.getMaxLength()) {
						longestlvc = t;
					}
					break;
				}
			}
			// Codes -9 and 12 take priority: with code-12 types of lengths 4000 and 16000 and a
			// code-1 type of 1000000, the 16000 type is chosen.
			if (longestvc != null) {
				defaultStringType = longestvc;
			} else {
				defaultStringType = longestlvc;
			}
		}
		
		// This check runs only when assertions are enabled; otherwise a null result is returned to
		// the caller.
		assert (defaultStringType != null) : "PxTypeFactory: No default STRING type is available";
		return defaultStringType;
	}
	
	
	
	public T getDefaultInt64Type(AbstractPhoenixSession pxSession) {
		if (defaultInt64Type == null) {
			T high = null;
			for (T t : typesById.values()) {
				switch(t.getSqlType()) {
				case 4:
					// The first code-4 type met returns at once, so it wins over any code-25 type
					// regardless of where either sits in the map.
					defaultInt64Type = t;
					return defaultInt64Type;
				case 25:
					// Only the first code-25 type met is kept as the fallback; later ones are
					// ignored.
					if (high == null) {
						high = t;
					}
					break;
				}
			}
			defaultInt64Type = high;
		}
		
		assert (defaultInt64Type != null) : "PxTypeFactory: No default INT64/INT32 type is available";
		return defaultInt64Type;
	}


	public T getDefaultJsonType(AbstractPhoenixSession pxSession) {
		if (defaultJsonType == null) {
			T firstlong = null;
			T longestvc = null;
			T longestlvc = null;
			for (T t : typesById.values()) {
				// A type flagged as JSON ends the scan immediately, even after candidates of other
				// codes have been noted.
				if (t.isJson()) {
					defaultJsonType = t;
					return defaultJsonType;
				}
				switch(t.getSqlType()) {
				case -10:
				case -1:
					if (firstlong == null) {
						firstlong = t;
					}
					break;
				case -9:
				case 12:
					if (longestvc == null || t.getMaxLength() > longestvc.getMaxLength()) {
						longestvc = t;
					}
					break;
				case -8:
				case 1:
					if (longestlvc == null || t.getMaxLength() > longestlvc.getMaxLength()) {
						longestlvc = t;
					}
					break;
				}
			}
			// Fallback order: the first code -10 or -1 type, then the longest code -9 or 12, then
			// the longest code -8 or 1.
			if (firstlong != null) {
				defaultJsonType = firstlong;
			} else if (longestvc != null) {
				defaultJsonType = longestvc;
			} else if (longestlvc != null) {
				defaultJsonType = longestlvc;
			}
		}
		
		assert (defaultJsonType != null) : "PxTypeFactory: No default JSON type is available";
		return defaultJsonType;
	}

	
	public T getDefaultBinaryType(AbstractPhoenixSession pxSession) {
		if (!defaultBinaryResolved) {
			T lastbin = null;
			T lastdb = null;
			T lastb = null;
			for (T t : typesById.values()) {
				switch(t.getSqlType()) {
				case 61:
					if (lastdb == null || t.getMaxLength() > lastdb.getMaxLength()) {
						lastdb = t;
					}
					break;
				case 60:
					if (lastb == null || t.getMaxLength() > lastb.getMaxLength()) {
						lastb = t;
					}
					break;
				case -4:
					if (lastbin == null) {
						lastbin = t;
					}
					break;
				}
			}
			// Priority is the first code -4 type, then the longest code 61, then the longest code
			// 60. If none exists the default stays null and is not searched for again.
			if (lastbin != null) {
				defaultBinaryType = lastbin;
			} else if (lastdb != null) {
				defaultBinaryType = lastdb;
			} else if (lastb != null) {
				defaultBinaryType = lastb;
			}
			defaultBinaryResolved = true;
		}
		return defaultBinaryType;
	}

	/**
	 * createDouble passes 53 as the precision; createFloat and createReal both pass 24.
	 */
	public static final int DOUBLE_PRECISION = 53;
	public static final int REAL_PRECISION = 24;
	
	public static final int TYPE_CODE_0 = 0;
	public static final int TYPE_CODE_1 = 1;
	public static final int TYPE_CODE_2 = 2;
	public static final int TYPE_CODE_3 = 3;
	public static final int TYPE_CODE_4 = 4;
	public static final int TYPE_CODE_5 = 5;
	public static final int TYPE_CODE_6 = 6;
	public static final int TYPE_CODE_7 = 7;
	public static final int TYPE_CODE_8 = 8;
	public static final int TYPE_CODE_9 = 9;
	public static final int TYPE_CODE_10 = 10;
	public static final int TYPE_CODE_11 = 11;
	
	
	public String describe(MetadataElement t) {
		return t.toString();
	}

	/**
	 * These helpers only fix the column type and any set precision and scale, then delegate. Two
	 * calls with the same id and sizes hit the same cache key and return the first instance,
	 * whatever names, accessor or profile the second call passes.
	 */
	public T createBigInt(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.BigInt, 19, 0, profile);
	}

	public T createBinary(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, long l, String profile) {
		return createTyped(utId, sTypeName, displayTypeName, t, ColumnType.Binary, l, profile);
	}

	/**
	 * Without a length argument a bit type gets length 1.
	 */
	public T createBit(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createTyped(utId, sTypeName, displayTypeName, t, ColumnType.Bit, 1, profile);
	}

	public T createBit(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, long l, String profile) {
		return createTyped(utId, sTypeName, displayTypeName, t, ColumnType.Bit, l, profile);
	}

	public T createBoolean(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createBooleanType(utId, sTypeName, displayTypeName, t, profile);
	}

	public T createChar(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, Collation c, long l, String profile) {
		return createCollated(utId, sTypeName, displayTypeName, t, ColumnType.Char, c, l, profile);
	}

	/**
	 * The 0 here is redundant, because createDateTime forces the scale of this column type to 0
	 * anyway.
	 */
	public T createDate(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createDateTime(utId, sTypeName, displayTypeName, t, ColumnType.Date, 0, profile);
	}

	public T createDecimal(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, long l, int m, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Decimal, l, m, profile);
	}

	public T createDouble(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Double, DOUBLE_PRECISION, 0, profile);
	}

	public T createFloat(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Float, REAL_PRECISION, 0, profile);
	}

	public T createGuid(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		// Length 36 and the GUID comparator are set here, whatever the caller wants.
		return createCollated(utId, sTypeName, displayTypeName, t, ColumnType.GUID, AbstractStringComparator.GUID, 36, profile);
	}

	/**
	 * Create an INTEGER nominally 32 bits, which is indicated by a precision of 10 digits.
	 * 32 bits is an Integer in Java
	 */
	public T createInteger(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Integer, 10, 0, profile);
	}

	/**
	 * INTEGER with a defined precision.
	 */
	public T createInteger(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, long l, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Integer, l, 0, profile);
	}

	public T createLongVarBinary(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, long l, String profile) {
		return createTyped(utId, sTypeName, displayTypeName, t, ColumnType.LongVarBinary, l, profile);
	}

	public T createLongVarChar(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, Collation c, long l, String profile) {
		return createCollated(utId, sTypeName, displayTypeName, t, ColumnType.LongVarChar, c, l, profile);
	}

	public T createNVarChar(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, Collation c, long l, String profile) {
		return createCollated(utId, sTypeName, displayTypeName, t, ColumnType.NVarChar, c, l, profile);
	}

	public T createNumeric(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, long l, int m, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Numeric, l, m, profile);
	}

	public T createReal(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.Real, REAL_PRECISION, 0, profile);
	}

	public T createSmallInt(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.SmallInt, 5, 0, profile);
	}

	public T createTime(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, int i, String profile) {
		// The int argument is the fractional scale, which becomes part of the cache key after a
		// '.'.
		return createDateTime(utId, sTypeName, displayTypeName, t, ColumnType.Time, i, profile);
	}

	public T createTimeWithTimeZone(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, int i, String profile) {
		return createDateTime(utId, sTypeName, displayTypeName, t, ColumnType.TimeWithTimeZone, i, profile);
	}

	public T createTimestamp(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, int i, String profile) {
		return createDateTime(utId, sTypeName, displayTypeName, t, ColumnType.Timestamp, i, profile);
	}

	public T createTimestampWithTimeZone(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, int i, String profile) {
		return createDateTime(utId, sTypeName, displayTypeName, t, ColumnType.TimestampWithTimeZone, i, profile);
	}

	public T createTinyInt(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNumericScaled(utId, sTypeName, displayTypeName, t, ColumnType.TinyInt, 3, 0, profile);
	}

	public T createVarBinary(int utId, String sTypeName, String displayTypeName,
			TypeAccessor<?, ?, ?> t, long l, String profile) {
		return createTyped(utId, sTypeName, displayTypeName, t, ColumnType.VarBinary, l, profile);
	}

	public T createVarChar(int utId, String sTypeName, String displayTypeName,
			TypeAccessor<?, ?, ?> t, Collation c, long l, String profile) {
		return createCollated(utId, sTypeName, displayTypeName, t, ColumnType.VarChar, c, l, profile);
	}

	public T createVarCharIgnoreCase(int utId, String sTypeName, String displayTypeName,
			TypeAccessor<?, ?, ?> t, long l, String profile) {
		// Always uses Collations.getCollationOne(), which TypeKey tags as IC.
		return createCollated(utId, sTypeName, displayTypeName, t, ColumnType.VarCharIgnoreCase, Collations.getCollationOne(), l, profile);
	}

	public T createNull(int utId, String sTypeName, String displayTypeName, TypeAccessor<?, ?, ?> t, String profile) {
		return createNullType(utId, sTypeName, displayTypeName, t, profile);
	}

 	/**
 	 * Cache key for the types created by this factory.
 	 * A type is registered under its key when it is created,
 	 * and the key is looked up before a new type is created.
 	 */
	private static class TypeKey {
		final String key;
		TypeKey(int utId, ColumnType type) {
			// The separators differ by shape, ':' before a length, '.' before a scale and '$'
			// before a collation tag, so the same numbers used in different roles give different
			// keys.
			this.key = Integer.toString(utId) + '/' + Integer.toString(type.getTypeCode());
		}		
		TypeKey(int utId, ColumnType type, long length) {
			this.key = (Integer.toString(utId) + '/' + Integer.toString(type.getTypeCode()) + ':' + Long.toString(length));
		}
		TypeKey(int utId, ColumnType type, int scale) {
			this.key = (Integer.toString(utId) + '/' + Integer.toString(type.getTypeCode()) + '.' + Integer.toString(scale));
		}
		TypeKey(int utId, ColumnType type, long length, int scale) {
			this.key = (Integer.toString(utId) + '/' + Integer.toString(type.getTypeCode()) + ':' + Long.toString(length) + '.' + Integer.toString(scale));
		}
		TypeKey(int utId, ColumnType type, long length, Collation collation) {
			String sc;
			// Collations are matched by identity (==), so an equal but separate instance falls
			// through to its toString text.
			if (collation == null) {
				sc = "NL";
			} else if (collation == Collations.getCollationOne()) {
				sc = "IC";
			} else if (collation == Collations.getDefaultCollation()) {
				sc = "UN";
			} else if (collation == Collations.getCollationZero()) {
				sc = "DF";
			} else {
				sc = collation.toString();
			}
			// For example id 7, length 255 and a null collation give "7/", the type code, then
			// ":255$NL".
			this.key = (Integer.toString(utId) + '/' + Integer.toString(type.getTypeCode()) + ':' + Long.toString(length) + '$' + sc);
		}
		public String toString() {
			return this.key;
		}
	}
	/**
	 * Maps key strings to types. In this class it only grows, and it also holds types that
	 * register leaves out of the id and name maps.
	 */
	private HashMap<String, T> cache = new HashMap<String, T>();	
	/**
	 * Synchronized on the factory, like every create method here, so two threads asking for the
	 * same key cannot both build a type.
	 */
	private synchronized T createTyped(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			ColumnType code,
			long l,
			String profile) {
		TypeKey k = new TypeKey(utId, code, l);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		SizedLimits tn;
		switch (code.getTypeCode()) {
		// Only type code 14 gets SpecialSizedLimits; every other code gets plain SizedLimits.
		case 14:
			tn = new SpecialSizedLimits(code.getTypeCode(), l, utId);
			break;
		default:
			tn = new SizedLimits(code.getTypeCode(), l, utId);
			break;
		}
		// A null display name falls back to the registry name, which register then upper-cases for
		// the display-name index.
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, code, tn, profile));
		register(k, tp);
		return tp;
	}
	
	private synchronized T createBooleanType(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			String profile) {
		// Boolean keys carry no size, so each id has at most one boolean type.
		TypeKey k = new TypeKey(utId, ColumnType.Boolean);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		BooleanLimits tn;
		tn = new BooleanLimits(utId);
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, ColumnType.Boolean, tn, profile));
		register(k, tp);
		return tp;
	}

	private synchronized T createScaled(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			ColumnType code,
			long l, int m, String profile) {
		TypeKey k = new TypeKey(utId, code, l, m);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		ScaledLimits tn = ScaledLimits.create(code.getTypeCode(), l, m, utId);
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, code, tn, profile));
		register(k, tp);
		return tp;
	}

	private synchronized T createNumericScaled(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			ColumnType code,
			long l, int m, String profile) {
		// Numeric keys include both length and scale, so DECIMAL(10,2) and DECIMAL(10,4) under one
		// id are separate cached types.
		TypeKey k = new TypeKey(utId, code, l, m);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		NumericLimits tn = new NumericLimits(code.getTypeCode(), l, m, utId);
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, code, tn, profile));
		register(k, tp);
		return tp;
	}

	private synchronized T createCollated(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			ColumnType code,
			Collation c,
			long l,
			String profile) {
		TypeKey k = new TypeKey(utId, code, l, c);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		// The collation must also be an AbstractStringComparator, or this cast throws
		// ClassCastException.
		StringLimits tn = new StringLimits((AbstractStringComparator) c,
				code.getTypeCode(), l, utId);
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, code, tn, profile));
		register(k, tp);
		return tp;
	}

	private synchronized T createDateTime(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			ColumnType code,
			int m,
			String profile) {
		// a DATE never carries a fractional scale
		if (code.getTypeCode() == 91) {
			m = 0;
		}
		// The key is built after the scale is forced, so a date asked for with scale 3 still gets
		// the key made from its id, "/91" and ".0", and hits the same entry as scale 0.
		TypeKey k = new TypeKey(utId, code, m);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		
		int jdbc;
		// Type code 91 maps to 93, codes 92 and 94 to 92, and codes 93 and 95 to 93. Any other
		// code throws before anything is cached.
		switch (code.getTypeCode()) {
		case 91:
			jdbc = 93;
			break;
		case 92:
		case 94:
			jdbc = 92;
			break;
		case 93:
		case 95:
			jdbc = 93;
			break;
		default:
			throw new IllegalArgumentException("Unknown DateTimeType with SQL Type = " + code.getTypeCode());
		}
	
		DateTimeLimits tn = new DateTimeLimits(jdbc, code.getTypeCode(), m, utId);
	
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, code, tn, profile));
		register(k, tp);
		return tp;
	}

	private synchronized T createNullType(int utId,
			String sTypeName,
			String displayTypeName,
			TypeAccessor<?, ?, ?> t,
			String profile) {
		// Keyed only by id, so each id has at most one null type.
		TypeKey k = new TypeKey(utId, ColumnType.Null);
		T tp = cache.get(k.toString());
		if (tp != null) {
			return tp;
		}
		
		String dtn = (displayTypeName == null) ? sTypeName : displayTypeName;
		// Every null type shares the single NullLimits instance.
		tp = createType(new TypeDescriptor(utId, sTypeName, dtn, t, ColumnType.Null, NullLimits.getInstance(), profile));
		register(k, tp);
		return tp;
	}

	// Keep this the last operation in all the create so that it operates correctly
	private void register(TypeKey k, T t) {
		// Every new type goes into the cache. Only a non-negative id not yet in typesById also
		// updates the id and both name maps, and those name entries overwrite any earlier type
		// with the same name.
		cache.put(k.toString(), t);
		if ((t.getId() >= 0) && !typesById.containsKey(t.getId())) {
			typesById.put(t.getId(), t);
			typesByLowerName.put(t.getName().toLowerCase(), t);
			typesByUpperName.put(t.getDisplayName().toUpperCase(), t);
		}
	}

	public static LongSeconds timestampOf(long seconds, int nanos) {
		// A new DateTimeValue is built on each call; nothing is cached or registered.
		return new DateTimeValue(seconds, nanos);
	}
}
