/*
 * Lists the value types the service names, pairing each name string with the codec that reads and
 * writes such values. DataValue asks for the codec of its type. With a null codec, a read stores a
 * placeholder of the form <NAME> and skips the element, and a write fails with an error. isList
 * comes from the name suffix and decides whether DataValue writes its single value or its values
 * list.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.AbstractSoapValueCodec;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.Base64BinaryType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.BooleanType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DateTimeType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DateType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.DecimalType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.IntegerType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.LongType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.NamedIdHierarchyHandler;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.NamedIdType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.ObjectValueHandler;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.ObjectValueListHandler;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.StringValueHandler;

/**
 * Describes the data types handled by the RightNow ConnectAPI. These provide the name that
 * crops up in various structures inside the WSDL. They also tell us the value codecs to use
 * to read and write each value.
 */
public enum DataType {
    /**
     * The constant name differs from its type name, so fromTypeName must be given BASE64_BINARY.
     */
    BASE_64_BINARY("BASE64_BINARY", Base64BinaryType.INSTANCE),
    BOOLEAN("BOOLEAN", BooleanType.INSTANCE),
    /**
     * Every _LIST entry except OBJECT_LIST has no codec, while every non-list entry has one.
     */
    BOOLEAN_LIST("BOOLEAN_LIST", null),
    DATE("DATE", DateType.INSTANCE),
    DATE_LIST("DATE_LIST", null),
    DATETIME("DATETIME", DateTimeType.INSTANCE),
    DATETIME_LIST("DATETIME_LIST", null),
    DECIMAL("DECIMAL", DecimalType.INSTANCE),
    DECIMAL_LIST("DECIMAL_LIST", null),
    /**
     * ID values share the long codec with LONG.
     */
    ID("ID", LongType.INSTANCE),
    ID_LIST("ID_LIST", null),
    INTEGER("INTEGER", IntegerType.INSTANCE),
    INTEGER_LIST("INTEGER_LIST", null),
    LONG("LONG", LongType.INSTANCE),
    LONG_LIST("LONG_LIST", null),
    NAMED_ID("NAMED_ID", NamedIdType.INSTANCE),
    NAMED_ID_DELTA_LIST("NAMED_ID_DELTA_LIST", null),
    NAMED_ID_LIST("NAMED_ID_LIST", null),
    NAMED_ID_HIERARCHY("NAMED_ID_HIERARCHY", NamedIdHierarchyHandler.INSTANCE),
    NAMED_ID_HIERARCHY_LIST("NAMED_ID_HIERARCHY_LIST", null),
    OBJECT("OBJECT", ObjectValueHandler.INSTANCE),
    OBJECT_LIST("OBJECT_LIST", ObjectValueListHandler.INSTANCE),
    STRING("STRING", StringValueHandler.INSTANCE),
    STRING_LIST("STRING_LIST", null),
    // FIXEDPOINT_DECIMAL is handled the same as DECIMAL
    FIXEDPOINT_DECIMAL("FIXEDPOINT_DECIMAL", DecimalType.INSTANCE),
    FIXEDPOINT_DECIMAL_LIST("FIXEDPOINT_DECIMAL_LIST", null),
    ;

    private final String typeName;
    private AbstractSoapValueCodec handler;
    private boolean list;

    private DataType(String typeName, AbstractSoapValueCodec handler)
    {
        this.typeName = typeName;
        this.handler = handler;

        // Any name ending in _LIST counts as a list, including NAMED_ID_DELTA_LIST.
        if (this.typeName.endsWith("_LIST")) {
            list = true;
        }
        else {
            list = false;
        }
    }

    /**
     * Rightnow's name for the data type.
     */
    public String getTypeName()
    {
        return typeName;
    }

    /**
     * Looks up the data type by Rightnow's name for it.
     */
    public static DataType fromTypeName(String typeName)
    {
        // This is a linear, case-sensitive match on the type name, not the constant name. An
        // unknown or null name falls through to the exception, which carries that name as its
        // message.
        for (DataType type : DataType.values()) {
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }

        throw new IllegalArgumentException(typeName);
    }

    /**
     * Handler for reading/writing this type in a SOAP request/response.
     */
    public AbstractSoapValueCodec getHandler()
    {
        return handler;
    }

    public boolean isList()
    {
        return list;
    }
}
