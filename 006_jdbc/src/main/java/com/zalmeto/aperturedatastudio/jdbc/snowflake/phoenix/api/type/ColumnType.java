/*
 * Describes each supported column data type as an enum constant that holds a type code, a
 * java.sql.Types value, a precision, a category, a character code and a shared ValueConverter.
 * Once the constants exist, the static initialiser builds three package-visible tables: type code
 * to constant, SQL type back to type code, and an unordered pair of constants to a type that can
 * hold values of both. fromJdbcType and jdbcCodeOf read the first two tables, registerJdbcCode
 * writes only the second, and commonType settles Null and identical inputs itself before it
 * consults the pair table and falls back to VarChar. Declaration order matters, because isComplex,
 * the ordinal constants and every pair key are derived from ordinals.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BinaryConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BooleanConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.ComplexConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DateConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DecimalConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DoubleConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.GuidConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.IntegerConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.LongConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.CharacterConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.TimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.TimestampConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.ValueConverter;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Column data types. Each type carries a type code, the closest SQL type,
 * a precision, a category, a character code and a value converter.
 * The types declared before Simple are complex; the others are simple.
 */
public enum ColumnType implements SqlTypeCodes
{
	// Complex data types
	Row( 0, 0, 0, 8, 'R', ComplexConverter.getInstance()),
	/**
	 * Type code 17 is never put into typeByJdbcCode, so fromJdbcType(17) returns null rather than
	 * UDT. The same holds for Variant's -150 and List's 50.
	 */
	UDT( 17, Types.STRUCT, 0, 8, 'U', ComplexConverter.getInstance()),
	/**
	 * Variant shares Types.STRUCT with UDT. Neither is registered, so jdbcCodeByType gets no
	 * Types.STRUCT key and jdbcCodeOf(Types.STRUCT) throws when it unboxes the null lookup result.
	 */
	Variant( -150, Types.STRUCT, 0, 8, 'V', ComplexConverter.getInstance()),
	/**
	 * Row, Tuple, Set, Map, Simple, Position and Hierarchy all carry type code 0 and SQL type 0.
	 * The static block registers 0 for Null, so fromJdbcType(0) returns Null and not any of these.
	 */
	Tuple( 0, 0, 0, 8, 'T', ComplexConverter.getInstance()),
	Set( 0, 0, 0, 8, 'S', ComplexConverter.getInstance()),
	List( 50, Types.ARRAY, 0, 8, 'L', ComplexConverter.getInstance()),
	Map( 0, 0, 0, 8, 'M', ComplexConverter.getInstance()),
	/**
	 * Simple marks the boundary for isComplex. Every constant with a lower ordinal is complex,
	 * while Simple itself and every constant after it count as simple. Moving a constant across
	 * this line changes how it is classified.
	 */
	Simple( 0, 0, 0, 8, '*', ComplexConverter.getInstance()),
	/**
	 * Position and Hierarchy come after Simple, so isSimple returns true for them even though they
	 * use the ComplexConverter. Position's category 3 matches Integer, SmallInt and TinyInt.
	 */
	Position( 0, 0, 0, 3, 'P', ComplexConverter.getInstance()),
	Hierarchy( 0, 0, 0, 8, 'H', ComplexConverter.getInstance()),
	// Simple data types
	JSON( -1, Types.LONGVARCHAR, 0, 8, 'J', CharacterConverter.getInstance()),
	
