package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.SqlCollation;

class TypeRegistryTest
{
    private final TypeRegistry<BaseType> registry = new TypeRegistry<>();

    @Test
    void defaultStringIsTheWidestVarCharAndTypesAreFoundByName()
    {
        registry.newChar(1, "GUIDTEXT", null, null, Collations.defaultCollation(), 36L, null);
        BaseType narrow = registry.newVarChar(2, "SHORTSTRING", null, null, Collations.defaultCollation(), 255L, null);
        BaseType wide = registry.newVarChar(3, "STRING", "string", null, Collations.defaultCollation(), 4000L, null);
        assertSame(wide, registry.getDefaultString(null));
        assertSame(narrow, registry.getTypeByInternalNativeName("ShortString"));
        assertSame(wide, registry.getTypeByExternalNativeName("string"));
        assertSame(narrow, registry.newVarChar(2, "SHORTSTRING", null, null, Collations.defaultCollation(), 255L, null));
    }

    @Test
    void copyTypeKeepsTheKindAndTakesNewSizes()
    {
        registry.newDecimal(5, "DECIMAL", null, null, 38L, 10, null);
        BaseType copy = registry.copyType(5, 6, 18L, null, null);
        assertEquals(TypeKind.Decimal, copy.kind);
        assertEquals(18L, copy.getPrecision());
        assertEquals(10, copy.descriptor.scale);
        registry.newGUID(7, "GUID", null, null, null);
        assertSame(SqlCollation.GUID_COLLATION, registry.copyType(7, 8, null, null, null).descriptor.getCollation());
    }

    @Test
    void copyOfANullTypeFails()
    {
        registry.newNull(9, "NULL", null, null, null);
        RuntimeException e = assertThrows(RuntimeException.class, () -> registry.copyType(9, 10, null, null, null));
        assertTrue(e.getMessage().contains("no base type 9"), e.getMessage());
    }
}
