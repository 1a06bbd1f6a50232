/*
 * Integer SQL type codes: standard names with java.sql.Types values, then alias names, further
 * java.sql.Types values, extra CODE_ constants, and the INVALID_TYPE sentinel. It extends
 * ColumnFlags, so implementers also see FLAG_ONE to FLAG_THREE, whose values 1 to 3 equal CHAR,
 * NUMERIC and DECIMAL. A bare int cannot tell a flag from a type code.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public interface SqlTypeCodes extends ColumnFlags {

	// type codes as in java.sql.Types
	public static final int ARRAY = 2003;
	public static final int BIGINT = -5;
	public static final int BINARY = -2;
	public static final int BIT = -7;
	public static final int BLOB = 2004;
	public static final int BOOLEAN = 16;
	public static final int CHAR = 1;
	public static final int CLOB = 2005;
	public static final int DATALINK = 70;
	public static final int DATE = 91;
	public static final int DECIMAL = 3;
	public static final int DISTINCT = 2001;
	public static final int DOUBLE = 8;
	public static final int FLOAT = 6;
	public static final int CODE_MINUS_11 = -11;
	public static final int INTEGER = 4;
	public static final int JAVA_OBJECT = 2000;
	public static final int LONGVARBINARY = -4;
	public static final int LONGVARCHAR = -1;
	public static final int NULL = 0;
	public static final int NUMERIC = 2;
	public static final int OTHER = 1111;
	public static final int REAL = 7;
	public static final int REF = 2006;
	public static final int SMALLINT = 5;
	public static final int STRUCT = 2002;
	public static final int TIME = 92;
	public static final int TIMESTAMP = 93;
	public static final int TINYINT = -6;
	public static final int VARBINARY = -3;
	public static final int VARCHAR = 12;
	// alternative codes
	public static final int CODE_50 = 50;
	public static final int CODE_25 = 25;
	public static final int CODE_60 = 60;
	public static final int CODE_14 = 14;
	public static final int CODE_30 = 30;
	public static final int BOOLEAN_ALT = 16;
	public static final int CHAR_ALT = 1;
	public static final int CODE_40 = 40;
	public static final int DATALINK_ALT = 70;
	public static final int DATE_ALT = 91;
	public static final int DECIMAL_ALT = 3;
	public static final int DOUBLE_ALT = 8;
	public static final int FLOAT_ALT = 6;
	public static final int CODE_MINUS_11_ALT = -11;
	public static final int INTEGER_ALT = 4;
	public static final int LONGVARBINARY_ALT = -4;
	public static final int LONGVARCHAR_ALT = -1;
	public static final int NUMERIC_ALT = 2;
	public static final int REAL_ALT = 7;
	public static final int CODE_20 = 20;
	public static final int SMALLINT_ALT = 5;
	public static final int TIME_ALT = 92;
	public static final int TIMESTAMP_ALT = 93;
	public static final int TINYINT_ALT = -6;
	public static final int CODE_17 = 17;
	public static final int CODE_61 = 61;
	public static final int VARCHAR_ALT = 12;
	/**
	 * ROWID, NCHAR, NVARCHAR, LONGNVARCHAR, NCLOB and SQLXML take their java.sql.Types values;
	 * ROWID_ALT and NVARCHAR_ALT repeat two of them.
	 */
	public static final int ROWID = -8;
	public static final int NCHAR = -15;
	public static final int NVARCHAR = -9;
	public static final int LONGNVARCHAR = -16;
	public static final int NCLOB = 2011;
	public static final int SQLXML = 2009;
	public static final int ROWID_ALT = -8;
	public static final int NVARCHAR_ALT = -9;
	// extended types
	public static final int CODE_MINUS_10 = -10;
	public static final int CODE_137 = 137;
	/**
	 * REF_CURSOR, TIME_WITH_TIMEZONE and TIMESTAMP_WITH_TIMEZONE match their java.sql.Types
	 * values.
	 */
	public static final int REF_CURSOR = 2012;
	public static final int TIME_WITH_TIMEZONE = 2013;
	public static final int TIMESTAMP_WITH_TIMEZONE = 2014;
	public static final int CODE_94 = 94;
	public static final int CODE_95 = 95;
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_105 = 105;
	public static final int CODE_106 = 106;
	public static final int CODE_107 = 107;
	public static final int CODE_108 = 108;
	public static final int CODE_109 = 109;
	public static final int CODE_110 = 110;
	public static final int CODE_111 = 111;
	public static final int CODE_112 = 112;
	public static final int CODE_113 = 113;
	/**
	 * Integer.MIN_VALUE lies below every other code here, the lowest being -16, so it cannot clash
	 * with a real type.
	 */
	public static final int INVALID_TYPE = Integer.MIN_VALUE;
}
