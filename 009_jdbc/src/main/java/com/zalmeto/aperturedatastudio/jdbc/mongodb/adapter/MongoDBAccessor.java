package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.HexEncoder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.RequestMessage;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

/**
 * Converts the BSON value of a field, found through the accessor context, to the Java type of a
 * column type, and a Java value back to the BSON element written for the field. Null and
 * undefined give null; a value of a BSON type the target cannot take is a ConversionException.
 */
public abstract class MongoDBAccessor<TV> implements TypeAccessor<TV, MongoDBMetaField, MongoDBAccessorContext> {

    private final int sqlType;

    protected MongoDBAccessor(int sqlType) {
        this.sqlType = sqlType;
    }

    /** The value of BSON type t at offset v (length len) of b as this accessor's Java type. */
    abstract TV convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) throws PhoenixException;

    @Override
    public TV toJava(Object nativeValue, MongoDBMetaField format, MongoDBAccessorContext c) throws PhoenixException {
        byte t = c.buffer[c.offsets[0]];
        if (t == 10 || t == 6) {
            return null;
        }
        return convert(t, c.buffer, c.offsets[1], c.offsets[2], c);
    }

    @Override
    public Object toNative(TV value, MongoDBMetaField format, MongoDBAccessorContext c) throws PhoenixException {
        return RequestMessage.createElement(c.session, format.getName(), sqlType, value, format);
    }

    @Override
    public Object toQuery(TV value, MongoDBMetaField format, MongoDBAccessorContext c) throws PhoenixException {
        return toNative(value, format, c);
    }

    @Override
    public String toString(TV value, MongoDBMetaField format, MongoDBAccessorContext c) throws PhoenixException {
        return value == null ? null : value.toString();
    }

    static ConversionException unconvertible(byte t, String target) {
        return new ConversionException(null, "BSON type " + t + " cannot be read as " + target, "22018", 9925);
    }

    static String string(byte[] b, int v, int len) {
        return new String(b, v + 4, len - 5, StandardCharsets.UTF_8);
    }

    /** A number of BSON type double, int32, int64, decimal128 or boolean; null for other types. */
    static Number number(byte t, byte[] b, int v) {
        switch (t) {
            case 1: return Double.longBitsToDouble(BsonDocumentReader.readInt64(b, v));
            case 16: return BsonDocumentReader.readInt32(b, v);
            case 18: return BsonDocumentReader.readInt64(b, v);
            case 19: return MongoDBDecimal128.fromReturnedBytes(b, v);
            case 8: return BsonDocumentReader.readBoolean(b, v) ? 1 : 0;
            default: return null;
        }
    }

    /** A number, or numeric text, as a number; any other value is a conversion error. */
    static Number numeric(byte t, byte[] b, int v, int len, String target) {
        Number n = number(t, b, v);
        if (n == null && t == 2) {
            try {
                n = new BigDecimal(string(b, v, len).trim());
            } catch (NumberFormatException e) {
                n = null;
            }
        }
        if (n == null) {
            throw unconvertible(t, target);
        }
        return n;
    }

    /** The value as text: strings as they are, documents and arrays as JSON, others as in JSON. */
    static String text(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        switch (t) {
            case 2: case 13: case 14: return string(b, v, len);
            case 3: case 4: return json(b, v, len, t == 4, c);
            case 17: return c.session.getFormatter().formatTimestamp(BsonDocumentReader.readInt64(b, v));
            default:
                String s = jsonValue(t, b, v, len, c);
                return s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
        }
    }

    private static String json(byte[] b, int v, int len, boolean array, MongoDBAccessorContext c) {
        BsonDocumentReader r = new BsonDocumentReader(array);
        r.load(b, new int[] {0, v, len});
        StringBuilder sb = new StringBuilder(array ? "[" : "{");
        int[] e = new int[3];
        while (r.nextElement(e)) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            if (!array) {
                sb.append('"').append(new String(b, e[0] + 1, e[1] - e[0] - 2, StandardCharsets.UTF_8)).append("\":");
            }
            sb.append(jsonValue(b[e[0]], b, e[1], e[2], c));
        }
        return sb.append(array ? ']' : '}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String jsonValue(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        switch (t) {
            case 1: case 16: case 18: return number(t, b, v).toString();
            case 19: return ((BigDecimal) number(t, b, v)).toPlainString();
            case 2: case 13: case 14: return quote(string(b, v, len));
            case 3: case 4: return json(b, v, len, t == 4, c);
            case 5: {
                int n = BsonDocumentReader.readInt32(b, v);
                byte[] data = new byte[n];
                System.arraycopy(b, v + 5, data, 0, n);
                return quote(Base64.getEncoder().encodeToString(data));
            }
            case 7: return quote(HexEncoder.toHex(java.util.Arrays.copyOfRange(b, v, v + 12), 12).toLowerCase());
            case 8: return Boolean.toString(BsonDocumentReader.readBoolean(b, v));
            case 9: return quote(Instant.ofEpochMilli(BsonDocumentReader.readInt64(b, v)).toString());
            case 11: {
                int end = v;
                while (b[end] != 0) {
                    end++;
                }
                int optEnd = end + 1;
                while (b[optEnd] != 0) {
                    optEnd++;
                }
                return quote("/" + new String(b, v, end - v, StandardCharsets.UTF_8) + "/" + new String(b, end + 1, optEnd - end - 1, StandardCharsets.UTF_8));
            }
            case 17: return quote(c.session.getFormatter().formatTimestamp(BsonDocumentReader.readInt64(b, v)));
            case -1: return MongoDBNativeType.MIN_KEY_JSON;
            case 127: return MongoDBNativeType.MAX_KEY_JSON;
            default: return "null";
        }
    }
}
