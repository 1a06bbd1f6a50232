package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.Types;

/**
 * The SQL types of the service's data types.
 * <p>
 * A type code is the position of the service's data type in soap.DataType (BASE64_BINARY 0 ...
 * ID 9 ... OBJECT 20, STRING 22 ...), plus LONG_STRING 26 for a string too long for VARCHAR.
 * The arrays below are indexed by type code.
 */
public class RightNowTypes {

    /** Type codes used by name. */
    static final int ID = 9;
    static final int NAMED_ID = 15;
    static final int NAMED_ID_HIERARCHY = 18;
    static final int OBJECT = 20;
    static final int OBJECT_LIST = 21;
    static final int STRING = 22;
    static final int LONG_STRING = 26;

    /** The service's names of the data types, by type code. */
    static final String[] NAMES = {
        "BASE64_BINARY", "BOOLEAN", "BOOLEAN_LIST", "DATE", "DATE_LIST", "DATETIME", "DATETIME_LIST",
        "DECIMAL", "DECIMAL_LIST", "ID", "ID_LIST", "INTEGER", "INTEGER_LIST", "LONG", "LONG_LIST",
        "NAMED_ID", "NAMED_ID_DELTA_LIST", "NAMED_ID_LIST", "NAMED_ID_HIERARCHY", "NAMED_ID_HIERARCHY_LIST",
        "OBJECT", "OBJECT_LIST", "STRING", "STRING_LIST", "FIXEDPOINT_DECIMAL", "FIXEDPOINT_DECIMAL_LIST",
        "LONG_STRING"
    };

    /** java.sql.Types of the type codes; OTHER for lists and objects, which are no columns. */
    private static final int[] SQL_TYPES = {
        Types.LONGVARBINARY, Types.BOOLEAN, Types.OTHER, Types.DATE, Types.OTHER, Types.TIMESTAMP, Types.OTHER,
        Types.DECIMAL, Types.OTHER, Types.BIGINT, Types.OTHER, Types.INTEGER, Types.OTHER, Types.BIGINT, Types.OTHER,
        Types.BIGINT, Types.OTHER, Types.OTHER, Types.BIGINT, Types.OTHER,
        Types.OTHER, Types.OTHER, Types.VARCHAR, Types.OTHER, Types.DECIMAL, Types.OTHER,
        Types.LONGVARCHAR
    };

    /**
     * Where the precision of a column comes from: 1 the column's own length, 2 the column's
     * scale, 3 the type's fixed precision, 0 none.
     */
    public static final int[] CATEGORIES = {
        1, 3, 0, 3, 0, 3, 0,
        2, 0, 3, 0, 3, 0, 3, 0,
        3, 0, 0, 3, 0,
        0, 0, 1, 0, 2, 0,
        1
    };

    /** Fixed precision of the types: digits of numbers, characters of dates and values. */
    public static final int[] PRECISIONS = {
        1048576, 1, 0, 10, 0, 23, 0,
        28, 0, 19, 0, 10, 0, 19, 0,
        19, 0, 0, 19, 0,
        0, 0, 255, 0, 18, 0,
        1048576
    };

    /** Length in characters of a value of the type. */
    public static final int[] LENGTHS = {
        1048576, 5, 0, 10, 0, 23, 0,
        30, 0, 20, 0, 11, 0, 20, 0,
        20, 0, 0, 20, 0,
        0, 0, 255, 0, 20, 0,
        1048576
    };

    /** How far the type can be searched, as DatabaseMetaData reports it. */
    public static final int[] FLAGS = {
        DatabaseMetaData.typePredNone, DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone,
        DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone, DatabaseMetaData.typePredBasic,
        DatabaseMetaData.typePredNone, DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone,
        DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone, DatabaseMetaData.typePredBasic,
        DatabaseMetaData.typePredNone, DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone,
        DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone, DatabaseMetaData.typePredNone,
        DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone,
        DatabaseMetaData.typePredNone, DatabaseMetaData.typePredNone, DatabaseMetaData.typeSearchable,
        DatabaseMetaData.typePredNone, DatabaseMetaData.typePredBasic, DatabaseMetaData.typePredNone,
        DatabaseMetaData.typePredChar
    };

    /** An ID is never null. */
    public static final boolean[] NULLABLE_FLAGS = new boolean[NAMES.length];

    /** IDs are given by the service; lists and objects can't be written as columns. */
    public static final boolean[] READ_ONLY_FLAGS = new boolean[NAMES.length];

    public static final boolean[] SEARCHABLE_FLAGS = new boolean[NAMES.length];

    static {
        for (int code = 0; code < NAMES.length; code++) {
            NULLABLE_FLAGS[code] = code != ID;
            READ_ONLY_FLAGS[code] = code == ID || SQL_TYPES[code] == Types.OTHER;
            SEARCHABLE_FLAGS[code] = FLAGS[code] != DatabaseMetaData.typePredNone;
        }
    }

