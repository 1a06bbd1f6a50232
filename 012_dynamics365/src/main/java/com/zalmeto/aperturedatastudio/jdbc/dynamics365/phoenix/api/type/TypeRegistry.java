/*
 * Keeps a registry of column types: factory methods build a storage descriptor for each kind
 * (number, character, date/time, binary, boolean, interval, null), create the type through
 * createType, and cache it under a text key built from native id, SQL type and size or collation,
 * so equal requests return the same object. The first type stored for each non-negative native id
 * is also indexed by id and by case-folded internal and external name, which the lookups,
 * getBySqlType and the default-type methods read. copyType and copyStringType derive new types
 * from a registered one through the same cache. The default string, integer, JSON and raw types
 * are picked by scanning the id index on first request and then cached.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ComplexType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.BinaryDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.BitDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.BooleanDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.CharacterDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.DateTimeDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.IntervalDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.NullDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.NumberDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.SqlCollation;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every stored value comes from createType, which casts a BaseType to T, so a narrower T needs a
 * createType that returns instances of it.
 */
public class TypeRegistry<T extends BaseType> {
   /**
    * Holds only the first type registered for each non-negative native id (see put); size or
    * collation variants under the same id live only in typesByKey.
    */
   private final HashMap<Integer, T> typesById = new HashMap();
   /**
    * Keys are lower-cased internal names, matching the folding done in
    * getTypeByInternalNativeName.
    */
   private final HashMap<String, T> typesByInternalName = new HashMap();
   /**
    * Keys are upper-cased external names, matching the folding done in
    * getTypeByExternalNativeName.
    */
   private final HashMap<String, T> typesByExternalName = new HashMap();
   /**
    * Handed out live through ranks(); this class never adds entries itself.
    */
   private final HashMap<Integer, Integer> ranksById = new HashMap();
   /**
    * Same value as the 53 passed as precision by newDouble; FLOAT_PRECISION matches the 24 used by
    * newFloat and newReal.
    */
   public static final int DOUBLE_PRECISION = 53;
   public static final int FLOAT_PRECISION = 24;
   public static final int ORDER_0 = 0;
   public static final int ORDER_1 = 1;
   public static final int ORDER_2 = 2;
   public static final int ORDER_3 = 3;
   public static final int ORDER_4 = 4;
   public static final int ORDER_5 = 5;
   public static final int ORDER_6 = 6;
   public static final int ORDER_7 = 7;
   public static final int ORDER_8 = 8;
   public static final int ORDER_9 = 9;
   public static final int ORDER_10 = 10;
   public static final int ORDER_11 = 11;

   /**
    * Returns the map itself, so entries added by callers in the package are visible here.
    */
   Map<Integer, Integer> ranks() {
      return this.ranksById;
   }

   /**
    * Every getOrCreate method builds its type through this method, so overriding it changes the
    * class of every cached type; the registry passes itself to the new type.
    */
   public T createType(TypeOptions options) {
      return (T) (new BaseType(this, options));
   }

   /**
    * The name must be non-null; it is lower-cased because put stores lower-cased keys, so
    * "NVarChar" and "nvarchar" find the same type, and an unknown name yields null.
    */
   public T getTypeByInternalNativeName(String name) {
      return this.typesByInternalName.get(name.toLowerCase());
   }

   /**
    * Upper-cases the name to match the keys written by put; an unknown name yields null.
    */
   public T getTypeByExternalNativeName(String name) {
      return this.typesByExternalName.get(name.toUpperCase());
   }

   /**
    * Negative native ids are never indexed, so they and unregistered ids return null.
    */
   public T getType(int typeId) {
      return this.typesById.get(typeId);
   }

   /**
    * Counts distinct indexed native ids, not cached variants: two character types of lengths 50
    * and 100 under one id count once.
    */
   public int getCount() {
      return this.typesById.size();
   }

   /**
    * Scans only the id index, so size variants stored under an already-used id are not returned;
    * the list is new on each call, empty when nothing matches, and its order follows HashMap
    * iteration.
    */
   public List<T> getBySqlType(int sqlType) {
      List<T> types = new LinkedList();
      Iterator it = this.typesById.values().iterator();

      while(it.hasNext()) {
         T t = (T) (it.next());
         if (t.getSqlType() == sqlType) {
            types.add(t);
         }
      }

      return types;
   }

