/*
 * Converts values of an unsigned 16-bit column between text and Integer within 0 to 65535.
 * parseObject trims an all-zero fraction, parses the text as a long and range-checks it. getObject
 * and toObject range-check an Integer and pass it through toInt, getDisplayString and
 * toDisplayString print decimal text after handling null, and getText hands the value to
 * ValueFormatter.format. The Object-typed overrides only cast their arguments and call the typed
 * methods, and MAX_VALUE doubles as the 0xFFFF mask.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

public class UnsignedShortType extends AbstractValueConverter {

    /**
     * Shared instance; every field declared here is static, so one object serves all calls.
     */
    public static final UnsignedShortType INSTANCE = new UnsignedShortType();

    private static final long MIN_VALUE = 0L;

    private static final long MAX_VALUE = 65535L;

    /**
     * str must be a non-null String; yields null for unparsable text on a lenient or nullable
     * column, otherwise an Integer in 0..65535 or an exception.
     */
    public java.lang.Integer parseUnsignedShort(java.lang.Object str, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        String value = (String)str;

        // drop a fractional part made only of zeros, e.g. "42.00"
        if(value.indexOf('.') > -1){
            int i;
            // For "65535.0" the scan stops on the dot at index 5, giving "65535"; for "1.10" it
            // stops on the 1 after the dot, so the text is left for Long.valueOf to reject.
            for(i=value.length()-1;i>=0 && value.charAt(i)=='0';i--)
                ;

            if(value.charAt(i) == '.')
                value = value.substring(0, i);
        }

        long result;
        try{
            result = Long.valueOf(value);
        }catch(NumberFormatException e){
            // A lenient or nullable column maps unparsable text, including an empty string or a
            // bare ".", to null.
            if((column.isLenient() || column.getType().isNullable()))
                return null;

            throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory.createFieldSyntaxError(session,column,e,null);
        }

        if(result < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MIN_VALUE)
            throw session.getError().rangeError(value,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MIN_VALUE);

        // Errors carry the trimmed text, e.g. "70000.00" is reported as "70000".
        if(result > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MAX_VALUE)
            throw session.getError().rangeError(value,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MAX_VALUE);

        return com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter.intFromLong(result);
    }

    /**
     * Unboxing num makes null throw NullPointerException; an in-range value leaves toInt's mask
     * nothing to clear and is returned boxed as an Integer.
     */
    public java.lang.Object checkedValue(java.lang.Integer num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        if(num < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MIN_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MIN_VALUE);

        if(num > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MAX_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MAX_VALUE);

        return toInt(num, column, session);
    }

    public java.lang.Object formatValue(java.lang.Integer num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        if(num == null){
            // A null value is always answered here and never unboxed: hex, literal and any other
            // unlisted formatting give "null", and empty formatting gives "".
            if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.HEX_FORMATTING || column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.LITERAL_FORMATTING)
                return "null";

            if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.EMPTY_FORMATTING)
                return "";

            return "null";
        }

        if(num < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MIN_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MIN_VALUE);

        if(num > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MAX_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedShortType.MAX_VALUE);

        // Output is decimal even under hex formatting, e.g. 255 gives "255".
        return Integer.toString(num);
    }

    public java.lang.String toText(java.lang.Integer num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        // No range check or masking happens on this path; the value goes straight to
        // ValueFormatter.format.
        return com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter.format(num);
    }

    @Override
    public int toInt(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        // Keeps the low 16 bits, so -1 gives 65535 and 65536 gives 0; the Integer cast means a
        // Short object throws ClassCastException.
        return ((Integer)num).intValue() & (int)MAX_VALUE;
    }

    @Override
    public Object toDisplayString(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        return formatValue((Integer)num, col, sess);
    }

    @Override
    public Object toObject(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        return checkedValue((Integer)num, col, sess);
    }

    @Override
    public String getText(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        // col and sess must already be a NativeColumn and an AbstractPhoenixSession, or the casts
        // throw ClassCastException.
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
        // str goes on uncast, and parseUnsignedShort casts it to String.
        return parseUnsignedShort(str, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }
}
