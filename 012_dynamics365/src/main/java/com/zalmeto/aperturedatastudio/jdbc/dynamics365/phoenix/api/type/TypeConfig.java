package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.SqlCollation;

/** The string settings of a driver's character types: a named collation. */
public class TypeConfig extends SqlCollation
{
    public TypeConfig(String name, boolean ignoreCase)
    {
        super(name, ignoreCase);
    }
}
