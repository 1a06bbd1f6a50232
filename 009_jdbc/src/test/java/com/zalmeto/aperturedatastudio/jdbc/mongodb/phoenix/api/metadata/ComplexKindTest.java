package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A path step's stored type number resolves to its complex kind; scalar, wrapper and any-scalar
 * steps are no complex kind, and every complex kind lies within the complex range of DataType.
 */
class ComplexKindTest {

    @Test
    void pathTypeNumbersResolveToComplexKinds() {
        assertEquals(ComplexKind.MAP, ComplexKind.fromOrdinal(DataType.MAP));
        assertEquals(ComplexKind.LIST, ComplexKind.fromOrdinal(DataType.LIST));
        assertEquals(ComplexKind.UDT, ComplexKind.fromOrdinal(DataType.STRUCT));
        assertEquals(ComplexKind.VARIANT, ComplexKind.fromOrdinal(DataType.VARIANT));
        assertNull(ComplexKind.fromOrdinal(DataType.VarChar.ordinal()));
        assertNull(ComplexKind.fromOrdinal(DataType.WRAPPER_P));
        assertNull(ComplexKind.fromOrdinal(DataType.ANY_SCALAR));
        for (ComplexKind k : ComplexKind.values()) {
            assertTrue(k.getPxSqlType().isComplex() && k.getOrdinal() <= DataType.LAST_COMPLEX_TYPE, k.name());
        }
    }
}
