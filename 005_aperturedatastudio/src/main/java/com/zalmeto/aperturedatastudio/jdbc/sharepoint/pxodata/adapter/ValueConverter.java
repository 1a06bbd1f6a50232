package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;

/**
 * Converts the values of one type between the service's form (Olingo's Java values and OData
 * literals) and the driver's JDBC form. Types without an OData 4 kind (the OData 2 DateTime and
 * Time) are converted from the Calendar values OData 2 reads.
 */
public class ValueConverter {
    /** Fractional-second digits allowed when times are read and written. */
    private static final int TIME_PRECISION = 12;

    private final EdmPrimitiveTypeKind kind;
    private final EdmPrimitiveType edmType;
    private final Class<?> jdbcClass;
    /** The facets values are checked against: the time precision, Olingo's decimal defaults, or none. */
    private final Integer precision;
    private final Integer scale;

    public ValueConverter(EdmPrimitiveTypeKind kind, Class<?> jdbcClass) {
        this.kind = kind;
        this.edmType = kind == null ? null : EdmPrimitiveTypeFactory.getInstance(kind);
        this.jdbcClass = jdbcClass;
        boolean time = kind == EdmPrimitiveTypeKind.DateTimeOffset || kind == EdmPrimitiveTypeKind.TimeOfDay;
        this.precision = time ? Integer.valueOf(TIME_PRECISION) : kind == EdmPrimitiveTypeKind.Decimal ? Constants.DEFAULT_PRECISION : null;
        this.scale = kind == EdmPrimitiveTypeKind.Decimal ? Constants.DEFAULT_SCALE : null;
    }

    /** A value read from the service as the JDBC class of the type. */
    public Object convert(Object value, PxoProperty property, Object context) {
        if (value == null || jdbcClass.isInstance(value)) {
            return value;
        }
        if (value instanceof Calendar && edmType == null) {
            long millis = ((Calendar) value).getTimeInMillis();
            return jdbcClass == Time.class ? new Time(millis) : new Timestamp(millis);
        }
        if (edmType == null) {
            return value;
        }
        try {
            String text = value instanceof String ? (String) value : edmType.valueToString(value, null, null, precision, scale, null);
            if (jdbcClass == String.class) {
                return text;
            }
            return edmType.valueOfString(text, null, null, precision, scale, null, jdbcClass);
        } catch (EdmPrimitiveTypeException e) {
            throw ErrorFactory.create(context instanceof ConnectionContext ? ((ConnectionContext) context).errorContext : null, e, 9502);
        }
    }

    public Object toDriverValue(Object value, Object property, Object context) {
        return convert(value, (PxoProperty) property, context);
    }

    /** A JDBC value as the Java value Olingo writes for the type. */
    public Object toNativeValue(Object value, PxoProperty property, Object context) {
        if (value != null && kind == EdmPrimitiveTypeKind.Guid && !(value instanceof UUID)) {
            return UUID.fromString(value.toString());
        }
        return value;
    }

    public Object toNativeKey(Object value, PxoProperty property, Object context) {
        return toNativeValue(value, property, context);
    }

    /** A JDBC value as an OData 4 URI literal, e.g. 'O''Brien', 42 or 2024-01-31. */
    public String toLiteral(Object value, PxoProperty property, ConnectionContext context) {
        if (edmType == null) {
            return "'" + value.toString().replace("'", "''") + "'";
        }
        try {
            return edmType.toUriLiteral(edmType.valueToString(toNativeValue(value, property, context), null, null, precision, scale, null));
        } catch (EdmPrimitiveTypeException e) {
            throw ErrorFactory.create(context.errorContext, e, 9502);
        }
    }

    public ClientPrimitiveValue toPrimitiveValue(Object value, PxoProperty property, ClientObjectFactory factory, ConnectionContext context) {
        if (kind == null) {
            return factory.newPrimitiveValueBuilder().buildString(String.valueOf(value));
        }
        return factory.newPrimitiveValueBuilder().setType(kind).setValue(toNativeValue(value, property, context)).build();
    }
}
