package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import java.util.HashMap;

/**
 * Constants for BSON protocol.
 *
 * Class contains
 *    - byte type codes
 */
public class BsonType
{
	// For cvs identification.
	static String footprint = "$Revision$" ; //$NON-NLS-1$

	/** There is the "unknown" code. */
	public static final byte UNKNOWN_TYPE    =  0; //  0x0
	/** Double (8 byte) float type. */
	public static final byte DOUBLE_TYPE     =  1; //  0x1
	/** UTF-8 string. */
	public static final byte STRING_TYPE     =  2; //  0x2
	/** BSON Document Object. */
	public static final byte OBJECT_TYPE     =  3; //  0x3
	/** Array type. */
	public static final byte ARRAY_TYPE      =  4; //  0x4
	/** A binary type consisting of a length, sub-type and content. */
	public static final byte BINDATA_TYPE    =  5; //  0x5
	/** A type for the undefined object. */
	public static final byte UNDEFINED_TYPE  =  6; //  0x6
	/** A type for ID fields; 12 bytes. */
	public static final byte OBJECTID_TYPE   =  7; //  0x7
	/** Boolean true/false. */
	public static final byte BOOLEAN_TYPE    =  8; //  0x8
	/** Datetime - 64 bit UTC. */
	public static final byte DATE_TYPE       =  9; //  0x9
	/** Java style null - no value stored here. */
	public static final byte NULL_TYPE       = 10; //  0xA
	/** Regular expression; a cstring followed by a cstring. */
	public static final byte REGEX_TYPE      = 11; //  0xB
	/** Deprecated pointer type, contains an objectid & string name. */
	public static final byte DBPOINTER_TYPE  = 12; //  0xC
	/** Javascript Code String. */
	public static final byte JAVASCRIPT_TYPE = 13; //  0xD
	/** Symbol type. */
	public static final byte SYMBOL_TYPE     = 14; //  0xE
	/** Javascript code with a scope. */
	public static final byte JAVASCRIPT_WITH_SCOPE_TYPE = 15; //0xF
	/** 32 bit integer type. */
	public static final byte INTEGER_TYPE    = 16; // 0x10
	/** Timestamp type. */
	public static final byte TIMESTAMP_TYPE  = 17; // 0x11
	/** 64 bit binary data integer. */
	public static final byte BIGINT_TYPE     = 18; // 0x12
	/** 128 bit decimal type. */
	public static final byte DECIMAL128_TYPE = 19; // 0x13
	/** Min and Max keys are used for special cases like scanning the entire index.  */
	public static final byte MINKEY_TYPE     = -1; // 0xFF
	/** MAX key value indicator. */
	public static final byte MAXKEY_TYPE     = 127; //0x7F


	/**
	 * typeCodes lists 22 entries with indices 0..21.
	 */
	public static final int TYPE_COUNT = 21;

