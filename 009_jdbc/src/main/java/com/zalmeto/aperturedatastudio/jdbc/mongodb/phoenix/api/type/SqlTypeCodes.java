package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.sql.Types;

/**
 * Java SQL type codes.
 */
public interface SqlTypeCodes extends SqlTypeGroups {

	//Standard Java SQL types

	int ARRAY = 2003;
	/**
	 * Some codes come from java.sql.Types and others are literals. Interface fields are implicitly
	 * public static final, so any implementing class sees them unqualified.
	 */
	int BIGINT = -5;
	int BINARY = -2;
	int BIT = -7;
	int BLOB = 2004;
	int BOOLEAN = 16;
	int CHAR = Types.CHAR;
	int CLOB = 2005;
	int DATALINK = 70;
	int DATE = 91;
	int DECIMAL = Types.DECIMAL;
	int DISTINCT = 2001;
	int DOUBLE = Types.DOUBLE;
	int FLOAT = Types.FLOAT;
	int ROWID = -11;
	int INTEGER = 4;
	int JAVA_OBJECT = 2000;
    int LONGVARBINARY = Types.LONGVARBINARY;
	int LONGVARCHAR = Types.LONGVARCHAR;
	int NULL = 0;
	int NUMERIC = Types.NUMERIC;
	int OTHER = 1111;
	int REAL = Types.REAL;
	int REF = 2006;
	int SMALLINT = 5;
	int STRUCT = 2002;
	int TIME = 92;
	int TIMESTAMP = 93;
	int TINYINT = -6;
	int VARBINARY = -3;
	int VARCHAR = Types.VARCHAR;

	// Other type codes

	int TYPE_50 = 50;
	int TYPE_25 = 25;
	int TYPE_60 = 60;
	int TYPE_14 = 14;
	int TYPE_30 = 30;
	/**
	 * Each _ALT code has the same value as a standard code above (here 16, like BOOLEAN), so a
	 * switch cannot use both as case labels.
	 */
	int TYPE_16_ALT = 16; // Alternate definition for BOOLEAN
	int TYPE_1_ALT = 1; // Alternate definition for CHAR
	int TYPE_40 = 40;
	int TYPE_70_ALT = 70; // Alternate definition for DATALINK
	int DATE_ALT = 91; // Alternate definition for DATE
	int DECIMAL_ALT = 3; // Alternate definition for DECIMAL
	int DOUBLE_ALT = 8; // Alternate definition for DOUBLE
	int FLOAT_ALT = 6; // Alternate definition for FLOAT
	int ROWID_ALT = -11; // Alternate definition for ROWID
	int INTEGER_ALT = 4; // Alternate definition for INTEGER
	int LONGVARBINARY_ALT = -4; // Alternate definition for LONGVARBINARY
	int LONGVARCHAR_ALT = -1; // Alternate definition for LONGVARCHAR
	int NUMERIC_ALT = 2; // Alternate definition for NUMERIC
	int REAL_ALT = 7; // Alternate definition for REAL
    int TYPE_20 = 20;
    int SMALLINT_ALT = 5; // Alternate definition for SMALLINT
	int TIME_ALT = 92; // Alternate definition for TIME
	int TIMESTAMP_ALT = 93; // Alternate definition for TIMESTAMP
	int TINYINT_ALT = -6; // Alternate definition for TINYINT
	int TYPE_17 = 17;
	int TYPE_61 = 61;
	int VARCHAR_ALT = 12; // Alternate definition for VARCHAR

	// JDBC 4.0 types
	int BINARY_BLOB = -8;
	int NCHAR = -15;
	int NVARCHAR = -9;
	int LONGNVARCHAR = -16;
	int NCLOB = 2011;
	int SQLXML = 2009;

	// Further alternate type codes
	int TYPE_MINUS8_ALT = -8;
	int TYPE_MINUS9_ALT = -9;
	int TYPE_MINUS10 = -10;
	int TYPE_137 = 137;

	int TYPE_2012 = 2012;
	int TYPE_2013 = 2013;
	int TYPE_2014 = 2014;

	int TYPE_94 = 94;
	int TYPE_95 = 95;

    int TYPE_101 = 101;
    int TYPE_102 = 102;
    int TYPE_103 = 103;
    int TYPE_104 = 104;
    int TYPE_105 = 105;
    int TYPE_106 = 106;
	int TYPE_107 = 107;
	int TYPE_108 = 108;
	int TYPE_109 = 109;
	int TYPE_110 = 110;
	int TYPE_111 = 111;
	int TYPE_112 = 112;
	int TYPE_113 = 113;

	// Smallest int value
	int MIN_INT = -2147483648;
}
