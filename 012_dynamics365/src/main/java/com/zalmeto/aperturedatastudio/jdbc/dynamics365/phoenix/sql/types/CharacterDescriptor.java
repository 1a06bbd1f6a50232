package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of character values: length in characters and collation. */
public class CharacterDescriptor extends DataDescriptor
{
    private final SqlCollation collation;

    public CharacterDescriptor(SqlCollation collation, int sqlType, long length, int nativeType)
    {
        super(sqlType, length, 0, nativeType);
        this.collation = collation;
    }

    @Override
    public SqlCollation getCollation()
    {
        return collation;
    }

    @Override
    public boolean isCharacter()
    {
        return true;
    }
}
