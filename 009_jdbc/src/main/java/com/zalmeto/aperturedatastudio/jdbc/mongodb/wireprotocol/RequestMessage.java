/*
 * Base for the request messages: it holds the opCode, the cached length, the flags and the
 * collection name, and it maps SQL values to BSON elements for the subclasses. Each subclass
 * computes length as the bytes its write emits after the leading opCode int. getLength reuses that
 * value once it has been stored. createElement turns one field value into a typed element by
 * checking for null and for strings first, then switching on the SQL type code.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public abstract class RequestMessage {
    static String footprint = "$Revision$";

    int opCode;
    /**
     * -1 marks the length as not yet computed. getLength returns any value of 0 or more without
     * recomputing, so a subclass that changes its contents must reset it.
     */
    int length = -1;

    protected int flags;
    protected String collectionName;
    protected byte[] collectionNameBytes;

    public int getLength() {
        if (0 <= this.length) {
            return this.length;
        }

        return computeLength();
    }

    /**
     * Encodes collectionName as UTF-8 only when no bytes are cached yet, so later changes to the
     * name are not reflected here.
     */
    public byte[] getCollectionNameBytes() {
        if (null == collectionNameBytes && null != this.collectionName) {
            try {
                collectionNameBytes = this.collectionName.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }
        return collectionNameBytes;
    }

    abstract int computeLength();

    public abstract void write(RequestBuffer writer) throws PhoenixException;

    static BsonElement createElementFromField(MongoDBSession source, MongoDBMetaField metaField, int sqlType, Object value)
        throws PhoenixException {
        return createElement(source, metaField.getName(), sqlType, value, metaField);
    }

    public static BsonElement createElement(MongoDBSession source, String fieldName, int sqlType, Object value, MongoDBMetaField metaField)
        throws PhoenixException {
        if (value == null) {
            return new NullElement(fieldName);
        }
        // A string is first offered to ElementFactory.fromString; the SQL type decides the element
        // only when that call returns null.
        if (value instanceof String) {
            BsonElement element = ElementFactory.fromString(fieldName, value.toString());
            if (element != null) {
                return element;
            }
        }
        switch (sqlType) {
            case -1 :
                return new BsonStringElement(fieldName, (String)value);
            case 0 :
                return new NullElement(fieldName);
            case 1 :
                Object converted = SqlTypes.CHAR.convert(source.getOwnerSession(), value, ' ', false, true);
                return new BsonStringElement(fieldName, (String)converted);
            case 4 :
                return new BsonInt32Element(fieldName, (Integer)value);
            case 9 :
            case 93 :
                // Milliseconds combine whole seconds with truncated nanoseconds: 12 seconds and
                // 345678901 nanos give 12000 + 345 = 12345.
                TimestampValue ts = (TimestampValue)value;
                long millis = ts.getSeconds() * 1000L;
                int nanos = ts.getNanos();
                if (nanos != 0) {
                    millis += (nanos / 1000000);
                }
                return new DateTimeElement(fieldName, millis);
            case 8 :
                return new BsonSortKey(fieldName, (Double)value);
            case 3 :
                return new DecimalElement(fieldName, (BigDecimal)value);
            case 16 :
                // Any value not equal to Boolean false, including Boolean true, becomes 1.
                if (value.equals(Boolean.valueOf(false))) {
                    return new BooleanElement(fieldName, (byte)0);
                }
                return new BooleanElement(fieldName, (byte)1);
            case -4 :
            case 60 :
            case 61 :
                BinaryValue binValue = (BinaryValue)value;
                return new BinaryElement(fieldName, binValue.getBytes());
            case 25 :
                return new OpMsgLongElement(fieldName, (Long)value);
            case 12 :
                // For this type code, the field's native type id can select a text, code or symbol
                // element. With no metadata, or for any other id, a plain string element is used.
                if (metaField != null) {
                    switch (metaField.getNativeType().getNativeTypeId()) {
                        case 2 :
                            return new TextElement(fieldName, value.toString());
                        case 13 :
                            return new CodeElement(fieldName, value.toString());
                        case 14 :
                            return new SymbolElement(fieldName, value.toString());
                    }
                }
                return new BsonStringElement(fieldName, value.toString());
        }
        // A type code with no case throws with the code and the field name. Each case casts value
        // to a fixed class, so a value of the wrong class raises ClassCastException.
        throw ExceptionFactory.newException(10206, new Object[] { Integer.valueOf(sqlType), fieldName });
    }
}