	/**
	 * Raw shares type code -4 and Types.LONGVARBINARY with LongVarBinary, but only LongVarBinary
	 * is registered, so fromJdbcType(-4) yields LongVarBinary. Raw also differs by its upper-case
	 * char code 'X' against 'x'.
	 */
	Raw( -4, Types.LONGVARBINARY, 0, 5, 'X', BinaryConverter.getInstance()),
	/**
	 * The arguments are typeCode, sqlType, precision and category, in that order. Here that gives
	 * type code 25, Types.BIGINT, precision 19 and category 4, so getNumericKind returns 3.
	 */
	BigInt( 25, Types.BIGINT, 19, 4, 'l', LongConverter.getInstance()),
	Binary( 60, Types.BINARY, 0, 5, 'x', BinaryConverter.getInstance()),
	/**
	 * Bit has SQL type BIT but uses the BinaryConverter and char code 'x', like the binary types.
	 * In the pair table it still widens with numbers: Bit with Integer gives Integer, and Bit with
	 * Double gives Double.
	 */
	Bit( 14, Types.BIT, 0, 5, 'x', BinaryConverter.getInstance()),
	Blob( 30, Types.BLOB, 0, 5, 'x', BinaryConverter.getInstance()),
	/**
	 * Precision 1 is above zero, so getNumericKind reports 3 (specified) for Boolean.
	 */
	Boolean( 16, Types.BOOLEAN, 1, 1, 'b', BooleanConverter.getInstance()),
	Char( 1, Types.CHAR, 0, 8, 'c', CharacterConverter.getInstance()),
	Clob( 40, Types.CLOB, 0, 8, 'c', CharacterConverter.getInstance()),
	Date( 91, Types.DATE, 0, 7, 'd', DateConverter.getInstance()),
	/**
	 * Inside this enum the simple name Integer denotes the Integer constant, so the wrapper class
	 * has to be written as java.lang.Integer. MIN_VALUE marks a precision chosen per column, which
	 * getNumericKind reports as 1.
	 */
	Decimal( 3, Types.DECIMAL, java.lang.Integer.MIN_VALUE, 0, 'n', DecimalConverter.getInstance()),
	Double( 8, Types.DOUBLE, 15, 2, 'e', DoubleConverter.getInstance()),
	Float( 6, Types.FLOAT, 15, 2, 'f', DoubleConverter.getInstance()),
	/**
	 * GUID has the same type code and SQL type as Char. Because the static block registers it
	 * under -11, key 1 still maps to Char, so fromJdbcType(1) is Char and fromJdbcType(-11) is
	 * GUID.
	 */
	GUID( 1, Types.CHAR, 36, 8, 'c', GuidConverter.getInstance()),
	Integer( 4, Types.INTEGER, 10, 3, 'i', IntegerConverter.getInstance()),
	/**
	 * Each interval constant uses its type code as its SQL type and the ComplexConverter, yet its
	 * ordinal places it after Simple, so isComplex returns false.
	 */
	IntervalDay( 103, 103, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalDayToHour( 108, 108, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalDayToMinute( 109, 109, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalDayToSecond( 110, 110, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalHour( 104, 104, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalHourToMinute( 111, 111, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalHourToSecond( 112, 112, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalMinute( 105, 105, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalMinuteToSecond( 113, 113, 0, 9, 'v', ComplexConverter.getInstance()),
	/**
	 * IntervalMonth shares category 10 with IntervalYear and IntervalYearToMonth. Every other
	 * interval constant uses category 9.
	 */
	IntervalMonth( 102, 102, 0, 10, 'v', ComplexConverter.getInstance()),
	IntervalSecond( 106, 106, 0, 9, 'v', ComplexConverter.getInstance()),
	IntervalYear( 101, 101, 0, 10, 'v', ComplexConverter.getInstance()),
	IntervalYearToMonth( 107, 107, 0, 10, 'v', ComplexConverter.getInstance()),
	/**
	 * LongVarBinary is the constant that the static block registers for code -4.
	 */
	LongVarBinary( -4, Types.LONGVARBINARY, 0, 5, 'x', BinaryConverter.getInstance()),
	/**
	 * The type code here is Types.LONGVARCHAR, which is -1, the same as JSON's code. JSON is never
	 * registered, so fromJdbcType(-1) returns LongVarChar.
	 */
	LongVarChar( Types.LONGVARCHAR, Types.LONGVARCHAR, 0, 8, 'c', CharacterConverter.getInstance()),
	/**
	 * commonType treats Null as neutral: pairing it with any type returns the other type
	 * unchanged.
	 */
	Null( 0, Types.NULL, 0, 8, ' ', ComplexConverter.getInstance()),
	NVarChar( -9, Types.NVARCHAR, 0, 8, 'c', CharacterConverter.getInstance()),
	/**
	 * Numeric mirrors Decimal in precision, category and converter. In the pair table Numeric with
	 * Decimal gives Decimal, but Numeric with Bit or Boolean stays Numeric.
	 */
	Numeric( 2, Types.NUMERIC, java.lang.Integer.MIN_VALUE, 0, 'n', DecimalConverter.getInstance()),
	/**
	 * Real, Double and Float share the DoubleConverter, precision 15 and category 2, but each
	 * keeps its own SQL type and char code.
	 */
	Real( 7, Types.REAL, 15, 2, 'f', DoubleConverter.getInstance()),
	/**
	 * Precision 5 gives getNumericKind 3; Integer uses 10 and TinyInt uses 3 in the same category
	 * 3.
	 */
	SmallInt( 5, Types.SMALLINT, 5, 3, 's', IntegerConverter.getInstance()),	
	Time( 92, Types.TIME, 0, 6, 't', TimeConverter.getInstance()),
	TimeWithTimeZone( 94, Types.TIME_WITH_TIMEZONE, 0, 6, 't', TimeConverter.getInstance()),
	Timestamp( 93, Types.TIMESTAMP, 0, 7, 'z', TimestampConverter.getInstance()),
	TimestampWithTimeZone( 95, Types.TIMESTAMP_WITH_TIMEZONE, 0, 7, 'z', TimestampConverter.getInstance()),
	/**
	 * Type code -6 equals Types.TINYINT. The static block registers it as the key that maps to
	 * TinyInt.
	 */
	TinyInt( -6, Types.TINYINT, 3, 3, 'a', IntegerConverter.getInstance()),
	VarBinary( 61, Types.VARBINARY, 0, 5, 'x', BinaryConverter.getInstance()),
	VarChar( 12, Types.VARCHAR, 0, 8, 'c', CharacterConverter.getInstance()),
	/**
	 * VarCharIgnoreCase has its own type code 100 but the same Types.VARCHAR as VarChar, so both
	 * entries compete for the single Types.VARCHAR key in jdbcCodeByType.
	 */
	VarCharIgnoreCase( 100, Types.VARCHAR, 0, 8, 'c', CharacterConverter.getInstance()),
	
	
	/**
	 * New constants belong before this semicolon. Inserting one shifts the ordinal of every later
	 * constant, which changes the ordinal fields below, the Simple boundary and the ordinal pairs
	 * used as keys in commonTypeByPair.
	 */
	;
	
	/** Stores the type code of this column type */
	private final int typeCode;
	
	/** Stores the corresponding most meaningful SQL type specified in Types */
	private final int sqlType;
	
	/** Stores the category value of the type. */
	private final int category;
	
	/** Stores the general precision for the type.
	 * Integer.MIN_VALUE is given to Decimal and Numeric which can support own precision
	 * Text should use 0 */
	private final int precision;
	
	/** Its own character code for the type */
	private final char charCode;
	
	/** Value converter for this column type */
	private final ValueConverter<?> converter;
	
	/**
	 * These fields are filled from ordinal() when the class initialises, after every constant has
	 * been built, so rowOrdinal is 0 and udtOrdinal is 1. Because they are not compile-time
	 * constants, they cannot serve as switch case labels.
	 */
	public static final int rowOrdinal              = Row.ordinal();
	public static final int udtOrdinal              = UDT.ordinal();
	public static final int variantOrdinal          = Variant.ordinal();
	public static final int tupleOrdinal            = Tuple.ordinal();
	/**
	 * The alias holds the same number as tupleOrdinal; no separate constant backs it.
	 */
	public static final int tupleAliasOrdinal       = tupleOrdinal;
	public static final int setOrdinal              = Set.ordinal();
	public static final int listOrdinal             = ColumnType.List.ordinal();
	/**
	 * Map here is the enum constant, not the imported java.util.Map. In an expression a variable
	 * name takes precedence over a type name, so Map.ordinal() reads the constant's ordinal.
	 */
	public static final int mapOrdinal              = Map.ordinal();
	public static final int mapAliasOrdinal         = mapOrdinal;
	/**
	 * The value of simpleOrdinal is the boundary that isComplex compares against, 7, since seven
	 * constants precede Simple.
	 */
	public static final int simpleOrdinal           = Simple.ordinal();
	public static final int positionOrdinal         = Position.ordinal();
	public static final int hierarchyOrdinal        = Hierarchy.ordinal();
	public static final int jsonOrdinal             = JSON.ordinal();
	public static final int rawOrdinal              = Raw.ordinal();
	public static final int bigIntOrdinal           = BigInt.ordinal();
	public static final int binaryOrdinal           = Binary.ordinal();
	public static final int bitOrdinal              = Bit.ordinal();
	public static final int blobOrdinal             = Blob.ordinal();
	public static final int booleanOrdinal          = Boolean.ordinal();
	public static final int charOrdinal             = Char.ordinal();
	public static final int clobOrdinal             = Clob.ordinal();
	public static final int dateOrdinal             = Date.ordinal();
	public static final int decimalOrdinal          = Decimal.ordinal();
	public static final int doubleOrdinal           = Double.ordinal();
	public static final int floatOrdinal            = Float.ordinal();
	public static final int guidOrdinal             = GUID.ordinal();
	/**
	 * Integer, Double, Float and Boolean in these initialisers are enum constants, for the same
	 * reason Map was above, so no wrapper class is involved.
	 */
	public static final int integerOrdinal          = Integer.ordinal();
	public static final int intervalDayOrdinal      = IntervalDay.ordinal();
	public static final int intervalDayToHourOrdinal =IntervalDayToHour.ordinal();
	public static final int intervalDayToMinuteOrdinal=IntervalDayToMinute.ordinal();
	public static final int intervalDayToSecondOrdinal=IntervalDayToSecond.ordinal();
	public static final int intervalHourOrdinal     =IntervalHour.ordinal();
	public static final int intervalHourToMinuteOrdinal=IntervalHourToMinute.ordinal();
	public static final int intervalHourToSecondOrdinal=IntervalHourToSecond.ordinal();
	public static final int intervalMinuteOrdinal   =IntervalMinute.ordinal();
	public static final int intervalMinuteToSecondOrdinal=IntervalMinuteToSecond.ordinal();
	public static final int intervalMonthOrdinal    =IntervalMonth.ordinal();
	public static final int intervalSecondOrdinal   =IntervalSecond.ordinal();
	public static final int intervalYearOrdinal     =IntervalYear.ordinal();
	public static final int intervalYearToMonthOrdinal=IntervalYearToMonth.ordinal();
	public static final int longVarBinaryOrdinal    =LongVarBinary.ordinal();
	public static final int longVarCharOrdinal      =LongVarChar.ordinal();
	public static final int nullOrdinal             =Null.ordinal();
	public static final int nVarCharOrdinal         =NVarChar.ordinal();
	public static final int numericOrdinal          =Numeric.ordinal();
	public static final int realOrdinal             =Real.ordinal();
	public static final int smallIntOrdinal         =SmallInt.ordinal();
	public static final int timeOrdinal             =Time.ordinal();
	public static final int timeWithTimeZoneOrdinal =TimeWithTimeZone.ordinal();
	public static final int timestampOrdinal        =Timestamp.ordinal();
	public static final int timestampWithTimeZoneOrdinal =TimestampWithTimeZone.ordinal();
	public static final int tinyIntOrdinal          =TinyInt.ordinal();
	public static final int varBinaryOrdinal        =VarBinary.ordinal();
	public static final int varCharOrdinal          =VarChar.ordinal();
	public static final int varCharIgnoreCaseOrdinal   = VarCharIgnoreCase.ordinal();
	//
	public static final int bigIntAliasOrdinal      = bigIntOrdinal;
	/**
	 * The two alias fields carry the same numbers as bigIntOrdinal and varCharIgnoreCaseOrdinal,
	 * so any comparison against either name matches the same constant.
	 */
	public static final int varCharIgnoreCaseAliasOrdinal     = varCharIgnoreCaseOrdinal;
	
	/**
	 * Creates an entry in the enum and saves the type code that specifies the type
	 * and the corresponding most meaningful SQL type.
	 * @param typeCode the type code of this column type
	 * @param sqlType the corresponding most meaningful SQL type specified in Types
	 * @param precision the general precision for the type; Integer.MIN_VALUE is given to Decimal and Numeric which can support own precision; Text should use 0
	 * @param category the category value of the type
	 * @param charCode its own character code for the type
	 * @param converter a ValueConverter for this column type
	 */
	ColumnType( int typeCode, int sqlType, int precision, int category, char charCode, ValueConverter<?> converter )
	{
		// The parameters arrive as precision then category, while the fields are declared category
		// then precision. The assignments go by name, so Date( 91, Types.DATE, 0, 7, ...) stores
		// precision 0 and category 7.
		this.typeCode = typeCode;
		this.sqlType = sqlType;
		this.category = category;
		this.precision = precision;
		this.charCode = charCode;
		this.converter = converter;
	}
	
	/**
	 * Use this method to get the type code of this column type.
	 * @return the type code of this column type
	 */
	public int getTypeCode()
	{
		// A type code does not identify a constant uniquely. Char and GUID both use 1, Raw and
		// LongVarBinary both use -4, JSON and LongVarChar both use -1, and several constants use
		// 0.
		return typeCode;
	}
	
	/**
	 * Use this method to get the corresponding most meaningful SQL type.
	 * @return corresponding most meaningful SQL type
	 * specified in Types
	 */
	public int getSqlType()
	{
		// SQL types repeat across constants as well: Char and GUID both return Types.CHAR, VarChar
		// and VarCharIgnoreCase both return Types.VARCHAR, and the intervals return their own type
		// codes.
		return sqlType;
	}
	
	/**
	 * Use this method to get the corresponding category value.
	 * @return corresponding category value
	 */
	public int getCategory()
	{
		// Category values group the constants: 0 for Decimal and Numeric, 1 for Boolean, 2 for the
		// floating types, 3 for Integer, SmallInt, TinyInt and Position, 4 for BigInt, 5 for the
		// binary types, 6 for times, 7 for dates and timestamps, 8 for text and most complex
		// types, 9 and 10 for intervals.
		return category;
	}
	
	/**
	 * Use this method to get the value converter 
	 * for this column type.
	 * @return value converter for this column type
	 */
	public ValueConverter<?> getConverter()
	{
		// Each constant holds the instance returned by its converter class's getInstance, and
		// constants of the same family hold the same one. For example, Integer, SmallInt and
		// TinyInt all take IntegerConverter.getInstance().
		return converter;
	}
	
	/**
	 * Use this method to get information about the precision/scale for 
	 * the type. Integer.MIN_VALUE is given to Decimal and Numeric types
	 * that can support their own precision.
	 * @return 1 if the type can support own precision, 2 if it's unspecified, 3 if the type's precision is specified
	 */
	public int getNumericKind()
	{
		// The MIN_VALUE test has to run first, because MIN_VALUE is negative and would otherwise
		// fall into the "2" branch. Worked cases: Decimal gives 1, VarChar with 0 gives 2, BigInt
		// with 19 gives 3, and GUID with 36 gives 3.
		if( precision == java.lang.Integer.MIN_VALUE )
			return 1;
		else
			return precision> 0?3:2;
	}
	
	/**
	 * Use this method to get the general precision for
	 * the type.
	 * @return the general precision for the type
	 */
	public int getPrecision()
	{
		// This returns the raw field, including Integer.MIN_VALUE for Decimal and Numeric. Any
		// arithmetic on it without checking getNumericKind first would work with that large
		// negative number.
		return precision;
	}
	
	/**
	 * Use this method to get its own character code for
	 * the type.
	 * @return its own character code for the type
	 */
	public char getCharCode()
	{
		// Char codes are shared by families. 'x' covers Binary, Bit, Blob, LongVarBinary and
		// VarBinary; 'c' covers every character type including GUID; 'v' covers every interval;
		// Null uses a space.
		return charCode;
	}
	
	/**
	 * Use this method to check if the column type is complex,
	 * that is, declared before Simple.
	 * @return true for Row, UDT, Variant, Tuple, Set, List and Map columns
	 */
	public boolean isComplex()
	{
		// Simple's ordinal is 7, so Row through Map, ordinals 0 to 6, are complex. Simple,
		// Position, Hierarchy and everything declared later return false here.
		return ordinal()<Simple.ordinal();
	}
	
	/**
	 * Use this method to check if the column type is simple.
	 * @return true unless the column type is complex
	 */
	public boolean isSimple()
	{
		// As the negation of isComplex, this returns true for Simple itself, Position, Hierarchy,
		// the intervals and Null, as well as the scalar types.
		return !isComplex();
	}
	
	/* **********************
     Static Members
     ********************** */
	static final HashMap< Integer, ColumnType> typeByJdbcCode = new HashMap<Integer, ColumnType>();
	/**
	 * Integer in these type arguments is java.lang.Integer, because a type position cannot name
	 * the enum constant. This map takes a SQL type value to a type code, the reverse direction of
	 * typeByJdbcCode.
	 */
	static final HashMap< Integer, Integer> jdbcCodeByType = new HashMap<Integer, Integer>();
	/**
	 * Each key is a SortedIntPair of two ordinals, and each pair is written once. commonType
	 * passes its arguments in caller order, so a symmetric result depends on SortedIntPair
	 * treating (x, y) and (y, x) as equal keys.
	 */
	static final HashMap< SortedIntPair, ColumnType> commonTypeByPair =  new HashMap<SortedIntPair,ColumnType>();
	
	/**
	 * This block runs after every constant and the static fields above are initialised. Enum
	 * constructors may not read these non-constant static maps, so the constants cannot register
	 * themselves and the tables are filled here instead.
	 */
	static
	{
		// Keys are type codes. A later put with the same key would replace the earlier constant,
		// which is why GUID and Raw are kept off their shared codes.
		typeByJdbcCode.put( BigInt.typeCode, BigInt);
		typeByJdbcCode.put( Binary.typeCode, Binary);
		typeByJdbcCode.put( Bit.typeCode, Bit);
		typeByJdbcCode.put( Blob.typeCode, Blob);
		typeByJdbcCode.put( Boolean.typeCode, Boolean);
		typeByJdbcCode.put( Char.typeCode, Char);
		typeByJdbcCode.put( Clob.typeCode, Clob);
		typeByJdbcCode.put( Date.typeCode, Date);
		typeByJdbcCode.put( Decimal.typeCode, Decimal);
		typeByJdbcCode.put( Double.typeCode, Double);
		typeByJdbcCode.put( Float.typeCode, Float);
		// The literal -11 appears only here; GUID's own field still holds 1.
		typeByJdbcCode.put( -11, GUID);
		typeByJdbcCode.put( Integer.typeCode, Integer);
		typeByJdbcCode.put( IntervalDay.typeCode, IntervalDay);
		typeByJdbcCode.put( IntervalDayToHour.typeCode, IntervalDayToHour);
		typeByJdbcCode.put( IntervalDayToMinute.typeCode, IntervalDayToMinute);
		typeByJdbcCode.put( IntervalDayToSecond.typeCode, IntervalDayToSecond);
		typeByJdbcCode.put( IntervalHour.typeCode, IntervalHour);
		typeByJdbcCode.put( IntervalHourToMinute.typeCode, IntervalHourToMinute);
		typeByJdbcCode.put( IntervalHourToSecond.typeCode, IntervalHourToSecond);
		typeByJdbcCode.put( IntervalMinute.typeCode, IntervalMinute);
		typeByJdbcCode.put( IntervalMinuteToSecond.typeCode, IntervalMinuteToSecond);
		typeByJdbcCode.put( IntervalMonth.typeCode, IntervalMonth);
		typeByJdbcCode.put( IntervalSecond.typeCode, IntervalSecond);
		typeByJdbcCode.put( IntervalYear.typeCode, IntervalYear);
		typeByJdbcCode.put( IntervalYearToMonth.typeCode, IntervalYearToMonth);
		typeByJdbcCode.put( LongVarBinary.typeCode, LongVarBinary);
		typeByJdbcCode.put( LongVarChar.typeCode, LongVarChar);
		// Registering Null under 0 claims the code that Row, Tuple, Set, Map and the other
		// zero-coded complex types also carry.
		typeByJdbcCode.put( Null.typeCode, Null);
		typeByJdbcCode.put( NVarChar.typeCode, NVarChar);
		typeByJdbcCode.put( Numeric.typeCode, Numeric);
		typeByJdbcCode.put( Real.typeCode, Real);
		typeByJdbcCode.put( SmallInt.typeCode, SmallInt);
		typeByJdbcCode.put( Time.typeCode, Time);
		typeByJdbcCode.put( TimeWithTimeZone.typeCode, TimeWithTimeZone);
		typeByJdbcCode.put( Timestamp.typeCode, Timestamp);
		typeByJdbcCode.put( TimestampWithTimeZone.typeCode, TimestampWithTimeZone);
		typeByJdbcCode.put( TinyInt.typeCode, TinyInt);
		typeByJdbcCode.put( VarBinary.typeCode, VarBinary);
		typeByJdbcCode.put( VarChar.typeCode, VarChar);	
		// The next loop must run before the alias puts below, so that it sees only the type codes
		// registered so far.
		typeByJdbcCode.put( VarCharIgnoreCase.typeCode, VarCharIgnoreCase);

		// Map.Entry is in a type position, so Map resolves to java.util.Map here, not the enum
		// constant. For each registered constant the first code seen for its SQL type is kept.
		// Because iteration follows HashMap order, which of Char (1) or GUID (-11) wins
		// Types.CHAR, and which of VarChar (12) or VarCharIgnoreCase (100) wins Types.VARCHAR, is
		// not decided by source order.
		for(Map.Entry<Integer, ColumnType> e: typeByJdbcCode.entrySet())
			if(!jdbcCodeByType.containsKey(e.getValue().getSqlType()))
				jdbcCodeByType.put(e.getValue().getSqlType(), e.getKey());
		// Both aliases are added after the reverse table is built, so they never appear in it.
		// fromJdbcType(-5) and fromJdbcType(25) both return BigInt, while jdbcCodeOf(Types.BIGINT)
		// returns 25.
		typeByJdbcCode.put( -5, BigInt);
		// Likewise, fromJdbcType(9) returns Timestamp while jdbcCodeOf(Types.TIMESTAMP) stays 93,
		// Timestamp's own type code.
		typeByJdbcCode.put( 9, Timestamp);

		// initialise the common type map
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Bit.ordinal() ), BigInt);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Boolean.ordinal() ), BigInt);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Integer.ordinal() ), BigInt);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), SmallInt.ordinal() ), BigInt);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), TinyInt.ordinal() ), BigInt);
		// Bit with Boolean narrows to Boolean, not to a binary type.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Boolean.ordinal() ), Boolean);
		// This is the only entry that pairs Char with a non-long type. Char with Integer finds
		// nothing and falls back to VarChar.
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Char.ordinal() ), Char);
		// BigInt with any floating or decimal type gives Decimal. commonType(BigInt, Double) finds
		// this group's (BigInt, Double) entry and returns Decimal.
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Decimal.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Double.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Float.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Numeric.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), Real.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Decimal.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Decimal.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), Double.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), Float.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), Integer.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), Numeric.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), Real.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), SmallInt.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), TinyInt.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), Numeric.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), Numeric.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), Numeric.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Numeric.ordinal(), Real.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Numeric.ordinal(), SmallInt.ordinal() ), Decimal);
		commonTypeByPair.put( new SortedIntPair( Numeric.ordinal(), TinyInt.ordinal() ), Decimal);
		// The narrower integers with Double give Double: commonType(Integer, Double) finds the
		// (Double, Integer) entry and returns Double.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Double.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Double.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), Float.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), Integer.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), Real.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), SmallInt.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), TinyInt.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), Integer.ordinal() ), Double);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), Real.ordinal() ), Double);
		// Float keeps Float against Bit, Boolean, Real, SmallInt and TinyInt, but Float with
		// Integer is listed above as Double.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Float.ordinal() ), Float);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Float.ordinal() ), Float);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), Real.ordinal() ), Float);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), SmallInt.ordinal() ), Float);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), TinyInt.ordinal() ), Float);
		// Integer absorbs Bit, Boolean, SmallInt and TinyInt. Integer with BigInt was listed
		// earlier as BigInt.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Integer.ordinal() ), Integer);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Integer.ordinal() ), Integer);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), SmallInt.ordinal() ), Integer);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), TinyInt.ordinal() ), Integer);
		// LongVarBinary stays binary only with Bit, Binary and VarBinary. Each of its other pairs,
		// from BigInt onwards, resolves to LongVarChar.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), LongVarBinary.ordinal() ), LongVarBinary);
		commonTypeByPair.put( new SortedIntPair( Binary.ordinal(), LongVarBinary.ordinal() ), LongVarBinary);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), VarBinary.ordinal() ),LongVarBinary);
		// Each pairing with LongVarChar, and most pairings with LongVarBinary, land on
		// LongVarChar, including numbers, dates, times and intervals.
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Binary.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Char.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Char.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Date.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Date.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( GUID.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( GUID.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDay.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDay.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToHour.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToHour.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToMinute.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToMinute.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToSecond.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToSecond.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHour.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHour.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToMinute.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToMinute.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToSecond.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToSecond.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMinute.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMinute.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMinuteToSecond.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMinuteToSecond.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMonth.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMonth.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalYear.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalYear.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalYearToMonth.ordinal(), LongVarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalYearToMonth.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), LongVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), NVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), Numeric.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), Real.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), SmallInt.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), Time.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), TimeWithTimeZone.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), Timestamp.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), TimestampWithTimeZone.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), TinyInt.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), VarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarBinary.ordinal(), VarCharIgnoreCase.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), NVarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), Numeric.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), Real.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), SmallInt.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), Time.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), TimeWithTimeZone.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), Timestamp.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), TimestampWithTimeZone.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), TinyInt.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), VarBinary.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), VarChar.ordinal() ), LongVarChar);
		commonTypeByPair.put( new SortedIntPair( LongVarChar.ordinal(), VarCharIgnoreCase.ordinal() ), LongVarChar);
		// NVarChar absorbs numbers, dates, times and intervals. NVarChar with VarChar or Char has
		// no entry, so commonType returns VarChar for those.
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Date.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( GUID.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDay.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToHour.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToMinute.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToSecond.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHour.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToMinute.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToSecond.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMinute.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMinuteToSecond.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalMonth.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalYear.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( IntervalYearToMonth.ordinal(), NVarChar.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), Numeric.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), Real.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), SmallInt.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), Time.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), TimeWithTimeZone.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), Timestamp.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), TimestampWithTimeZone.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), TinyInt.ordinal() ), NVarChar);
		commonTypeByPair.put( new SortedIntPair( NVarChar.ordinal(), VarBinary.ordinal() ), NVarChar);
		// Bit and Boolean with Numeric stay Numeric, while the same pairs with Decimal were listed
		// above as Decimal.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Numeric.ordinal() ), Numeric);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Numeric.ordinal() ), Numeric);
		// Bit, Boolean, SmallInt and TinyInt widen to Real. Real with Integer was listed above as
		// Double.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), Real.ordinal() ), Real);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), Real.ordinal() ), Real);
		commonTypeByPair.put( new SortedIntPair( Real.ordinal(), SmallInt.ordinal() ), Real);
		commonTypeByPair.put( new SortedIntPair( Real.ordinal(), TinyInt.ordinal() ), Real);
		// SmallInt absorbs Bit, Boolean and TinyInt.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), SmallInt.ordinal() ), SmallInt);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), SmallInt.ordinal() ), SmallInt);
		commonTypeByPair.put( new SortedIntPair( SmallInt.ordinal(), TinyInt.ordinal() ), SmallInt);
		// Date with Timestamp gives Timestamp, and Date with TimestampWithTimeZone keeps the zone.
		// Date with Time has no entry and yields VarChar.
		commonTypeByPair.put( new SortedIntPair( Date.ordinal(), Timestamp.ordinal() ), Timestamp);
		commonTypeByPair.put( new SortedIntPair( Date.ordinal(), TimestampWithTimeZone.ordinal() ), TimestampWithTimeZone);
		// TinyInt absorbs only Bit and Boolean.
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), TinyInt.ordinal() ), TinyInt);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), TinyInt.ordinal() ), TinyInt);
		// VarCharIgnoreCase absorbs numbers, binaries, dates, times and intervals.
		// VarCharIgnoreCase with VarChar, NVarChar or Char has no entry and falls back to VarChar.
		commonTypeByPair.put( new SortedIntPair( BigInt.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Binary.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Bit.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Boolean.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Date.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Decimal.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Double.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Float.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( GUID.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Integer.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalDay.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToHour.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToMinute.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalDayToSecond.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalHour.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToMinute.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalHourToSecond.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalMinute.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalMinuteToSecond.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalMonth.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalYear.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( IntervalYearToMonth.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Numeric.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Real.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( SmallInt.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Time.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( TimeWithTimeZone.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( Timestamp.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( TimestampWithTimeZone.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		commonTypeByPair.put( new SortedIntPair( TinyInt.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
		// Blob, Clob, JSON, Raw and every constant up to Hierarchy appear in no pair, so
		// commonType of any of them with a different non-Null type returns VarChar.
		commonTypeByPair.put( new SortedIntPair( VarBinary.ordinal(), VarCharIgnoreCase.ordinal() ), VarCharIgnoreCase);
	}
	
	/**
	 * Use this method to find the data type registered for the given code.
	 * @param jdbcCode the code to convert
	 * @return the data type registered for the given code,
	 * 	or null if no match for code
	 */
	public static ColumnType fromJdbcType( int jdbcCode )
	{
		// The lookup returns null for a code with no entry, for example 17, UDT's type code. It
		// returns the alias targets for -5 and 9.
		return typeByJdbcCode.get( jdbcCode);
	}
	
	/**
	 * Use this method to find the code registered for the given SQL type.
	 * @param sqlType the SQL type to convert
	 * @return the code registered for the given SQL type
	 */
	public static int jdbcCodeOf( int sqlType )
	{
		// The Integer from get is unboxed to int, so a SQL type with no entry, such as
		// Types.STRUCT, throws NullPointerException instead of returning a code.
		return jdbcCodeByType.get( sqlType);
	}	
	
	/**
	 * Use this method to register a code for a SQL type.
	 * @param sqlType a SQL type that should be registered
	 * @param jdbcCode the code for this SQL type
	 */
	@Deprecated
	public static void registerJdbcCode( int sqlType, int jdbcCode )
	{
		// A put replaces any existing code for sqlType. typeByJdbcCode is left unchanged, so after
		// registerJdbcCode(Types.BIGINT, -5), jdbcCodeOf gives -5 while fromJdbcType still
		// resolves both -5 and 25 to BigInt.
		jdbcCodeByType.put( sqlType, jdbcCode);
	}
	
	/**
	 * Gets the common type of two ColumnTypes.
	 * @param a any ColumnType
	 * @param b any ColumnType
	 * @return 	b if a is equal to Null
	 * 			a if b is equal to Null
	 * 			a if the two ColumnTypes are equal
	 * 			commonTypeByPair( a, b ) if this is non-null
	 * 			VarChar otherwise
	 */
	public static ColumnType commonType( ColumnType a, ColumnType b )
	{
		// b is tested first, so commonType(Null, Null) returns a, which is Null, and a null result
		// never comes from this branch unless a itself is null.
		if( b == ColumnType.Null )
		{
			return a;
		}
		if( a == ColumnType.Null )
		{
			return b;
		}
		// Comparing ordinals is equivalent to a == b for enum constants. For example,
		// commonType(VarChar, VarChar) returns VarChar without a table lookup.
		if( a.ordinal() == b.ordinal() )
		{
			return a;
		}
		// A new key is built on each call, so lookups rely on SortedIntPair's equals and hashCode,
		// not on identity with the keys stored above.
		ColumnType result = commonTypeByPair.get( new SortedIntPair( a.ordinal(), b.ordinal() ) );
		// Any pair without an entry becomes VarChar. commonType(Date, Time), commonType(List, Map)
		// and commonType(Blob, Integer) all return VarChar.
		return result == null ? ColumnType.VarChar : result;
	}
	
}
