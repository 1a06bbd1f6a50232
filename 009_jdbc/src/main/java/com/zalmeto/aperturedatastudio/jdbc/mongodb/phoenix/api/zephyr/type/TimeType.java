/*
 * Parses time-of-day text into an IntValue for a time column. Without field formatting, text
 * shaped like H:mm:ss with an optional numeric offset goes to TimeConverter.parseTime, and other
 * text to the parent. With formatting, it reuses DateTimeType.parseWithFormat. Parse failures
 * become null for ignorable fields, else a field syntax error.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.IntValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;

import java.text.ParseException;
import java.util.regex.Pattern;

public class TimeType extends TimeConverter
{
    public static final TimeType INSTANCE5;
    private static final Pattern timePattern;

    @Override
    public IntValue parseValue(final Object valueString, final NativeMetaField field, final RestSession session) throws PhoenixException {
        final String formatting = field.getFormatting();
        try {
            if (formatting == null) {
                if (matchesTime((String)valueString)) {
                    // field.getFormatting() is null on this path, so parseTime receives no format.
                    return TimeConverter.parseTime((String)valueString, field.getFormatting(), field.canIgnoreError());
                }
                return super.parseValue(valueString, field, session);
            }
            else {
                // The date stays at 1970-01-01, so the result is milliseconds into that day minus
                // any offset: format H:i on 01:30 gives 5,400,000.
                return NumericValues.ofInt(DateTimeType.parseWithFormat((String)valueString, session, formatting));
            }
        }
        catch (ParseException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
        }
    }

    private static boolean matchesTime(final String value) {
        return value != null && TimeType.timePattern.matcher(value).matches();
    }

    @Override
    public Object toJava(final Object nativeType, final Object field, final Object session) throws PhoenixException {
        return this.parseValue(nativeType, (NativeMetaField)field, (RestSession)session);
    }

    static {
        INSTANCE5 = new TimeType();
        timePattern = Pattern.compile("(0?[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]([-+][01][0-9]:?[0-5][0-9])?.*");
    }
}
