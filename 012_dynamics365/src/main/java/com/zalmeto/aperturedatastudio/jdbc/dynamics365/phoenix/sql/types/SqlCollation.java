package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.Collation;

/** A named collation of the SQL layer. */
public class SqlCollation implements Collation
{
    public static final SqlCollation DEFAULT_COLLATION = new SqlCollation("DEFAULT", false);
    public static final SqlCollation IGNORE_CASE_COLLATION = new SqlCollation("IGNORE_CASE", true);
    public static final SqlCollation UNICODE_COLLATION = new SqlCollation("UNICODE", false);
    /** GUID text compares without regard to the case of its hex digits. */
    public static final SqlCollation GUID_COLLATION = new SqlCollation("GUID", true);

    private final String name;
    private final boolean ignoreCase;

    protected SqlCollation(String name, boolean ignoreCase)
    {
        this.name = name;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public boolean ignoresCase()
    {
        return ignoreCase;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
