package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.SqlExceptions;

import java.io.IOException;

/** Converts the values of one SQL type between their Java, SQL and OData forms. */
public abstract class TypeConverter<T> {

    public abstract T fromJavaValue(Object value, ODataProperty prop, ODataSession session);

    public abstract String formatLiteral(T value, ODataProperty prop, ODataSession session);

    public abstract ClientPrimitiveValue toPrimitiveValue(T value, ODataProperty prop, ClientObjectFactory factory,
                                                          ODataSession session);

    public abstract Object toInternalWrapper(T value, ODataProperty prop, ODataSession session);

    public abstract String toJsonString(T value, ODataProperty prop, ODataSession session);

    public abstract T parseJson(JsonParser parser, ODataProperty prop, ODataSession session) throws IOException;

    public abstract Object toRawValue(T value, ODataProperty prop, ODataSession session);

    /** The error for a value that cannot be converted to or from this type. */
    protected RuntimeException toJavaValueException(ODataSession session, Object value) {
        String type = value == null ? "null" : value.getClass().getSimpleName();
        return SqlExceptions.create(session.errorContext,
                new IllegalArgumentException("Cannot convert " + type + " value: " + value), 9502);
    }
}