    /** Array of bson type names (indexed by unsigned type code). */
	private static final String TYPE_NAMES[] = new String[256];
	/**
	 * Slots with no assigned code stay null, and typeName returns null for them.
	 */
	static
	{
	    TYPE_NAMES[UNKNOWN_TYPE]               = "UNKNOWN"; //$NON-NLS-1$
	    TYPE_NAMES[DOUBLE_TYPE]                = "DOUBLE"; //$NON-NLS-1$
	    TYPE_NAMES[STRING_TYPE]                = "STRING"; //$NON-NLS-1$
	    TYPE_NAMES[OBJECT_TYPE]                = "OBJECT"; //$NON-NLS-1$
	    TYPE_NAMES[ARRAY_TYPE]                 = "ARRAY"; //$NON-NLS-1$
	    TYPE_NAMES[BINDATA_TYPE]               = "BINDATA"; //$NON-NLS-1$
	    TYPE_NAMES[UNDEFINED_TYPE]             = "UNDEFINED"; //$NON-NLS-1$
	    TYPE_NAMES[OBJECTID_TYPE]              = "OBJECTID"; //$NON-NLS-1$
	    TYPE_NAMES[BOOLEAN_TYPE]               = "BOOLEAN"; //$NON-NLS-1$
	    TYPE_NAMES[DATE_TYPE]                  = "DATE"; //$NON-NLS-1$
	    TYPE_NAMES[NULL_TYPE]                  = "NULL"; //$NON-NLS-1$
	    TYPE_NAMES[REGEX_TYPE]                 = "REGEX"; //$NON-NLS-1$
	    TYPE_NAMES[DBPOINTER_TYPE]             = "DBPOINTER"; //$NON-NLS-1$
	    TYPE_NAMES[JAVASCRIPT_TYPE]            = "JAVASCRIPT"; //$NON-NLS-1$
	    TYPE_NAMES[SYMBOL_TYPE]                = "SYMBOL"; //$NON-NLS-1$
	    TYPE_NAMES[JAVASCRIPT_WITH_SCOPE_TYPE] = "JAVASCRIPT_WITH_SCOPE"; //$NON-NLS-1$
	    TYPE_NAMES[INTEGER_TYPE]               = "INTEGER"; //$NON-NLS-1$
	    TYPE_NAMES[TIMESTAMP_TYPE]             = "TIMESTAMP"; //$NON-NLS-1$
	    TYPE_NAMES[BIGINT_TYPE]                = "BIGINT"; //$NON-NLS-1$
	    TYPE_NAMES[DECIMAL128_TYPE]            = "DECIMAL128"; //$NON-NLS-1$
	    // MINKEY is -1 as a signed byte, so it is stored at the unsigned slot 255.
	    TYPE_NAMES[255 & MINKEY_TYPE]          = "MINKEY"; //$NON-NLS-1$
	    TYPE_NAMES[MAXKEY_TYPE]                = "MAXKEY"; //$NON-NLS-1$
	}

    /** Array of type code to array indices (indexed by unsigned type code). */
    public static final int[] typeIndices = new int[256];
    static
    {
        // Codes 0..19 map to themselves, MINKEY maps to 20 and MAXKEY to 21. Every other code
        // keeps the default 0, which is the same index as UNKNOWN.
        for (int ii = 0; ii <= DECIMAL128_TYPE; ++ii)
        {
            typeIndices[ii] = ii;
        }
        // typeCodes is the inverse of this table: typeCodes[typeIndices[c & 255]] == c for every
        // listed code, so both must change together.
        typeIndices[255 & MINKEY_TYPE] = 20;
        typeIndices[MAXKEY_TYPE]       = 21;
    }

    /** Array of type code values (indexed by array index). */
    public static final byte[] typeCodes =
    {
        UNKNOWN_TYPE,     // 0
        DOUBLE_TYPE,      // 1
        STRING_TYPE,      // 2
        OBJECT_TYPE,      // 3
        ARRAY_TYPE,       // 4
        BINDATA_TYPE,     // 5
        UNDEFINED_TYPE,   // 6
        OBJECTID_TYPE,    // 7
        BOOLEAN_TYPE,     // 8
        DATE_TYPE,        // 9
        NULL_TYPE,        // 10
        REGEX_TYPE,       // 11
        DBPOINTER_TYPE,   // 12
        JAVASCRIPT_TYPE,  // 13
        SYMBOL_TYPE,      // 14
        JAVASCRIPT_WITH_SCOPE_TYPE,      // 15
        INTEGER_TYPE,     // 16
        TIMESTAMP_TYPE,   // 17
        BIGINT_TYPE,      // 18
        DECIMAL128_TYPE,  // 19
        MINKEY_TYPE,      // -1
        MAXKEY_TYPE       // 127
    };

