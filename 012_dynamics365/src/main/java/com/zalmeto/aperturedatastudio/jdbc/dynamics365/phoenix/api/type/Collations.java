package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.SqlCollation;

/** The well-known collations. */
public final class Collations
{
    private Collations()
    {
    }

    public static Collation defaultCollation()
    {
        return SqlCollation.DEFAULT_COLLATION;
    }

    public static Collation ignoreCase()
    {
        return SqlCollation.IGNORE_CASE_COLLATION;
    }

    public static Collation unicode()
    {
        return SqlCollation.UNICODE_COLLATION;
    }
}
