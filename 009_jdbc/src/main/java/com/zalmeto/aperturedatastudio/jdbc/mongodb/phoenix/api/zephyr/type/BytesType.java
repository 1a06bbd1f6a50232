/*
 * Converts binary column values between base64 text and a BinaryValue. parseBytes decodes base64
 * text into bytes, and bytesToString encodes bytes back to plain base64 for native requests.
 * formatBytes builds the query form from the native type's formatting: an X'…' hex literal, a
 * binary'…' base64 literal, or bare base64. Display text comes from the shared value formatter,
 * and each Object-typed override casts its arguments and delegates to one of these helpers.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CharArrays;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

public class BytesType extends AbstractTypeConverter {

    public static final BytesType INSTANCE = new BytesType();

    public BinaryValue parseBytes(Object input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Any CharSequence is accepted. It is copied to a char array so the codec decodes the full
        // range from 0 to its length.
        CharSequence data = (CharSequence) input;
        char[] charArray = CharArrays.toCharArray(data);
        return NumericValues.binaryOf(Base64Codec.decode(charArray, 0, null, 0, charArray.length));
    }

    public Object bytesToString(BinaryValue input, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {

        byte[] inputValue = input.getBytes();
        // Native output is plain base64, with no prefix or quotes, whatever the formatting
        // setting.
        return new String(Base64Codec.encode(inputValue, 0, null, 0, inputValue.length));
    }

    public String formatBytes(BinaryValue object, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        if (object == null) {
            // Null becomes "null" under every formatting.
            return "null";
        }

        byte[] data = object.getBytes();

        if (nativeMetaField.getNativeType().getFormatting() == BaseColumnType.HEX_LITERAL_FORMATTING) {
            // Two hex characters per byte, plus three for X and the two quotes; 3 bytes give a
            // 9-character array.
            char[] chars = new char[data.length * 2 + 3];
            int idx = 0;
            chars[idx++] = 'X';
            chars[idx++] = '\'';
            // The closing quote goes in the last slot first. The hex text then starts at index 2,
            // right after X and the opening quote, and fills the space up to that quote.
            chars[chars.length - 1] = '\'';
            HexCodec.encodeToChars(data, 0, chars, 2, data.length);
            return new String(chars);
        } else if (nativeMetaField.getNativeType().getFormatting() == BaseColumnType.BASE64_LITERAL_FORMATTING) {
            // Length of the padded base64 text
            int resLen = (data.length + (data.length % 3 == 1 ? 2 : 0) + (data.length % 3 == 2 ? 1 : 0)) / 3 * 4;
            // Eight extra characters hold "binary", the opening quote and the closing quote. For 4
            // bytes, resLen is (4 + 2) / 3 * 4 = 8, giving a 16-character array; 5 bytes give (5 +
            // 1) / 3 * 4 = 8 as well.
            char[] chBase64Prefix = new char[resLen + 8];
            chBase64Prefix[0] = 'b';
            chBase64Prefix[1] = 'i';
            chBase64Prefix[2] = 'n';
            chBase64Prefix[3] = 'a';
            chBase64Prefix[4] = 'r';
            chBase64Prefix[5] = 'y';
            chBase64Prefix[6] = '\'';
            chBase64Prefix[chBase64Prefix.length - 1] = '\'';
            // The base64 text starts at index 7, right after binary', and runs to the closing
            // quote.
            Base64Codec.encode(data, 0, chBase64Prefix, 7, data.length);
            return new String(chBase64Prefix);
        } else {
            // Any other formatting gives bare base64 with no prefix or quotes.
            return new String(Base64Codec.encode(data, 0, null, 0, data.length));
        }
    }

    public String formatBase64(BinaryValue line, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        // Display text comes from the shared binary formatter, called with 64.
        return ValueFormatter.formatBinary(line, 64);
    }

    @Override
    public Object convertToQuery(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return formatBytes((BinaryValue) message, nativeMetaField, restSession);
    }

    @Override
    public Object convertToNative(Object message, NativeMetaField nativeMetaField, RestSession restSession) throws PhoenixException {
        return bytesToString((BinaryValue) message, nativeMetaField, restSession);
    }

    @Override
    public String toString(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatBase64((BinaryValue) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toQuery(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return formatBytes((BinaryValue) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toNative(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        return bytesToString((BinaryValue) message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }

    @Override
    public Object toJava(Object message, Object nativeMetaField, Object restSession) throws PhoenixException {
        // Parsing expects text; every other conversion expects a BinaryValue.
        return parseBytes(message, (NativeMetaField) nativeMetaField, (RestSession) restSession);
    }
}