    /**
     * Mapping of type names to type codes.
     */
    public static final HashMap<String,Integer> typeCodesByName = new HashMap<String,Integer>();
    static {
        typeCodesByName.put("UNKNOWN",                  (int) UNKNOWN_TYPE);
        typeCodesByName.put("DOUBLE",                   (int) DOUBLE_TYPE);
        typeCodesByName.put("STRING",                   (int) STRING_TYPE);
        // An alias, so name-to-code lookups are not the exact inverse of typeName.
        typeCodesByName.put("LONGVARCHAR",              (int) STRING_TYPE);
        typeCodesByName.put("OBJECT",                   (int) OBJECT_TYPE);
        typeCodesByName.put("ARRAY",                    (int) ARRAY_TYPE);
        typeCodesByName.put("BINDATA",                  (int) BINDATA_TYPE);
        typeCodesByName.put("UNDEFINED",                (int) UNDEFINED_TYPE);
        typeCodesByName.put("OBJECTID",                 (int) OBJECTID_TYPE);
        typeCodesByName.put("BOOLEAN",                  (int) BOOLEAN_TYPE);
        typeCodesByName.put("DATE",                     (int) DATE_TYPE);
        typeCodesByName.put("NULL",                     (int) NULL_TYPE);
        typeCodesByName.put("REGEX",                    (int) REGEX_TYPE);
        typeCodesByName.put("DBPOINTER",                (int) DBPOINTER_TYPE);
        typeCodesByName.put("JAVASCRIPT",               (int) JAVASCRIPT_TYPE);
        typeCodesByName.put("SYMBOL",                   (int) SYMBOL_TYPE);
        typeCodesByName.put("JAVASCRIPT_WITH_SCOPE",    (int) JAVASCRIPT_WITH_SCOPE_TYPE);
        typeCodesByName.put("INTEGER",                  (int) INTEGER_TYPE);
        typeCodesByName.put("TIMESTAMP",                (int) TIMESTAMP_TYPE);
        typeCodesByName.put("BIGINT",                   (int) BIGINT_TYPE);
        typeCodesByName.put("DECIMAL128",               (int) DECIMAL128_TYPE);
        // Stored unsigned, so typeCodeOf("MINKEY") returns 255. Casting it back to byte gives -1.
        typeCodesByName.put("MINKEY",                   255 & MINKEY_TYPE);    // unsigned code 255
        typeCodesByName.put("MAXKEY",                   (int) MAXKEY_TYPE);
    }

    /**
     * Check whether a type holds embedded elements.
     *
     * @param type
     * @return true for object and array types
     */
    public static final boolean isContainerType(byte type)
    {
    	// Objects and arrays share the embedded-document layout.
    	return  (type == BsonType.OBJECT_TYPE ||  (type == BsonType.ARRAY_TYPE));
    }

    /**
     * Find the BSON type name given the numeric type.
     *
     * @param type
     * @return the type name, or null for an unassigned code
     */
    public static final String typeName(byte type)
    {
        // Masking keeps negative codes in range: MINKEY (-1) reads slot 255.
        return TYPE_NAMES[255 & (int) type];
    }

    /**
     * Find the BSON type code for a given name.
     *
     * @param name
     * @return the type code
     */
    public static final int typeCodeOf(String name)
    {
        // For a name not in the map, get returns null and the unboxing cast throws
        // NullPointerException.
        return (int) typeCodesByName.get(name);
    }


	// Wire protocol opcodes.
	public static final int OP_REPLY  = 1;
	/**
	 * MongoDB wire protocol opcodes.
	 */
	public static final int OP_UPDATE = 2001;
	public static final int OP_INSERT = 2002;
	public static final int OP_RESERVED = 2003;
	public static final int OP_QUERY  = 2004;
	public static final int OP_GET_MORE = 2005;
	public static final int OP_DELETE = 2006;
	public static final int OP_KILL_CURSORS = 2007;
	public static final int OP_COMMAND = 2010;
	public static final int OP_COMMAND_REPLY = 2011;
	public static final int OP_COMPRESSED = 2012;
	public static final int OP_MSG = 2013;

	public static final int COLLECTION_KIND_0 = 0;
	public static final int COLLECTION_KIND_1 = 1;
	public static final int COLLECTION_KIND_2 = 2;

	/** Type name of a MongoDB view. */
    public static final String VIEW_TYPE = "view"; //$NON-NLS-1$

	// Binary subtypes.
	public static final byte GENERIC_SUBTYPE = 0;
	/**
	 * BSON binary subtype codes.
	 */
	public static final byte FUNCTION_SUBTYPE = 1;
	public static final byte OLD_BINARY_SUBTYPE = 2;
	public static final byte OLD_UUID_SUBTYPE = 3;
	public static final byte UUID_SUBTYPE = 4;
	public static final byte MD5_SUBTYPE = 5;
	/**
	 * The signed byte for 0x80.
	 */
	public static final byte USER_DEFINED_SUBTYPE = -128;

	public static final int ZERO_VALUE = 0;
	public static final int ONE_VALUE = 1;
	public static final int NEGATIVE_ONE_VALUE = -1;

}
