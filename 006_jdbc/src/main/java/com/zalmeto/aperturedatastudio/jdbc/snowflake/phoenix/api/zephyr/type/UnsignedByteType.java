/*
 * Converts values of an unsigned 8-bit column between text and Integer, keeping them in the range
 * 0 to 255. Text comes in through parseObject, which trims an all-zero fraction, parses with
 * Long.valueOf and range-checks the result. Values go out through three routes: getObject or
 * toObject (range check, then mask), getDisplayString or toDisplayString (null handling, then
 * decimal or hex text) and getText (mask only). The Object-typed overrides only cast their
 * arguments and call the typed methods, and the static bounds serve both as limits and, cast to
 * int, as the 0xFF mask.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

public class UnsignedByteType extends AbstractValueConverter {

    /**
     * Shared instance; the class declares no instance fields, so this one object can be reused
     * across calls.
     */
    public static final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType INSTANCE = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType();

    private static final long MIN_VALUE = 0L;

    /**
     * Also used, cast to int, as the mask 0xFF that keeps only the low 8 bits.
     */
    private static final long MAX_VALUE = 255L;

    /**
     * Expects str to be a non-null String, since it is cast and then searched; returns null for
     * unparsable text on a lenient or nullable column, otherwise an Integer in 0..255 or an
     * exception.
     */
    public java.lang.Integer parseUnsignedByte(java.lang.Object str, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        String value = (String)str;

        // drop a fractional part made only of zeros, e.g. "42.00"
        if(value.indexOf('.') > -1){
            int i;
            // The backward scan over zeros halts at the dot at the latest, so i never drops below
            // 0. For "42.00" it stops at index 2 and the text becomes "42"; for "42.50" it stops
            // on the 5, the text is kept and Long.valueOf rejects it below.
            for(i=value.length()-1;i>=0 && value.charAt(i)=='0';i--)
                ;

            if(value.charAt(i) == '.')
                value = value.substring(0, i);
        }

        long result;
        try{
            // Text that is not a plain integer or lies outside the long range, such as "1e3" or a
            // twenty-digit number, fails here and takes the syntax path instead of reaching the
            // range checks.
            result = Long.valueOf(value);
        }catch(NumberFormatException e){
            // A lenient or nullable column turns a bad value into a null result instead of an
            // error.
            if((column.isLenient() || column.getType().isNullable()))
                return null;

            throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory.createFieldSyntaxError(session,column,e,null);
        }

        // Range errors report the trimmed text, so "300.0" is reported as "300".
        if(result < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MIN_VALUE)
            throw session.getError().rangeError(value,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MIN_VALUE);

        if(result > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MAX_VALUE)
            throw session.getError().rangeError(value,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MAX_VALUE);

        return com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter.intFromLong(result);
    }

    /**
     * Unboxes num for the comparisons, so null throws NullPointerException; a value inside the
     * range passes through toInt unchanged and comes back boxed.
     */
    public java.lang.Object checkedValue(java.lang.Integer num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        if(num < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MIN_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MIN_VALUE);

        if(num > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MAX_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MAX_VALUE);

        return toInt(num, column, session);
    }

    public java.lang.Object formatValue(java.lang.Integer num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        if(num == null){
            // A null value becomes the text "null" under hex or literal formatting and an empty
            // string under empty formatting.
            if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.HEX_FORMATTING || column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.LITERAL_FORMATTING)
                return "null";

            if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.EMPTY_FORMATTING)
                return "";
        }

        if(num < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MIN_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MIN_VALUE);

        if(num > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MAX_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedByteType.MAX_VALUE);

        // Hex output has no padding or prefix: 10 gives "a" and 255 gives "ff"; after the range
        // checks the mask changes nothing.
        if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.HEX_FORMATTING)
            return Integer.toHexString(num & (int)MAX_VALUE);
        else
            return Integer.toString(num & (int)MAX_VALUE);
    }

    /**
     * Skips the range checks and relies on the mask alone, so 300 yields "44" and -1 yields "255".
     */
    public java.lang.String toText(java.lang.Integer num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        return Integer.toString(toInt(num, column, session));
    }

    @Override
    public int toInt(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        // Takes a Byte or an Integer and reads its low 8 bits as unsigned: -1 becomes 255,
        // -128 becomes 128 and 127 stays 127.
        return ((Number)num).intValue() & (int)MAX_VALUE;
    }

    @Override
    public Object toDisplayString(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        return formatValue((Integer)num, col, sess);
    }

    @Override
    public Object toObject(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        // The Integer cast means a Byte, which toInt would accept, throws ClassCastException here.
        return checkedValue((Integer)num, col, sess);
    }

    @Override
    public String getText(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        // col and sess must be a NativeColumn and an AbstractPhoenixSession, or these casts throw
        // ClassCastException.
        return toText((Integer)num, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

    @Override
    public Object getDisplayString(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        return formatValue((Integer)num, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

    @Override
    public Object getObject(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        return checkedValue((Integer)num, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

    @Override
    public Object parseObject(final Object str, final Object col, final Object sess)
            throws PhoenixException {
        // str is passed on uncast; parseUnsignedByte performs the String cast.
        return parseUnsignedByte(str, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

}
