package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;

import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Date columns of the PHPDATE kind: yyyy-MM-dd text is read directly, formatted values go through
 * DateTimeType's format parser, anything else is left to DateType.
 */
public class IsoDateConverter extends DateType
{
    public static final IsoDateConverter ISO_DATE = new IsoDateConverter();
    private static final Pattern datePattern = Pattern.compile("[0-9]{4}-(0[1-9]|1[012])-(0[1-9]|[12][0-9]|3[01])");

    @Override
    public LongValue parseDate(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
        final String formatting = field.getFormatting();
        try {
            if (formatting == null) {
                if (value instanceof String && datePattern.matcher((String)value).matches()) {
                    return DateTimeUtil.parseDate((String)value);
                }
                return super.parseDate(value, field, session);
            }
            return NumericValues.fromMillis(DateTimeType.parseWithFormat((String)value, session, formatting));
        }
        catch (ParseException e) {
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            }
            throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
        }
    }
}
