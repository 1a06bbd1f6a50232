package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/**
 * The value handling of a type, untyped: the column metadata and the context (session) are passed
 * as objects and the implementation casts them.
 */
public interface ValueAccessor extends TypeModule<Object, Object, Object>
{
    /** A value as the service (or the client) gives it, converted to the type's value class. */
    Object convert(Object rawValue, Object columnMetadata, Object context);

    String formatObject(Object rawValue, Object columnMetadata, Object context);

    /** The value as a literal of the service's query syntax. */
    Object escapeObject(Object rawValue, Object columnMetadata, Object context);

    /** The value in the form the service's payload writer takes. */
    Object toRawObject(Object rawValue, Object columnMetadata, Object context);
}
