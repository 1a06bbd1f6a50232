/*
 * Holds the shared text-collation instances: the fixed binary, Unicode and none collations from
 * Collation, plus one default collation created at class load and made case-insensitive. The
 * static block also puts all four into a map keyed by integer id, with the default at id 2.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.Collation;

import java.util.HashMap;
import java.util.Map;

public class CollationRegistry
{
    private final static TextTraits defaultCollation = createDefaultCollation();

    private final static Map<Integer,TextTraits> collations;

    public static TextTraits getBinaryCollation()
    {
        return Collation.BINARY;
    }

    public static TextTraits getUnicodeCollation()
    {
        return Collation.UNICODE;
    }

    public static TextTraits getNoneCollation()
    {
        return Collation.NONE;
    }

    public static TextTraits getDefaultCollation()
    {
        return defaultCollation;
    }

	public static Collation createDefaultCollation()
	{
		return Collation.createDefault();
	}

	private final static int DEFAULT_ID = 2;

    static {
		// Static initializers run in textual order, so the defaultCollation field is already set
		// here and this flag change applies to the instance that getDefaultCollation returns.
		defaultCollation.setCaseSensitive(false);
		collations = new HashMap<Integer,TextTraits>();
		collations.put (0, Collation.BINARY);
		collations.put (1, Collation.UNICODE);
		collations.put (DEFAULT_ID, defaultCollation);
		collations.put (3, Collation.NONE);
	}
	
}
