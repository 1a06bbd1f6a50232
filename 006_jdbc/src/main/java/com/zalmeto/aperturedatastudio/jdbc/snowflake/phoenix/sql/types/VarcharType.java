package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A character type of a given length (HSQLDB's CharacterType): CHAR, VARCHAR and their national
 * and long forms, compared case-sensitively, or ignoring case for VARCHAR_IGNORECASE.
 */
public class VarcharType extends CollatedType {

    public VarcharType(int typeCode, long length) {
        super(typeCode, length, (AbstractStringComparator) (typeCode == SQL_VARCHAR_IGNORECASE
            ? AbstractStringComparator.COLLATION_ONE : AbstractStringComparator.COLLATION_ZERO), typeCode);
    }
}