   /**
    * Passing a null collation makes a character copy keep the source type's collation.
    */
   public T copyType(int oldNativeType, int newNativeType, Long newLength, Integer newScale, String newRemarks) {
      return this.copyType(oldNativeType, newNativeType, newLength, newScale, newRemarks, (SqlCollation) (null));
   }

   /**
    * The copy keeps the source's names, module and kind and goes through the cache, so an
    * identical request returns the same object; if newNativeType is fresh and non-negative, put
    * also re-points the name indexes to the copy, because it reuses the source's names.
    */
   public T copyType(int oldNativeType, int newNativeType, Long newLength, Integer newScale, String newRemarks, SqlCollation charset) {
      // oldNativeType must already be indexed by id; the descriptor reads below assume a non-null
      // result.
      T baseType = this.typesById.get(oldNativeType);
      // A null length or scale means keep the source descriptor's value, so copyType(4, 40, null,
      // 2, r) keeps the old length and only sets scale 2.
      Long length = newLength == null ? ((BaseType)baseType).descriptor.length : newLength;
      Integer scale = newScale == null ? ((BaseType)baseType).descriptor.scale : newScale;
      if (((BaseType)baseType).descriptor.isNumber()) {
         return this.getOrCreateNumberType(newNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), ((BaseType)baseType).kind, length, scale, newRemarks);
      } else if (((BaseType)baseType).descriptor.isCharacter()) {
         // Only a null charset falls back to the source collation; an explicit one replaces it.
         if (charset == null) {
            charset = ((BaseType)baseType).descriptor.getCollation();
         }

         return this.getOrCreateCharacterType(newNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), ((BaseType)baseType).kind, charset, length, newRemarks);
      } else if (((BaseType)baseType).descriptor.isDateTime()) {
         // Date/time types take the scale as their precision; the length is not used.
         return this.getOrCreateDateTimeType(newNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), ((BaseType)baseType).kind, scale, newRemarks);
      } else if (((BaseType)baseType).descriptor.isBoolean()) {
         // Boolean types carry no size, so length and scale are not used.
         return this.getOrCreateBooleanType(newNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), newRemarks);
      } else if (((BaseType)baseType).descriptor.isBinary()) {
         return this.getOrCreateBinaryType(newNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), ((BaseType)baseType).kind, length, newRemarks);
      } else if (((BaseType)baseType).descriptor.isInterval()) {
         // The length becomes the day precision and the scale the seconds precision of the
         // interval key and descriptor.
         return this.getOrCreateIntervalType(newNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), ((BaseType)baseType).kind,length, scale, newRemarks);
      } else {
         // A descriptor matching none of the checks above ends here with error code 201.
         throw SqlErrors.newError(201, "TypeInfo.copyType no base type " + oldNativeType);
      }
   }

   /**
    * Keeps oldNativeType as the id, so put finds the id taken and the result is reachable only
    * through the cache, not by id or name; the old kind is reused with a character descriptor
    * whatever the source category, remarks are null, and a null charset yields the "NL" key
    * suffix.
    */
   public T copyStringType(int oldNativeType, Long newLength, SqlCollation charset) {
      T baseType = this.typesById.get(oldNativeType);
      Long length = newLength == null ? ((BaseType)baseType).descriptor.length : newLength;
      return this.getOrCreateCharacterType(oldNativeType, ((BaseType)baseType).getInternalName(), ((BaseType)baseType).getExternalName(), ((BaseType)baseType).getModule(), ((BaseType)baseType).kind, charset, length, (String)null);
   }

   /**
    * Each default is filled on first request and never reset, so types registered later do not
    * change an already chosen default.
    */
   protected T defaultStringType = null;
   protected T defaultIntegerType = null;
   protected T defaultJsonType = null;
   protected T defaultRawType = null;
   /**
    * Kept apart from defaultRawType because null is a valid raw result; the flag stops the scan
    * from rerunning when nothing was found.
    */
   protected boolean defaultRawResolved = false;

   // Prefers the widest variable-length character type, then the widest fixed-length one.
   public T getDefaultString(BaseSession s) {
      if (this.defaultStringType == null) {
         T varcharType = null;
         T charType = null;
         Iterator it = this.typesById.values().iterator();

         while(it.hasNext()) {
            T t = (T) (it.next());
            switch (t.getSqlType()) {
               case -9:
               case 12:
                  if (varcharType == null || t.getPrecision() > varcharType.getPrecision()) {
                     varcharType = t;
                  }
                  break;
               case -8:
               case 1:
                  if (charType == null || t.getPrecision() > charType.getPrecision()) {
                     charType = t;
                  }
            }
         }

         if (varcharType != null) {
            this.defaultStringType = varcharType;
         } else if (charType != null) {
            this.defaultStringType = charType;
         }
      }

      // The check only runs with assertions enabled; otherwise null is returned when no candidate
      // exists, and the field stays null so the next call scans again.
      assert this.defaultStringType != null : "PxTypeFactory: No default STRING type is available";

      return this.defaultStringType;
   }

   // An INTEGER type wins outright; otherwise the first type with SQL type 25 is used.
   public T getDefaultInteger(BaseSession s) {
      if (this.defaultIntegerType == null) {
         Iterator it = this.typesById.values().iterator();

         while(true) {
            while(it.hasNext()) {
               T t = (T) (it.next());
               if (t.getSqlType() == 4) {
                  this.defaultIntegerType = t;
                  break;
               }

               // The null check keeps the first code-25 type in iteration order; a code-4 type met
               // later still replaces it and ends the scan.
               if (t.getSqlType() == 25 && this.defaultIntegerType == null) {
                  this.defaultIntegerType = t;
               }
            }

            assert this.defaultIntegerType != null : "PxTypeFactory: No default INT64/INT32 type is available";

            return this.defaultIntegerType;
         }
      } else {
         return this.defaultIntegerType;
      }
   }

   // A native JSON type wins outright; otherwise falls back to long, variable and fixed character types.
   public T getDefaultJSON(BaseSession s) {
      if (this.defaultJsonType == null) {
         T otherType = null;
         T varcharType = null;
         T charType = null;
         Iterator it = this.typesById.values().iterator();

         while(true) {
            while(it.hasNext()) {
               T t = (T) (it.next());
               if (t.isJson()) {
                  this.defaultJsonType = t;
                  return t;
               }

               switch (t.getSqlType()) {
                  // Codes -10 and -1 keep the first seen rather than the widest, unlike the two
                  // character buckets below.
                  case -10:
                  case -1:
                     if (otherType == null) {
                        otherType = t;
                     }
                     break;
                  case -9:
                  case 12:
                     if (varcharType == null || t.getPrecision() > varcharType.getPrecision()) {
                        varcharType = t;
                     }
                     break;
                  case -8:
                  case 1:
                     if (charType == null || t.getPrecision() > charType.getPrecision()) {
                        charType = t;
                     }
               }
            }

            // Fallback order is the -10/-1 type, then the widest -9/12 type, then the widest -8/1
            // type.
            if (otherType != null) {
               this.defaultJsonType = otherType;
            } else if (varcharType != null) {
               this.defaultJsonType = varcharType;
            } else if (charType != null) {
               this.defaultJsonType = charType;
            }
            break;
         }
      }

      assert this.defaultJsonType != null : "PxTypeFactory: No default JSON type is available";

      return this.defaultJsonType;
   }

   // Resolved once; the result may be null when no binary type is registered.
   public T getDefaultRaw(BaseSession s) {
      if (!this.defaultRawResolved) {
         T binaryType = null;
         T varbinaryType = null;
         T longVarbinaryType = null;
         Iterator it = this.typesById.values().iterator();

         while(it.hasNext()) {
            T t = (T) (it.next());
            switch (t.getSqlType()) {
               case -4:
                  if (binaryType == null) {
                     binaryType = t;
                  }
                  break;
               case 60:
                  if (longVarbinaryType == null || t.getPrecision() > longVarbinaryType.getPrecision()) {
                     longVarbinaryType = t;
                  }
                  break;
               case 61:
                  if (varbinaryType == null || t.getPrecision() > varbinaryType.getPrecision()) {
                     varbinaryType = t;
                  }
            }
         }

         if (binaryType != null) {
            this.defaultRawType = binaryType;
         } else if (varbinaryType != null) {
            this.defaultRawType = varbinaryType;
         } else if (longVarbinaryType != null) {
            this.defaultRawType = longVarbinaryType;
         }

         // Set even when nothing matched, so later calls return null without scanning again.
         this.defaultRawResolved = true;
      }

      return this.defaultRawType;
   }

   /**
    * The name comes straight from ComplexType.toString().
    */
   public String getComplexTypeName(ComplexType complexType) {
      return complexType.toString();
   }

   /**
    * Integer factories use fixed precisions with scale 0: 3 for tinyint, 5 for smallint, 10 for
    * integer and 19 for bigint.
    */
   public T newBigInt(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.BigInt, 19L, 0, remarks);
   }

   public T newBinary(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long octetLength, String remarks) {
      return this.getOrCreateBinaryType(nativeType, internal, external, module, TypeKind.Binary, octetLength, remarks);
   }

   /**
    * Uses the binary path with length 1; a BitDescriptor is built only when the kind's SQL type is
    * 14.
    */
   public T newBit(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateBinaryType(nativeType, internal, external, module, TypeKind.Bit, 1L, remarks);
   }

   public T newBit(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long octetLength, String remarks) {
      return this.getOrCreateBinaryType(nativeType, internal, external, module, TypeKind.Bit, octetLength, remarks);
   }

   public T newBoolean(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateBooleanType(nativeType, internal, external, module, remarks);
   }

   /**
    * The collation is cast to SqlCollation when the descriptor is built, so it must be an
    * SqlCollation or null.
    */
   public T newChar(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, Collation collation, long length, String remarks) {
      return this.getOrCreateCharacterType(nativeType, internal, external, module, TypeKind.Char, collation, length, remarks);
   }

   /**
    * Passes precision 0; the date/time builder also forces 0 for SQL type 91.
    */
   public T newDate(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateDateTimeType(nativeType, internal, external, module, TypeKind.Date, 0, remarks);
   }

   public T newDecimal(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long precision, int scale, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Decimal, precision, scale, remarks);
   }

   public T newDouble(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Double, 53L, 0, remarks);
   }

   public T newFloat(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Float, 24L , 0, remarks);
   }

   /**
    * Always length 36 with GUID_COLLATION, so every GUID request for one native id shares a single
    * cached type.
    */
   public T newGUID(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateCharacterType(nativeType, internal, external, module, TypeKind.GUID, SqlCollation.GUID_COLLATION, 36L, remarks);
   }

   public T newInteger(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Integer, 10L, 0, remarks);
   }

   /**
    * Lets the caller set integer precision; scale stays 0.
    */
   public T newInteger(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long precision, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Integer, precision, 0, remarks);
   }

   public T newLongVarBinary(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long octetLength, String remarks) {
      return this.getOrCreateBinaryType(nativeType, internal, external, module, TypeKind.LongVarBinary, octetLength, remarks);
   }

   public T newLongVarChar(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, Collation collation, long length, String remarks) {
      return this.getOrCreateCharacterType(nativeType, internal, external, module, TypeKind.LongVarChar, collation, length, remarks);
   }

   public T newNVarChar(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, Collation collation, long length, String remarks) {
      return this.getOrCreateCharacterType(nativeType, internal, external, module, TypeKind.NVarChar, collation, length, remarks);
   }

   public T newNumeric(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long precision, int scale, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Numeric, precision, scale, remarks);
   }

   public T newReal(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.Real, 24L, 0, remarks);
   }

   public T newSmallInt(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.SmallInt, 5L, 0, remarks);
   }

   public T newTime(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, int scale, String remarks) {
      return this.getOrCreateDateTimeType(nativeType, internal, external, module, TypeKind.Time, scale, remarks);
   }

   public T newTimeWithTimeZone(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, int scale, String remarks) {
      return this.getOrCreateDateTimeType(nativeType, internal, external, module, TypeKind.TimeWithTimeZone, scale, remarks);
   }

   public T newTimestamp(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, int scale, String remarks) {
      return this.getOrCreateDateTimeType(nativeType, internal, external, module, TypeKind.Timestamp, scale, remarks);
   }

   public T newTimestampWithTimeZone(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, int scale, String remarks) {
      return this.getOrCreateDateTimeType(nativeType, internal, external, module, TypeKind.TimestampWithTimeZone, scale, remarks);
   }

   public T newTinyInt(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      return this.getOrCreateNumberType(nativeType, internal, external, module, TypeKind.TinyInt, 3L, 0, remarks);
   }

   public T newVarBinary(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long octetLength, String remarks) {
      return this.getOrCreateBinaryType(nativeType, internal, external, module, TypeKind.VarBinary, octetLength, remarks);
   }

   public T newVarChar(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, Collation collation, long length, String remarks) {
      return this.getOrCreateCharacterType(nativeType, internal, external, module, TypeKind.VarChar, collation, length, remarks);
   }

   public T newVarCharIgnoreCase(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, long octetLength, String remarks) {
      // Collations.ignoreCase() is matched by identity in TypeKey and gives the "IC" key suffix.
      return this.getOrCreateCharacterType(nativeType, internal, external, module, TypeKind.VarCharIgnoreCase, Collations.ignoreCase(), octetLength, remarks);
   }

   public T newNull(int nativeType, String internal, String external, final TypeModule<?, ?, ?> module, String remarks) {
      // The null type's key has no size part, so there is one per native id.
      return this.getNullType(nativeType, internal, external, module, remarks);
   }

   // Cache key built from the native type, the SQL type and the size or collation attributes.
   private static class TypeKey {
      final String text;

      TypeKey(int typeNumber, TypeKind aType) {
         // Used for boolean and null types, e.g. native id 7 with SQL type 16 gives "7/16".
         this.text = Integer.toString(typeNumber) + '/' + Integer.toString(aType.getSqlType());
      }

      TypeKey(int typeNumber, TypeKind aType, long precision) {
         // Used for binary types: native id 7, SQL type -4, length 16 gives "7/-4:16".
         this.text = Integer.toString(typeNumber) + '/' + Integer.toString(aType.getSqlType()) + ':' + Long.toString(precision);
      }

      TypeKey(int typeNumber, TypeKind aType, int dayPrecision) {
         // Date/time builders pass an int precision, so overload resolution picks this form:
         // native id 7, SQL type 93, precision 3 gives "7/93.3".
         this.text = Integer.toString(typeNumber) + '/' + Integer.toString(aType.getSqlType()) + '.' + Integer.toString(dayPrecision);
      }

      TypeKey(int typeNumber, TypeKind aType, long precision, int scale) {
         // Used for number and interval types: native id 7, SQL type 3, precision 10, scale 2
         // gives "7/3:10.2".
         this.text = Integer.toString(typeNumber) + '/' + Integer.toString(aType.getSqlType()) + ':' + Long.toString(precision) + '.' + Integer.toString(scale);
      }

      TypeKey(int typeNumber, TypeKind aType, long length, Collation collation) {
         String strColl;
         // Known collations are compared by identity, not equals; native id 7, SQL type 12, length
         // 255, null collation gives "7/12:255$NL".
         if (collation == null) {
            strColl = "NL";
         } else if (collation == Collations.ignoreCase()) {
            strColl = "IC";
         } else if (collation == Collations.unicode()) {
            strColl = "UN";
         } else if (collation == Collations.defaultCollation()) {
            strColl = "DF";
         } else {
            // Other collations are keyed by toString, so distinct collations with equal text share
            // one cached type.
            strColl = collation.toString();
         }

         this.text = Integer.toString(typeNumber) + '/' + Integer.toString(aType.getSqlType()) + ':' + Long.toString(length) + '$' + strColl;
      }

      @Override
      public String toString() {
         return this.text;
      }
   }

   /**
    * Holds every created variant, including repeat and negative ids; it is read and written only
    * inside the synchronized builders, while the id and name indexes are read by unsynchronized
    * getters.
    */
   private HashMap<String, T> typesByKey = new HashMap();
   private synchronized T getOrCreateBinaryType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, TypeKind aType, long octetLength, String remarks) {
      TypeKey key = new TypeKey(nativeTypeID, aType, octetLength);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
         BinaryDescriptor storage = null;
         switch (aType.getSqlType()) {
             // SQL type 14 gets a BitDescriptor; every other binary kind gets a plain
             // BinaryDescriptor.
             case 14:
                 storage = new BitDescriptor(aType.getSqlType(), octetLength, nativeTypeID);
                 break;
            default:
               storage = new BinaryDescriptor(aType.getSqlType(), octetLength, nativeTypeID);
         }
         // A null external name falls back to the internal one, so put never folds a null external
         // name.
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID, internalName, external, module, aType, storage, remarks));
         this.put(key, (T)dt);
         return (T)dt;
      }
   }

   private synchronized T getOrCreateBooleanType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, String remarks) {
      TypeKey key = new TypeKey(nativeTypeID, TypeKind.Boolean);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
         // The key has no size part, so each native id has one boolean type.
         BooleanDescriptor storage = new BooleanDescriptor(nativeTypeID);
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID, internalName,external, module, TypeKind.Boolean, storage, remarks));
         this.put(key, (T)dt);
         return (T)dt;
      }
   }

   private synchronized T getOrCreateIntervalType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, TypeKind aType, long daysPrecision, int secondsPrecision, String remarks) {
      // Day precision is long and seconds precision int, so the four-argument key
      // "id/sql:days.seconds" is built.
      TypeKey key = new TypeKey(nativeTypeID, aType, daysPrecision, secondsPrecision);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
         IntervalDescriptor storage = IntervalDescriptor.create(aType.getSqlType(), daysPrecision, secondsPrecision, nativeTypeID);
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID, internalName, external, module, aType, storage, remarks));
         this.put(key, (T)dt);
         return (T)dt;
      }
   }

   private synchronized T getOrCreateNumberType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, TypeKind aType, long precision, int scale, String remarks) {
      // Precision and scale are both in the key, so DECIMAL(10,2) and DECIMAL(10,3) under one id
      // are cached separately.
      TypeKey key = new TypeKey(nativeTypeID, aType, precision, scale);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
         NumberDescriptor storage = new NumberDescriptor(aType.getSqlType(), precision, scale, nativeTypeID);
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID, internalName,  external, module, aType, storage, remarks));
         this.put(key, (T)dt);
         return (T)dt;
      }
   }

   private synchronized T getOrCreateCharacterType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, TypeKind aType, Collation collation, long length, String remarks) {
      // Length and collation are both in the key, so the same id with two lengths or collations
      // yields two types.
      TypeKey key = new TypeKey(nativeTypeID, aType, length, collation);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
         // The cast requires an SqlCollation or null; any other Collation throws
         // ClassCastException.
         CharacterDescriptor storage = new CharacterDescriptor((SqlCollation)collation, aType.getSqlType(), length, nativeTypeID);
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID,internalName, external, module, aType, storage, remarks));
         this.put(key, (T)dt);
         return (T)dt;
      }
   }

   private synchronized T getOrCreateDateTimeType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, TypeKind aType, int precision, String remarks) {
      // DATE carries no fractional precision
      if (aType.getSqlType() == 91) {
         precision = 0;
      }

      // Precision is an int here, so the '.' key form is used.
      TypeKey key = new TypeKey(nativeTypeID, aType, precision);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
          int sqlType;
            // Codes 91 and 95 become descriptor type 93, 94 and 92 become 92, and 93 stays 93; the
            // descriptor keeps both the mapped and the original SQL type.
            switch (aType.getSqlType()) {
                case 91:
                case 95:
                    sqlType = 93;
                    break;
                case 94:
                case 92:
                    sqlType = 92;
                    break;
                case 93:
                    sqlType = 93;
                    break;
                default:
                    // Thrown after the cache miss and before put, so an unknown kind leaves
                    // nothing cached.
                    throw new IllegalArgumentException("Unknown DateTimeType with SQL Type = " + aType.getSqlType());
            }

         DateTimeDescriptor storage = new DateTimeDescriptor(sqlType, aType.getSqlType(), precision, nativeTypeID);
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID, internalName, external, module, aType, storage, remarks));
         this.put(key, (T)dt);
         return (T)dt;
      }
   }

   private synchronized T getNullType(int nativeTypeID, String internalName, String externalName, final TypeModule<?, ?, ?> module, String remarks) {
      TypeKey key = new TypeKey(nativeTypeID, TypeKind.Null);
      BaseType dt = this.typesByKey.get(key.toString());
      if (dt != null) {
         return (T)dt;
      } else {
         // Every null type shares the single NullDescriptor instance.
         NullDescriptor storage = NullDescriptor.getInstance();
         String external = externalName == null ? internalName : externalName;
         dt = this.createType(new TypeOptions(nativeTypeID,internalName,external, module, TypeKind.Null, storage, remarks));
         this.put(key, (T) dt);
         return (T) dt;
      }
   }

   // Only the first type registered for a non-negative native type id is indexed by id and name.
   private void put(TypeKey key, T dt) {
      // The cache is always updated; the name maps are overwritten, so ids 5 named "Text" and 9
      // named "TEXT" make an internal lookup of "text" return id 9's type.
      this.typesByKey.put(key.toString(), dt);
      if (dt.getNativeType() >= 0 && !this.typesById.containsKey(dt.getNativeType())) {
         this.typesById.put(dt.getNativeType(), dt);
         this.typesByInternalName.put(dt.getInternalName().toLowerCase(), dt);
         this.typesByExternalName.put(dt.getExternalName().toUpperCase(), dt);
      }

   }

}
