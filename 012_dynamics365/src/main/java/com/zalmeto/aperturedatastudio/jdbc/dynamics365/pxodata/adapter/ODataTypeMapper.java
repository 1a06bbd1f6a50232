/*
 * Registers the internal column type descriptors for OData primitive types, and resolves Olingo
 * EDM types from OData v4 or OData v2 metadata to those descriptors. The constructor builds each
 * descriptor once through the registry's factory helpers, with its own id, name and value adapter.
 * It then fills two lookup maps keyed by the Olingo singleton type instances. The v4 lookup also
 * sends any enumeration type to the ENUM descriptor, while the v2 lookup is a plain map read; both
 * return null for an EDM type they do not hold.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBinary;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDecimal;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDouble;
import org.apache.olingo.commons.core.edm.primitivetype.EdmGuid;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt16;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt32;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt64;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSingle;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.odata2.core.edm.EdmDateTime;
import org.apache.olingo.odata2.core.edm.EdmTime;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeConfig;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeRegistry;

import java.util.HashMap;

public class ODataTypeMapper extends TypeRegistry<TypeDescriptor> {
    /**
     * One descriptor per supported primitive kind, shared by both OData versions where the kinds
     * match; each is assigned only in the constructor.
     */
    public final TypeDescriptor int32Type;
    public final TypeDescriptor sByteType;
    public final TypeDescriptor byteType;
    public final TypeDescriptor int16Type;
    public final TypeDescriptor stringType;
    public final TypeDescriptor decimalType;
    public final TypeDescriptor doubleType;
    public final TypeDescriptor singleType;
    public final TypeDescriptor dateTimeType;
    public final TypeDescriptor dateTimeOffsetType;
    public final TypeDescriptor int64Type;
    public final TypeDescriptor guidType;
    public final TypeDescriptor booleanType;
    public final TypeDescriptor dateType;
    public final TypeDescriptor binaryType;
    public final TypeDescriptor timeOfDayType;
    public final TypeDescriptor enumType;

    /**
     * Keys are Olingo v4 singleton type objects. Enumerations are not listed here;
     * mapOData4EdmTypeToInternalType matches them by kind instead.
     */
    HashMap<EdmType, TypeDescriptor> olingo4TypeMap = new HashMap<>();

    /**
     * Keys are Olingo v2 simple type singletons. getEdmTypeToInternalType hands out this same map,
     * so changes made through it alter later lookups.
     */
    HashMap<org.apache.olingo.odata2.api.edm.EdmType, TypeDescriptor> olingo2TypeMap = new HashMap<>();

    public ODataTypeMapper(TypeConfig config) {
        // The first argument is a distinct number per descriptor, running 0 through 16 across the
        // seventeen calls. It is followed by the name, passed twice, and the value adapter.
        int32Type = newInteger(0, "INT32", "INT32", IntegerAdapter.integerAdapter, null);
        sByteType = newTinyInt(12, "SBYTE", "SBYTE", IntegerAdapter.integerAdapter, null);
        byteType = newSmallInt(13, "BYTE", "BYTE", IntegerAdapter.integerAdapter, null);
        int16Type = newSmallInt(14, "INT16", "INT16", IntegerAdapter.integerAdapter, null);
        // The string length limit is 2147483647, which is Integer.MAX_VALUE. Only this call takes
        // the caller's TypeConfig; GUID and ENUM take TypeDefaults.defaults() instead.
        stringType = newVarChar(1, "STRING", "STRING", NullableStringAdapter.nullableStringAdapter, config, 2147483647L, null);
        decimalType = newDecimal(2, "DECIMAL", "DECIMAL", DecimalAdapter.decimalAdapter, 38L, 38, null);
        doubleType = newDouble(3, "DOUBLE", "DOUBLE", DoubleAdapter.doubleAdapter, null);
        singleType = newReal(4, "SINGLE", "SINGLE", DoubleAdapter.doubleAdapter, null);
        // DATETIME is reached only from the v2 map, through EdmDateTime; the v4 map has no entry
        // for it.
        dateTimeType = newTimestamp(5, "DATETIME", "DATETIME", EdmDateTimeAdapter.edmDateTimeAdapter, 6,
                null);
        dateTimeOffsetType = newTimestamp(6, "DATETIMEOFFSET", "DATETIMEOFFSET",
                DateTimeOffsetAdapter.dateTimeOffsetAdapter, 6, null);
        int64Type = newBigInt(7, "INT64", "INT64", Int64Type.INSTANCE, null);
        // GUID is created with newChar and a length of 36.
        guidType = newChar(8, "GUID", "GUID", GuidAdapter.guidAdapter, TypeDefaults.defaults(), 36L,
                null);
        booleanType = newBoolean(9, "BOOLEAN", "BOOLEAN", BooleanType.INSTANCE, null);
        dateType = newDate(10, "DATE", "DATE", DateValueAdapter.dateAdapter, null);
        binaryType = newVarBinary(11, "BINARY", "BINARY", BinaryType.INSTANCE, 2147483647L, null);
        // TIMEOFDAY serves both v4 EdmTimeOfDay and v2 EdmTime.
        timeOfDayType = newTime(15, "TIMEOFDAY", "TIMEOFDAY",
                TimeOfDayAdapter.timeOfDayAdapter, 0, null);
        // ENUM has no map entry and is returned only by the v4 enumeration fallback.
        enumType = newVarChar(16, "ENUM", "ENUM", StringAdapter.stringAdapter, TypeDefaults.defaults(),
                2147483647L, null);

        // OData v4 primitive types
        olingo4TypeMap.put(EdmInt16.getInstance(), int16Type);
        olingo4TypeMap.put(EdmByte.getInstance(), byteType);
        olingo4TypeMap.put(EdmSByte.getInstance(), sByteType);
        olingo4TypeMap.put(EdmInt32.getInstance(), int32Type);
        olingo4TypeMap.put(EdmInt64.getInstance(), int64Type);
        olingo4TypeMap.put(EdmString.getInstance(), stringType);
        olingo4TypeMap.put(EdmDecimal.getInstance(), decimalType);
        olingo4TypeMap.put(EdmDouble.getInstance(), doubleType);
        olingo4TypeMap.put(EdmSingle.getInstance(), singleType);
        olingo4TypeMap.put(EdmDateTimeOffset.getInstance(), dateTimeOffsetType);
        olingo4TypeMap.put(EdmGuid.getInstance(), guidType);
        olingo4TypeMap.put(EdmBoolean.getInstance(), booleanType);
        // DATE is mapped for v4 only; no v2 entry points to dateType.
        olingo4TypeMap.put(EdmDate.getInstance(), dateType);
        olingo4TypeMap.put(EdmBinary.getInstance(), binaryType);
        olingo4TypeMap.put(EdmTimeOfDay.getInstance(), timeOfDayType);

        // OData v2 simple types
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmInt16.getInstance(), int16Type);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmByte.getInstance(), byteType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmSByte.getInstance(), sByteType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmInt32.getInstance(), int32Type);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmInt64.getInstance(), int64Type);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmString.getInstance(), stringType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmDecimal.getInstance(), decimalType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmDouble.getInstance(), doubleType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmSingle.getInstance(), singleType);
        // v2 DateTime maps to the separate DATETIME descriptor, while v2 DateTimeOffset shares the
        // descriptor used for v4.
        olingo2TypeMap.put(EdmDateTime.getInstance(), dateTimeType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmDateTimeOffset.getInstance(), dateTimeOffsetType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmGuid.getInstance(), guidType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmBoolean.getInstance(), booleanType);
        olingo2TypeMap.put(org.apache.olingo.odata2.core.edm.EdmBinary.getInstance(), binaryType);
        olingo2TypeMap.put(EdmTime.getInstance(), timeOfDayType);
    }

    @Override
    public TypeDescriptor createType(TypeOptions options) {
        // Each call returns a new TypeDescriptor tied to this registry and the given options.
        return new TypeDescriptor(this, options);
    }

    public TypeDescriptor mapOData4EdmTypeToInternalType(EdmType edmType) {
        // An exact key match is tried first, so mapped primitive types never reach the kind check.
        // edmType must not be null, because a miss is followed by a getKind call on it.
        TypeDescriptor type = olingo4TypeMap.get(edmType);
        if (type == null &&
                edmType.getKind() == EdmTypeKind.ENUM) {
            type = enumType;
        }
        // For example, a v4 enumeration type misses the map, has kind ENUM and yields enumType.
        // Edm.Duration misses and is not ENUM, so it returns null.
        return type;
    }


    public HashMap<org.apache.olingo.odata2.api.edm.EdmType, TypeDescriptor> getEdmTypeToInternalType() {
        return olingo2TypeMap;
    }


    TypeDescriptor mapEdmTypeToInternalType(org.apache.olingo.odata2.api.edm.EdmType type){

        // A plain lookup with no enumeration fallback; an unmapped type, or null, returns null.
        return olingo2TypeMap.get(type);

    }

}
