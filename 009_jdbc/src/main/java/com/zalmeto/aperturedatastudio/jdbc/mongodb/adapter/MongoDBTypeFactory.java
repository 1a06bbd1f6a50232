/*
 * Declares the fixed set of native types this adapter exposes to SQL, each with an id, a name, the
 * accessor that turns a stored value into a Java value, and size limits. They are all built
 * through the one shared factory instance. The class also marks the decimal type as unsigned with
 * default bounds, names the complex kinds, and picks the type used when a string, integer, JSON or
 * raw default is needed.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ComplexKind;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.IntegerType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

public class MongoDBTypeFactory extends TypeFactory<MongoDBNativeType> {
   /**
    * Must stay above the type constants, because static initializers run in order and every
    * constant is built through this instance.
    */
   public static final MongoDBTypeFactory factory = new MongoDBTypeFactory();

   /**
    * Ids run from 0 to 14, with DATE (11) declared last. 1024*1024*16-12 works out to 16777204,
    * the length given to the long text, object, array, binary, script and regex types. DECIMAL128
    * gets 34+34 = 68 total digits with 34 after the point. OBJECT_ID is fixed at 24 characters and
    * STRING at 4000.
    */
   public static final MongoDBNativeType
      CHAR = factory.newChar(             0, "CHAR",         "CHAR",             MongoDBAccessorToString.INSTANCE, MongoDBMetaData.CHAR_SEMANTICS,  255, null),
      STRING = factory.newVarChar(        1, "STRING",       "STRING",           MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 4000, null),
      OBJECT_ID = factory.newVarChar(     2, "OBJECTID",     "OBJECTID",         MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 24, null),
      LONG_VARCHAR = factory.newLongVarChar(3, "LONGVARCHAR","LONGVARCHAR",      MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 1024*1024*16-12, null),
      OBJECT = factory.newLongVarChar( 4, "OBJECT",          "OBJECT",           MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 1024*1024*16-12, null),
      ARRAY = factory.newLongVarChar(  5, "ARRAY",           "ARRAY",            MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 1024*1024*16-12, null),
      INTEGER = factory.newInteger(    6, "INTEGER",         "INTEGER",          MongoDBAccessorToInteger.INSTANCE, null),
      BIG_INT = factory.newBigInt(     7, "BIGINT",          "BIGINT",           MongoDBAccessorToLong.INSTANCE, null),
      DOUBLE =  factory.newDouble(     8, "DOUBLE",          "DOUBLE",           MongoDBAccessorToDouble.INSTANCE, null),
      BIN_DATA= factory.newVarBinary(  9, "BINDATA",         "BINDATA",          MongoDBAccessorToBlob.INSTANCE, 1024*1024*16-12, null),
      BOOLEAN = factory.newBoolean(   10, "BOOLEAN",         "BOOLEAN",          MongoDBAccessorToBoolean.INSTANCE, null),
      DECIMAL128=factory.newDecimal(  12, "DECIMAL128",      "DECIMAL128",       MongoDBAccessorToBigDecimal.INSTANCE, 34+34, 34, null),

      JAVASCRIPT=factory.newVarChar(  13, "JAVASCRIPT",      "JAVASCRIPT",          MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 1024*1024*16-12, null),
      REGEX   = factory.newVarChar(   14, "REGEX",           "REGEX",               MongoDBAccessorToString.INSTANCE, MongoDBMetaData.VARCHAR_SEMANTICS, 1024*1024*16-12, null),

      DATE   =  factory.newTimestamp( 11, "DATE",            "DATE",             MongoDBAccessorToTimestamp.INSTANCE, 3, null);

   @Override
   public MongoDBNativeType newDecimal(final int id, final String name, final String apiName, final TypeAccessor<?, ?, ?> accessor, final long totalDigits, final int decimalDigits, final String prefix) {
      // DECIMAL128 comes through this override because it is created with factory.newDecimal. The
      // cast assumes the base class backs decimals with an IntegerType template; the template is
      // then made unsigned and given the default bounds.
      final MongoDBNativeType b = super.newDecimal(id, name, apiName, accessor, totalDigits, decimalDigits, prefix);
      // adjust the template that backs the decimal type
      ((IntegerType) b.getTypeTemplate()).setSigned(false);

      ((IntegerType) b.getTypeTemplate()).setBounds(SqlTypes.defaultBounds());

      return b;
   }

   @Override
   public MongoDBNativeType createType(final ColumnDefinition def) {
      return new MongoDBNativeType(this, def);
   }

   @Override
   public String getComplexTypeName(final ComplexKind k) {
      // LIST is shown as ARRAY and UDT as DOCUMENT; other kinds keep the base class names.
      switch (k) {
         case LIST:     return "ARRAY";
         case UDT:      return "DOCUMENT";
         default:       return super.getComplexTypeName(k);
      }
   }

   @Override
   public MongoDBNativeType getDefaultString(final RestSession session) {
      // The session is ignored by all four defaults; each returns a fixed constant from above.
      return STRING;
   }

   @Override
   public MongoDBNativeType getDefaultInteger(final RestSession session) {
      return INTEGER;
   }

   @Override
   public MongoDBNativeType getDefaultJSON(final RestSession session) {
      return LONG_VARCHAR;
   }

   @Override
   public MongoDBNativeType getDefaultRaw(final RestSession session) {
      return BIN_DATA;
   }
}
