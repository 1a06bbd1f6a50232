/*
 * Lists the complex value kinds, each bound to one DataType, and maps DataType ordinals back to
 * those kinds.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.Arrays;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * Enumeration of complex object types such as Maps and Lists exposed through JDBC calls
 */
public enum ComplexKind {
    MAP(DataType.Map),
    LIST(DataType.List),
    TUPLE(DataType.Tuple),
    UDT(DataType.UDT),
    SET(DataType.Set),
    VARIANT(DataType.Variant);
    private final com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType dataType;
    ComplexKind(DataType dataType) { this.dataType = dataType; }
    public DataType getPxSqlType() { return dataType; }
    public int getOrdinal() { return dataType.ordinal(); }
    private static volatile ComplexKind[] byOrdinal = null;
    /**
     * The first call fills a table of DataType.TYPE_COUNT slots indexed by DataType ordinal.
     * Ordinals of non-complex types return null, as do ordinals past the table's end; passing
     * DataType.Map's ordinal returns MAP.
     */
    public static ComplexKind fromOrdinal(int ordinal) {
        if (byOrdinal == null) {
            synchronized (ComplexKind.class) {
                ComplexKind[] table = new ComplexKind[DataType.TYPE_COUNT];
                Arrays.fill(table, null);
                for (ComplexKind k : ComplexKind.values()) {
                    table[k.dataType.ordinal()] = k;
                }
                byOrdinal = table;
            }
        }
        return (ordinal < byOrdinal.length) ? byOrdinal[ordinal] : null;
    }
}
