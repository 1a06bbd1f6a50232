package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CollationRegistry;

/**
 * The SQL engine's types of the OData properties, registered under the EDM type names (the native
 * names of the part's types), numbered from 0.
 */
public class ODataSqlTypes extends TypeFactory<BaseColumnType> {
    public static final ODataSqlTypes INSTANCE = new ODataSqlTypes();

    private final BaseColumnType string;
    private final BaseColumnType integer;

    private ODataSqlTypes() {
        string = newVarChar(0, "Edm.String", "Edm.String", null, CollationRegistry.getBinaryCollation(), 4000, null);
        newBoolean(1, "Edm.Boolean", "Edm.Boolean", null, null);
        newSmallInt(2, "Edm.Byte", "Edm.Byte", null, null);
        newTinyInt(3, "Edm.SByte", "Edm.SByte", null, null);
        newSmallInt(4, "Edm.Int16", "Edm.Int16", null, null);
        integer = newInteger(5, "Edm.Int32", "Edm.Int32", null, null);
        newBigInt(6, "Edm.Int64", "Edm.Int64", null, null);
        newReal(7, "Edm.Single", "Edm.Single", null, null);
        newDouble(8, "Edm.Double", "Edm.Double", null, null);
        newDecimal(9, "Edm.Decimal", "Edm.Decimal", null, 38, 10, null);
        newVarBinary(10, "Edm.Binary", "Edm.Binary", null, 65535, null);
        newDate(11, "Edm.Date", "Edm.Date", null, null);
        newTime(12, "Edm.TimeOfDay", "Edm.TimeOfDay", null, 3, null);
        newTimestamp(13, "Edm.DateTimeOffset", "Edm.DateTimeOffset", null, 3, null);
        newTimestamp(14, "Edm.DateTime", "Edm.DateTime", null, 3, null);
        newVarChar(15, "Edm.Guid", "Edm.Guid", null, CollationRegistry.getBinaryCollation(), 36, null);
        newTime(16, "Edm.Time", "Edm.Time", null, 3, null);
        newVarChar(17, "SharePoint.Link", "SharePoint.Link", null, CollationRegistry.getBinaryCollation(), 4000, null);
    }

    @Override
    public BaseColumnType getDefaultString(RestSession session) {
        return string;
    }

    @Override
    public BaseColumnType getDefaultInteger(RestSession session) {
        return integer;
    }

    @Override
    public BaseColumnType getDefaultJSON(RestSession session) {
        return string;
    }
}
