/*
 * Converts values of an unsigned 32-bit column, held as Long because the upper bound 4294967295
 * exceeds the int range. parseObject trims an all-zero fraction, parses with Long.valueOf, checks
 * 0..4294967295 and returns the Long from ValueConverter.internLong. On the way out, getObject and
 * toObject range-check and return a decimal String rather than a number, getDisplayString and
 * toDisplayString also give decimal text after null handling, and getText passes the value to
 * ValueFormatter.format. The Object-typed overrides only cast and delegate.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

public class UnsignedIntType extends AbstractValueConverter {

    public static final UnsignedIntType INSTANCE = new UnsignedIntType();

    private static final long MIN_VALUE = 0L;

    /**
     * Equals 2^32 - 1, so toLong can also use it directly as the mask for the low 32 bits.
     */
    private static final long MAX_VALUE = 4294967295L;

    /**
     * str must be a non-null String; the result is null for bad text on a lenient or nullable
     * column, otherwise a Long in range or an exception.
     */
    public java.lang.Long parseUnsignedInt(java.lang.Object str, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        String value = (String)str;

        // drop a fractional part made only of zeros, e.g. "42.00"
        if(value.indexOf('.') > -1){
            int i;
            // For "7.000" the scan stops on the dot at index 1 and leaves "7"; the dot always ends
            // the scan, so charAt(i) never sees a negative index.
            for(i=value.length()-1;i>=0 && value.charAt(i)=='0';i--)
                ;

            if(value.charAt(i) == '.')
                value = value.substring(0, i);
        }

        long result;
        try{
            // Parsing into a long leaves room above the 32-bit bound, so "4294967296" parses and
            // then fails the upper range check.
            result = Long.valueOf(value);
        }catch(NumberFormatException e){
            if((column.isLenient() || column.getType().isNullable()))
                return null;

            throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory.createFieldSyntaxError(session,column,e,null);
        }

        // A leading minus sign parses, so "-1" reaches this check and fails against MIN_VALUE.
        if(result < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MIN_VALUE)
            throw session.getError().rangeError(value,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MIN_VALUE);

        if(result > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MAX_VALUE)
            throw session.getError().rangeError(value,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MAX_VALUE);

        return com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter.internLong(result);
    }

    /**
     * Unboxing makes null throw NullPointerException; for an in-range value the mask in toLong
     * clears nothing, so the result is its decimal text, e.g. 4000000000 gives "4000000000".
     */
    public java.lang.String toTextChecked(java.lang.Long num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        if(num < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MIN_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MIN_VALUE);

        if(num > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MAX_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MAX_VALUE);

        return Long.toString(toLong(num, column, session));
    }

    public java.lang.Object formatValue(java.lang.Long num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        if(num == null){
            // Null prints as "null" under hex or literal formatting and as "" under empty
            // formatting; a non-null value is printed in decimal whatever the formatting.
            if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.HEX_FORMATTING || column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.LITERAL_FORMATTING)
                return "null";

            if(column.getType().getFormatting()==com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType.EMPTY_FORMATTING)
                return "";
        }

        if(num < com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MIN_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MIN_VALUE);

        if(num > com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MAX_VALUE)
            throw session.getError().rangeError(num,com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.UnsignedIntType.MAX_VALUE);

        return Long.toString(num);
    }

    public java.lang.String toText(java.lang.Long num, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn column, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession session) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException {
        // Delegates with no range check or null handling of its own.
        return com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter.format(num);
    }

    @Override
    public long toLong(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        // Keeps the low 32 bits: -1L gives 4294967295 and 4294967296L gives 0; the cast needs a
        // Long, so an Integer throws ClassCastException.
        return (Long)num & MAX_VALUE;
    }

    @Override
    public Object toDisplayString(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        return formatValue((Long)num, col, sess);
    }

    @Override
    public Object toObject(final Object num, final NativeColumn col, final AbstractPhoenixSession sess)
            throws PhoenixException {
        // Returns the decimal String from toTextChecked, not a numeric object.
        return toTextChecked((Long)num, col, sess);
    }

    @Override
    public String getText(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        // col and sess are cast without checks; other types throw ClassCastException.
        return toText((Long)num, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

    @Override
    public Object getDisplayString(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        return formatValue((Long)num, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

    @Override
    public Object getObject(final Object num, final Object col, final Object sess)
            throws PhoenixException {
        // Gives the same String result as toObject.
        return toTextChecked((Long)num, (NativeColumn)col, (AbstractPhoenixSession)sess);
    }

    @Override
    public Object parseObject(final Object str, final Object col, final Object sess)
            throws PhoenixException {
        // Hands str over uncast; parseUnsignedInt does the String cast.
        return parseUnsignedInt(str, (NativeColumn)col,(AbstractPhoenixSession) sess);
    }

}
