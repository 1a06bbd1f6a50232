/*
 * Typed base for converting column values between Java objects, OData literals, JSON and client
 * primitive values. The untyped ValueAccessor methods cast their arguments and forward to the
 * typed methods, which subclasses override for T. Defaults return the value itself or its
 * toString, and only the primitive-value, convert and JSON-parse steps must be written by each
 * subclass.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.fasterxml.jackson.core.JsonParser;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.core.uri.URIUtils;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueAccessor;

import java.io.IOException;

public abstract class AbstractValueAccessor<T> implements ValueAccessor
{
    @Override
    public String formatObject(Object rawValue, Object columnMetadata, Object context) throws ProcessingException
    {
        // The cast to T is unchecked, so a wrong value type is not caught here; a metadata or
        // context object of the wrong class throws ClassCastException.
        return formatValue((T) rawValue, (PxoDataProperty) columnMetadata, (ODataSession) context);
    }

    public String formatValue(T rawValue, PxoDataProperty columnMetadata, ODataSession context)
    {
        // A null value throws NullPointerException here.
        return rawValue.toString();
    }

    /** URIUtils.escape quotes a string as it is; OData doubles the quotes the string holds. */
    public String toLiteral(T rawValue, PxoDataProperty columnMetadata, ODataSession context)
    {
        // For example, the string O'Brien becomes 'O''Brien'; any non-string goes to
        // URIUtils.escape.
        return rawValue instanceof String ? "'" + ((String) rawValue).replace("'", "''") + "'" : URIUtils.escape(rawValue);
    }

    public Object toRawValue(T rawValue, PxoDataProperty columnMetadata, ODataSession context)
    {
        return rawValue;
    }

    @Override
    public Object escapeObject(Object rawValue, Object columnMetadata, Object context) throws ProcessingException
    {
        return toLiteral((T) rawValue, (PxoDataProperty) columnMetadata, (ODataSession) context);
    }

    /**
     * Builds the Olingo value used when the client serialises a request body, using the factory
     * the caller passes in.
     */
    public abstract ClientPrimitiveValue toPrimitiveValue(T rawValue, PxoDataProperty columnMetadata, ClientObjectFactory objectFactory, ODataSession context);

    public Object toJsonValue(T rawValue, PxoDataProperty columnMetadata, ODataSession context)
    {
        return rawValue;
    }

    @Override
    public Object toRawObject(Object rawValue, Object columnMetadata, Object context) throws ProcessingException
    {
        return toRawValue((T) rawValue, (PxoDataProperty) columnMetadata, (ODataSession) context);
    }

    /** A value as the service (or the client) gives it, converted to T. */
    public abstract T convert(Object rawValue, PxoDataProperty columnMetadata, ODataSession context);

    @Override
    public Object convert(Object rawValue, Object columnMetadata, Object context)
    {
        return convert(rawValue, (PxoDataProperty) columnMetadata, (ODataSession) context);
    }

    /**
     * Reads one value for the column from the current position of a Jackson parser; I/O errors
     * pass straight to the caller.
     */
    public abstract T parseValue(JsonParser jsonParser, PxoDataProperty columnMetadata, ODataSession context) throws IOException;

    /**
     * Builds, but does not throw, error 201 naming the value's class and the accessor's class; a
     * null value would throw NullPointerException on getClass.
     */
    ProcessingException unexpectedTypeError(ODataSession context, Object rawValue)
    {
        return ErrorFactory.create(context.logBuilder, null, 201, new Object[]{"unexpected object instance type: " + rawValue.getClass() + " accessor: " + this.getClass()});
    }
}
