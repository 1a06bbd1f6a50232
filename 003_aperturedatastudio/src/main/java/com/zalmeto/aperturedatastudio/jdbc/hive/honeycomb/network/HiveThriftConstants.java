/*
 * Holds the fixed values a Hive Thrift client works with: integer and byte codes, enums for server
 * version, type index, operation state and protocol version, and byte arrays holding the ASCII
 * codes of type names, table type names, configuration keys, literals and call headers. Several
 * groups are only correct together. TYPE_NAME_TABLE follows TypeIndex order. Each *_TYPE_ID equals
 * the ordinal of the TypeIndex constant with the same type. Each *_CALL_HEADER ends with exactly
 * the bytes of its *_METHOD_NAME. The only code that runs is OperationState.fromOrdinal, which
 * turns a number into an enum constant.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

@SuppressWarnings({"java:S114"})
public class HiveThriftConstants {

    static private String footprint = "$Revision$";

    // Values repeat across the letter groups (INT_CODE_A1, INT_CODE_B1 and INT_CODE_C1 are all 1),
    // so a number on its own cannot show which constant produced it; compare against the constant
    // of the group you mean.
    public static final int INT_CODE_A0 = 0;
    public static final int INT_CODE_A1 = 1;
    public static final int INT_CODE_A2 = 2;
    public static final int INT_CODE_A3 = 3;
    public static final int INT_CODE_A4 = 4;
    public static final int INT_CODE_B0 = 0;
    public static final int INT_CODE_B1 = 1;
    public static final int INT_CODE_B2 = 2;
    public static final int INT_CODE_B3 = 3;
    public static final int INT_CODE_B4 = 4;
    public static final int INT_CODE_B6 = 6;
    public static final int INT_CODE_C1 = 1;
    public static final int INT_CODE_C2 = 2;
    public static final int INT_CODE_C3 = 3;
    public static final int INT_CODE_C4 = 4;
    public static final int INT_CODE_C5 = 5;
    public static final int INT_CODE_C6 = 6;
    public static final int INT_CODE_C7 = 7;
    public static final int INT_CODE_C8 = 8;
    public static final int INT_CODE_17 = 17;
    public static final int INT_CODE_18 = 18;
    public static final byte BYTE_CODE_1 = (byte) 1;
    public static final byte BYTE_CODE_2 = (byte) 2;
    public static final byte BYTE_CODE_3 = (byte) 3;
    public static final byte BYTE_CODE_4 = (byte) 4;
    public static final byte BYTE_CODE_5 = (byte) 5;

    // Ordinals run from 0 for HIVE_PROTO_UNKNOWN to 3 for HIVE_SERVER2C; the comma after the last
    // constant is legal Java and adds no constant.
    public enum HiveServerVersion {

        HIVE_PROTO_UNKNOWN, HIVE_SERVER1_NOT_SUPPORTED, HIVE_SERVER2, HIVE_SERVER2C,
    }

    // -32767 is one above Short.MIN_VALUE (-32768), so negating it gives 32767, which still fits
    // in a short.
    public static final short MIN_SHORT_VALUE = -32767;  // never zero

    // The three orientation codes are distinct shorts starting at 1; none of them is 0.
    public static final short FETCH_PRIOR_ORIENTATION    = 1;
    public static final short FETCH_RELATIVE_ORIENTATION = 2;
    public static final short FETCH_ABSOLUTE_ORIENTATION = 3;

    // Declaration order matters because TYPE_NAME_TABLE is read by ordinal: INT_TYPE_INDEX has
    // ordinal 3, and TYPE_NAME_TABLE[3] is INT_TYPE_NAME ("int"). Both the enum and the table have
    // 21 entries, so adding, removing or moving a constant needs the same change in the table.
    public enum TypeIndex {

        BOOLEAN_TYPE_INDEX,
        TINYINT_TYPE_INDEX,
        SMALLINT_TYPE_INDEX,
        INT_TYPE_INDEX,
        BIGINT_TYPE_INDEX,
        FLOAT_TYPE_INDEX,
        DOUBLE_TYPE_INDEX,
        STRING_TYPE_INDEX,
        TIMESTAMP_TYPE_INDEX,
        BINARY_TYPE_INDEX,
        ARRAY_TYPE_INDEX,
        MAP_TYPE_INDEX,
        STRUCT_TYPE_INDEX,
        UNION_TYPE_INDEX,
        USER_DEFINED_TYPE_INDEX,
        DECIMAL_TYPE_INDEX,
        NULL_TYPE_INDEX,
        DATE_TYPE_INDEX,
        VARCHAR_TYPE_INDEX,
        CHAR_TYPE_INDEX,
        VOID_TYPE_INDEX
    }

    // Each id equals the ordinal of the TypeIndex constant for the same type; for example,
    // DOUBLE_TYPE_ID is 6 and DOUBLE_TYPE_INDEX has ordinal 6. No id is defined for ordinals 1
    // (tinyint), 5 (float), 7 (string) or anything above 15.
    public static final byte BOOLEAN_TYPE_ID = (byte) 0;
    public static final byte SMALLINT_TYPE_ID = (byte) 2;
    public static final byte INT_TYPE_ID = (byte) 3;
    public static final byte BIGINT_TYPE_ID = (byte) 4;
    public static final byte DOUBLE_TYPE_ID = (byte) 6;
    public static final byte TIMESTAMP_TYPE_ID = (byte) 8;
    public static final byte BINARY_TYPE_ID = (byte) 9;
    public static final byte ARRAY_TYPE_ID = (byte) 10;
    public static final byte MAP_TYPE_ID = (byte) 11;
    public static final byte STRUCT_TYPE_ID = (byte) 12;
    public static final byte UNION_TYPE_ID = (byte) 13;
    public static final byte USER_DEFINED_TYPE_ID = (byte) 14;
    public static final byte DECIMAL_TYPE_ID = (byte) 15;

    // Each name holds the ASCII bytes of a lowercase keyword, so a byte-for-byte comparison will
    // not match "INT" or "Int" against INT_TYPE_NAME.
    public static final byte[] BIGINT_TYPE_NAME = {'b','i','g','i','n','t'};
    public static final byte[] BINARY_TYPE_NAME = {'b','i','n','a','r','y'};
    public static final byte[] BOOLEAN_TYPE_NAME = {'b','o','o','l','e','a','n'};
    public static final byte[] DOUBLE_TYPE_NAME = {'d','o','u','b','l','e'};
    public static final byte[] FLOAT_TYPE_NAME = {'f','l','o','a','t'};
    public static final byte[] INT_TYPE_NAME = {'i','n','t'};
    public static final byte[] SMALLINT_TYPE_NAME = {'s','m','a','l','l','i','n','t'};
    public static final byte[] STRING_TYPE_NAME = {'s','t','r','i','n','g'};
    public static final byte[] TIMESTAMP_TYPE_NAME = {'t','i','m','e','s','t','a','m','p'};
    public static final byte[] TINYINT_TYPE_NAME = {'t','i','n','y','i','n','t'};
    public static final byte[] VARCHAR_TYPE_NAME = {'v','a','r','c','h','a','r'};
    public static final byte[] ARRAY_TYPE_NAME = {'a','r','r','a','y'};
    public static final byte[] MAP_TYPE_NAME = {'m','a','p'};
    public static final byte[] UNION_TYPE_NAME = {'u','n','i','o','n'};
    public static final byte[] STRUCT_TYPE_NAME = {'s','t','r','u','c','t'};
    public static final byte[] USER_DEFINED_TYPE_NAME = {'u','s','e','r','d','e','f','i','n','e','d'};
    public static final byte[] DECIMAL_TYPE_NAME = {'d','e','c','i','m','a','l'};
    // NULL_TYPE_NAME has the same four bytes as NULL_LITERAL_LOWER, but it is a separate array
    // object.
    public static final byte[] NULL_TYPE_NAME = {'n','u','l','l'};
    public static final byte[] DATE_TYPE_NAME = {'d','a','t','e'};
    public static final byte[] CHAR_TYPE_NAME = {'c','h','a','r'};
    public static final byte[] VOID_TYPE_NAME = {'v','o','i','d'};

    /**
     * Type names in the order of {@link TypeIndex}.
     */

    public static final byte[][] TYPE_NAME_TABLE ={
            BOOLEAN_TYPE_NAME,
            TINYINT_TYPE_NAME,
            SMALLINT_TYPE_NAME,
            INT_TYPE_NAME,
            BIGINT_TYPE_NAME,
            FLOAT_TYPE_NAME,
            DOUBLE_TYPE_NAME,
            STRING_TYPE_NAME,
            TIMESTAMP_TYPE_NAME,
            BINARY_TYPE_NAME,
            ARRAY_TYPE_NAME,
            MAP_TYPE_NAME,
            STRUCT_TYPE_NAME,
            UNION_TYPE_NAME,
            USER_DEFINED_TYPE_NAME,
            DECIMAL_TYPE_NAME,
            NULL_TYPE_NAME,
            DATE_TYPE_NAME,
            VARCHAR_TYPE_NAME,
            CHAR_TYPE_NAME,
            VOID_TYPE_NAME};

    public static final byte[] HIVE_PROXY_USER_KEY = {'h','i','v','e','.','s','e','r','v','e','r','2','.','p','r','o','x','y','.','u','s','e','r'};

    // Each call header is the prefix {-128, 1, 0, 1}, the name length as a big-endian int, then the method name.
    public static final byte[] EXECUTE_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 7,
        'e','x','e','c','u','t','e'};
    // Each *_METHOD_NAME repeats the last bytes of its *_CALL_HEADER, so a header is always 8
    // bytes longer than its name. If you rename a method, change both arrays and the length byte.
    public static final byte[] EXECUTE_METHOD_NAME = {'e','x','e','c','u','t','e'};
    // Worked example: "getSchema" has 9 characters, so the length bytes are 0,0,0,9 and the header
    // is 4 + 4 + 9 = 17 bytes.
    public static final byte[] GET_SCHEMA_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 9,
        'g','e','t','S','c','h','e','m','a'};
    public static final byte[] GET_SCHEMA_METHOD_NAME = {'g','e','t','S','c','h','e','m','a'};
    public static final byte[] FETCH_N_CALL_HEADER= {-128, 1, 0, 1, 0, 0, 0, 6,
        'f','e','t','c','h','N'};
    public static final byte[] FETCH_N_METHOD_NAME = {'f','e','t','c','h','N'};

    public static final byte[] CLEAN_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 5,
        'c','l','e','a','n'};
    public static final byte[] CLEAN_METHOD_NAME = {'c','l','e','a','n'};

    // The four bytes before "PLAIN" hold its length, 5, in big-endian order, like the call
    // headers. The two arrays differ only in their last byte.
    public static final byte[] PLAIN_AUTH_CODE_5 = {1, 0, 0, 0, 5, 'P','L','A','I','N', 5};
    public static final byte[] PLAIN_AUTH_CODE_2 = {1, 0, 0, 0, 5, 'P','L','A','I','N', 2};

    // From here on the method names are capitalized (OpenSession, not openSession), unlike the
    // lowercase execute, getSchema, fetchN and clean above. The header bytes must match each name
    // exactly, including case.
    public static final byte[] OPEN_SESSION_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 11,
        'O','p','e','n','S','e','s','s','i','o','n'};
    public static final byte[] OPEN_SESSION_METHOD_NAME = {'O','p','e','n','S','e','s','s','i','o','n'};

    public static final byte[] CLOSE_SESSION_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 12,
        'C','l','o','s','e','S','e','s','s','i','o','n'};
    public static final byte[] CLOSE_SESSION_METHOD_NAME = {'C','l','o','s','e','S','e','s','s','i','o','n'};

    // Every name in this class is at most 21 characters long, which is why the first three length
    // bytes are always 0. A name longer than 255 characters would need more than the last length
    // byte.
    public static final byte[] GET_DELEGATION_TOKEN_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 18,
        'G','e','t','D','e','l','e','g','a','t','i','o','n','T','o','k','e','n'};
    public static final byte[] GET_DELEGATION_TOKEN_METHOD_NAME = {'G','e','t','D','e','l','e','g','a','t','i','o','n','T','o','k','e','n'};
    public static final byte[] CANCEL_DELEGATION_TOKEN_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 21,
        'C','a','n','c','e','l','D','e','l','e','g','a','t','i','o','n','T','o','k','e','n'};
    public static final byte[] CANCEL_DELEGATION_TOKEN_METHOD_NAME = {'C','a','n','c','e','l','D','e','l','e','g','a','t','i','o','n','T','o','k','e','n'};
    public static final byte[] RENEW_DELEGATION_TOKEN_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 20,
        'R','e','n','e','w','D','e','l','e','g','a','t','i','o','n','T','o','k','e','n'};
    public static final byte[] RENEW_DELEGATION_TOKEN_METHOD_NAME = {'R','e','n','e','w','D','e','l','e','g','a','t','i','o','n','T','o','k','e','n'};
    public static final byte[] EXECUTE_STATEMENT_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 16,
        'E','x','e','c','u','t','e','S','t','a','t','e','m','e','n','t'};
    public static final byte[] EXECUTE_STATEMENT_METHOD_NAME = {'E','x','e','c','u','t','e','S','t','a','t','e','m','e','n','t'};
    public static final byte[] READY_STATEMENT_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 14,
        'R','e','a','d','y','S','t','a','t','e','m','e','n','t'};
    public static final byte[] READY_STATEMENT_METHOD_NAME = {'R','e','a','d','y','S','t','a','t','e','m','e','n','t'};
    public static final byte[] EXECUTE_READY_STATEMENT_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 21,
        'E','x','e','c','u','t','e','R','e','a','d','y','S','t','a','t','e','m','e','n','t'};
    public static final byte[] EXECUTE_READY_STATEMENT_METHOD_NAME = {'E','x','e','c','u','t','e','R','e','a','d','y','S','t','a','t','e','m','e','n','t'};
    public static final byte[] CANCEL_STATEMENT_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 15,
        'C','a','n','c','e','l','S','t','a','t','e','m','e','n','t'};
    public static final byte[] CANCEL_STATEMENT_METHOD_NAME = {'C','a','n','c','e','l','S','t','a','t','e','m','e','n','t'};
    public static final byte[] CLOSE_OPERATION_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 14,
        'C','l','o','s','e','O','p','e','r','a','t','i','o','n'};
    public static final byte[] CLOSE_OPERATION_METHOD_NAME = {'C','l','o','s','e','O','p','e','r','a','t','i','o','n'};
    public static final byte[] GET_RESULT_SET_METADATA_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 20,
        'G','e','t','R','e','s','u','l','t','S','e','t','M','e','t','a','d','a','t','a'};
    public static final byte[] GET_RESULT_SET_METADATA_METHOD_NAME = {'G','e','t','R','e','s','u','l','t','S','e','t','M','e','t','a','d','a','t','a'};
    public static final byte[] FETCH_RESULTS_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 12,
        'F','e','t','c','h','R','e','s','u','l','t','s'};
    public static final byte[] FETCH_RESULTS_METHOD_NAME = {'F','e','t','c','h','R','e','s','u','l','t','s'};
    public static final byte[] GET_INFO_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 7,
        'G','e','t','I','n','f','o'};
    public static final byte[] GET_INFO_METHOD_NAME = {'G','e','t','I','n','f','o'};
    public static final byte[] GET_TABLES_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 9,
        'G','e','t','T','a','b','l','e','s'};
    public static final byte[] GET_TABLES_METHOD_NAME = {'G','e','t','T','a','b','l','e','s'};

    // These seven names use spaces between words (for example "SYSTEM TABLE"), which is the
    // spelling JDBC uses for table types.
    public static final byte[] TABLE_TYPE_NAME = {'T','A','B','L','E'};
    public static final byte[] VIEW_TYPE_NAME =  {'V','I','E','W'};
    public static final byte[] SYSTEM_TABLE_TYPE_NAME = {'S','Y','S','T','E','M',' ','T','A','B','L','E'};
    public static final byte[] GLOBAL_TEMPORARY_TYPE_NAME = {'G','L','O','B','A','L',' ','T','E','M','P','O','R','A','R','Y'};
    public static final byte[] LOCAL_TEMPORARY_TYPE_NAME = {'L','O','C','A','L',' ','T','E','M','P','O','R','A','R','Y'};
    public static final byte[] ALIAS_TYPE_NAME = {'A','L','I','A','S'};
    public static final byte[] SYNONYM_TYPE_NAME = {'S','Y','N','O','N','Y','M'};
    // These four names join words with underscores instead of spaces, so they never compare equal
    // to the spaced names above.
    public static final byte[] MANAGED_TABLE_TYPE_NAME = {'M','A','N','A','G','E','D','_','T','A','B','L','E'};
    public static final byte[] EXTERNAL_TABLE_TYPE_NAME = {'E','X','T','E','R','N','A','L','_','T','A','B','L','E'};
    public static final byte[] VIRTUAL_VIEW_TYPE_NAME = {'V','I','R','T','U','A','L','_','V','I','E','W'};
    public static final byte[] INDEX_TABLE_TYPE_NAME = {'I','N','D','E','X','_','T','A','B','L','E'};

    public static final byte[] GET_COLUMNS_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 10,
        'G','e','t','C','o','l','u','m','n','s'};
    public static final byte[] GET_COLUMNS_METHOD_NAME = {'G','e','t','C','o','l','u','m','n','s'};
    public static final byte[] CHARACTER_MAXIMUM_LENGTH_KEY = {'c','h','a','r','a','c','t','e','r','M','a','x','i','m','u','m','L','e','n','g','t','h'};
    public static final byte[] PRECISION_KEY = {'p','r','e','c','i','s','i','o','n'};
    public static final byte[] SCALE_KEY = {'s','c','a','l','e'};
    public static final byte[] GET_CATALOGS_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 11,
        'G','e','t','C','a','t','a','l','o','g','s'};
    public static final byte[] GET_CATALOGS_METHOD_NAME = {'G','e','t','C','a','t','a','l','o','g','s'};
    public static final byte[] GET_PRIMARY_KEYS_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 14,
        'G','e','t','P','r','i','m','a','r','y','K','e','y','s'};
    public static final byte[] GET_PRIMARY_KEYS_METHOD_NAME = {'G','e','t','P','r','i','m','a','r','y','K','e','y','s'};
    public static final byte[] CANCEL_OPERATION_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 15,
        'C','a','n','c','e','l','O','p','e','r','a','t','i','o','n'};
    public static final byte[] CANCEL_OPERATION_METHOD_NAME = {'C','a','n','c','e','l','O','p','e','r','a','t','i','o','n'};
    public static final byte[] GET_OPERATION_STATUS_CALL_HEADER = {-128, 1, 0, 1, 0, 0, 0, 18,
        'G','e','t','O','p','e','r','a','t','i','o','n','S','t','a','t','u','s'};
    public static final byte[] GET_OPERATION_STATUS_METHOD_NAME = {'G','e','t','O','p','e','r','a','t','i','o','n','S','t','a','t','u','s'};
    public static final byte[] DEFAULT_ORDER_BY_LIMIT_KEY = {'D','E','F','A','U','L','T','_','O','R','D','E','R','_','B','Y','_','L','I','M','I','T'};

    public static final byte[] IMPALA_DOAS_USER_KEY = {'i','m','p','a','l','a','.','d','o','a','s','.','u','s','e','r'};
    // Null has a lowercase and an uppercase form, while true and false have only a lowercase form.
    // A mixed-case spelling such as "Null" or "TRUE" matches none of these arrays byte for byte.
    public static final byte[] NULL_LITERAL_LOWER = {'n','u','l','l'};
    public static final byte[] NULL_LITERAL_UPPER = {'N','U','L','L'};
    public static final byte[] TRUE_LITERAL = {'t','r','u','e'};
    public static final byte[] FALSE_LITERAL = {'f','a','l','s','e'};

    // fromOrdinal maps numbers by declaration position, so inserting or reordering constants
    // changes how every incoming number is read.
    public enum OperationState {

        INITIALIZED_STATE,
        RUNNING_STATE,
        FINISHED_STATE,
        CANCELED_STATE,
        CLOSED_STATE,
        ERROR_STATE,
        UKNOWN_STATE,
        PENDING_STATE,
        TIMEDOUT_STATE;

        /**
         * Numbers outside 0..8 give UKNOWN_STATE; for example, 9 and -1 both do. Ordinal 6 also
         * gives UKNOWN_STATE directly, so that result does not show whether the input was in
         * range.
         */
        public static OperationState fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : UKNOWN_STATE;
        }
    }

    // V1 has ordinal 0, so each constant's ordinal is its version suffix minus one; V11 is ordinal
    // 10.
    public enum ProtocolVersion {
        QE_HIVE_CLI_SERVICE_PROTOCOL_V1,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V2,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V3,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V4,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V5,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V6,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V7,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V8,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V9,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V10,
        QE_HIVE_CLI_SERVICE_PROTOCOL_V11
    }
}