    /** The SQL name of a java.sql.Types code, e.g. 12 gives VARCHAR; null for an unknown code. */
    public static String getTypeName(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The service's name of the type code. */
    public static String typeName(int code) {
        return NAMES[code];
    }

    /**
     * The type code of a data type name, compared without case, blanks and underscores, e.g.
     * "DateTime" or "DATE_TIME" give DATETIME. A name that is no data type, such as a class
     * name, is taken as a string.
     */
    public static int typeCodeOf(String name) {
        if (name == null)
            return STRING;
        String key = normalize(name);
        for (int code = 0; code < NAMES.length; code++) {
            if (normalize(NAMES[code]).equals(key))
                return code;
        }
        return STRING;
    }

    private static String normalize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_' && c != ' ')
                sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** Longest string that is still a VARCHAR; a longer one is a LONG_STRING. */
    static final long MAX_VARCHAR_LENGTH = 4000;

    /**
     * The type code of a data type of the service (a soap.DataType, whose position is its type
     * code) and the longest length of its values, which may be null.
     */
    public static int typeCodeFor(Enum<?> dataType, Long maxLength) {
        int code = dataType.ordinal();
        if (code == STRING && maxLength != null && maxLength > MAX_VARCHAR_LENGTH)
            return LONG_STRING;
        return code;
    }

    /** The java.sql.Types code of a data type of the service. */
    public static int sqlTypeFor(Enum<?> dataType, Long maxLength) {
        return SQL_TYPES[typeCodeFor(dataType, maxLength)];
    }

    public static int sqlTypeFor(Enum<?> dataType) {
        return sqlTypeFor(dataType, null);
    }

    /** The type code of a field's native type name. */
    public static int toDataType(String nativeType) {
        return typeCodeOf(nativeType);
    }

    /** The java.sql.Types code of the type code. */
    public static int sqlType(int code) {
        return SQL_TYPES[code];
    }

    public static int sqlTypeOf(int code) {
        return SQL_TYPES[code];
    }

    /** Scale of a value of the type: 2 for a fixed-point decimal, 6 for a decimal, else 0. */
    public static int scale(int code) {
        switch (code) {
        case 24:
            return 2;
        case 7:
            return 6;
        default:
            return 0;
        }
    }

    /** Longest name of a table or column. */
    public static int maxNameLength() {
        return 128;
    }

    /** True when a column of the type can be read and written: no list or object. */
    public static boolean isSupportedType(int code) {
        return code >= 0 && code < NAMES.length && SQL_TYPES[code] != Types.OTHER;
    }

    public static boolean isCharacterType(int code) {
        return code == STRING || code == LONG_STRING;
    }

    /** True for the types that identify an object: ID, named ID and named ID hierarchy. */
    public static boolean isIdentifierType(int code) {
        return code == ID || code == NAMED_ID || code == NAMED_ID_HIERARCHY;
    }

    public static boolean isObjectType(int code) {
        return code == OBJECT || code == OBJECT_LIST;
    }

    /** True for a type whose value is one column. */
    public static boolean isSimpleType(int code) {
        return isSupportedType(code);
    }

    /** True when the class name, e.g. "String" or "DateTime", is a simple data type. */
    public static boolean isSimpleTypeName(String className) {
        if (className == null)
            return false;
        String key = normalize(className);
        for (int code = 0; code < NAMES.length; code++) {
            if (normalize(NAMES[code]).equals(key))
                return isSimpleType(code);
        }
        return false;
    }

    /** True for a path element that is an index, such as the 2 of "Emails.2.Address". */
    public static boolean isNumericName(String element) {
        if (element == null || element.length() == 0)
            return false;
        for (int i = 0; i < element.length(); i++) {
            if (!Character.isDigit(element.charAt(i)))
                return false;
        }
        return true;
    }

    /** True for the classes of named values, such as NamedID and NamedIDHierarchy. */
    public static boolean isNamedType(String className) {
        return className != null && className.startsWith("Named");
    }

    /** True for an attribute whose value is an object or a list of objects. */
    public static boolean isComplexAttribute(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataAttribute attribute) {
        String name = attribute.getDataTypeName();
        if (name == null && attribute.getDataType() != null)
            name = attribute.getDataType().getTypeName();
        return name != null && isObjectType(typeCodeOf(name));
    }

    /** True for the metadata class of a named value, such as NamedID. */
    public static boolean isNamedIdMeta(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataClass metaDataClass) {
        return metaDataClass.getName() != null && isNamedType(metaDataClass.getName().getTypeName());
    }

    /** The codec that reads and writes values of the java.sql.Types code. */
    public static com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.AbstractSoapValueCodec createCodec(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.BooleanType.INSTANCE;
            case Types.DATE:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DateType.INSTANCE;
            case Types.TIMESTAMP:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DateTimeType.INSTANCE;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DecimalType.INSTANCE;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.IntegerType.INSTANCE;
            case Types.BIGINT:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.LongType.INSTANCE;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.Base64BinaryType.INSTANCE;
            default:
                return com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.StringValueHandler.INSTANCE;
        }
    }
}
