package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CollationRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;

/**
 * The SQL engine's types of the OData properties, registered under the EDM type names with the SQL
 * types of the part's ODataInternalType, numbered from 0.
 */
public class ODataSqlTypes extends TypeFactory<BaseColumnType> {
    public static final ODataSqlTypes INSTANCE = new ODataSqlTypes();

    private ODataSqlTypes() {
        newVarChar(0, "Edm.String", "Edm.String", null, CollationRegistry.getBinaryCollation(), 4000, null);
        newVarChar(1, "Edm.Guid", "Edm.Guid", null, CollationRegistry.getBinaryCollation(), 36, null);
        newBoolean(2, "Edm.Boolean", "Edm.Boolean", null, null);
        newTinyInt(3, "Edm.Byte", "Edm.Byte", null, null);
        newTinyInt(4, "Edm.SByte", "Edm.SByte", null, null);
        newSmallInt(5, "Edm.Int16", "Edm.Int16", null, null);
        newInteger(6, "Edm.Int32", "Edm.Int32", null, null);
        newBigInt(7, "Edm.Int64", "Edm.Int64", null, null);
        newDecimal(8, "Edm.Decimal", "Edm.Decimal", null, 38, 10, null);
        newReal(9, "Edm.Single", "Edm.Single", null, null);
        newDouble(10, "Edm.Double", "Edm.Double", null, null);
        newDate(11, "Edm.Date", "Edm.Date", null, null);
        newTime(12, "Edm.Time", "Edm.Time", null, 7, null);
        newTime(13, "Edm.TimeOfDay", "Edm.TimeOfDay", null, 7, null);
        newTimestamp(14, "Edm.DateTime", "Edm.DateTime", null, 3, null);
        newTimestamp(15, "Edm.DateTimeOffset", "Edm.DateTimeOffset", null, 3, null);
        newVarBinary(16, "Edm.Binary", "Edm.Binary", null, 65535, null);
    }
}
