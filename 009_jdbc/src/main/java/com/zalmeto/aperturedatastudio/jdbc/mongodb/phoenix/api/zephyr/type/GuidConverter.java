package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.UuidUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

/**
 * GUID columns: dashed UUID text is held as its 16 bytes, most significant byte first, and written
 * back as dashed text (guid'...' for typed literals).
 */
public class GuidConverter extends AbstractTypeConverter
{
    public static final GuidConverter GUID = new GuidConverter();

    public BinaryValue parseGuid(Object value, NativeMetaField field, RestSession session) throws PhoenixException {
        String text = (String) value;
        // "null" is what formatGuid writes for a null value
        if (text == null || text.equals("null")) {
            return null;
        }
        if (text.length() > 5 && text.startsWith("guid'") && text.endsWith("'")) {
            text = text.substring(5, text.length() - 1);
        }
        if (!UuidUtil.isUuid(text)) {
            throw ExceptionFactory.fieldSyntaxError(session, field, new IllegalArgumentException(text), text);
        }
        return NumericValues.binaryOf(UuidUtil.toBytes(UuidUtil.parseUuid(text)));
    }

    public String guidToString(BinaryValue value, NativeMetaField field, RestSession session) throws PhoenixException {
        byte[] bytes = value.getBytes();
        if (bytes.length != 16) {
            throw ExceptionFactory.fieldSyntaxError(session, field, new IllegalArgumentException(), ValueFormatter.formatBinary(value, 64));
        }
        return UuidUtil.fromBytes(bytes).toString();
    }

    public String formatGuid(BinaryValue value, NativeMetaField field, RestSession session) throws PhoenixException {
        if (value == null) {
            return "null";
        }
        String text = guidToString(value, field, session);
        if (field.getNativeType().getFormatting() == BaseColumnType.TYPED_LITERAL_FORMAT) {
            return "guid'" + text + "'";
        }
        return text;
    }

    @Override
    public Object convertToQuery(Object value, NativeMetaField field, RestSession session) throws PhoenixException {
        return formatGuid((BinaryValue) value, field, session);
    }

    @Override
    public Object convertToNative(Object value, NativeMetaField field, RestSession session) throws PhoenixException {
        return guidToString((BinaryValue) value, field, session);
    }

    @Override
    public String toString(Object value, Object field, Object session) throws PhoenixException {
        return ValueFormatter.formatBinary((BinaryValue) value, 64);
    }

    @Override
    public Object toQuery(Object value, Object field, Object session) throws PhoenixException {
        return formatGuid((BinaryValue) value, (NativeMetaField) field, (RestSession) session);
    }

    @Override
    public Object toNative(Object value, Object field, Object session) throws PhoenixException {
        return guidToString((BinaryValue) value, (NativeMetaField) field, (RestSession) session);
    }

    @Override
    public Object toJava(Object value, Object field, Object session) throws PhoenixException {
        return parseGuid(value, (NativeMetaField) field, (RestSession) session);
    }
}
