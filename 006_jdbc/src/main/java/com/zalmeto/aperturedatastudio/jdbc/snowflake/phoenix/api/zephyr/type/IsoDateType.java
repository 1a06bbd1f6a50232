/*
 * Parses incoming date column values, choosing a parser by whether the column carries a format
 * string. Without a format, text that matches the year-month-day pattern goes to the dedicated
 * date parser, and anything else falls back to the inherited date parsing. With a format, the text
 * is parsed to milliseconds and converted to a timestamp. A parse failure yields null when the
 * column or its type tolerates errors, and otherwise a field syntax error.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ConversionErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;

import java.text.ParseException;
import java.util.regex.Pattern;

public class IsoDateType extends DateType {
	public static final IsoDateType INSTANCE = new IsoDateType();

	/**
	 * Requires a four-digit year, a month from 1 to 12 with an optional leading zero, and a day of
	 * up to 31; matches() must cover the whole string, so text with a trailing time part falls
	 * through to the inherited parser.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("[0-9][0-9][0-9][0-9]-(0?[1-9]|1[012])-(0[1-9]?|[12][0-9]|3[01])");

    @Override
    public LongSeconds parseValue(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
    	String format = column.getFormatting();
    	try {
    		if (format == null) {
    			if (matchesDatePattern((String) value)) {
    				return ConversionErrors.parseDate((String) value);
    			}
    			return super.parseValue(value, column, session);
    		}
    		
    		// With a format, the pattern check is skipped and the session is passed along to the
    		// parser.
    		return ValueConverter.timestampFromMillis(DateParser.parseMillis((String) value, session, format));
    	}
    	catch (ParseException e) {
    		// Unparseable values become null when the column or its type tolerates errors
    		if (column.isNullOnError() || column.getType().isNullOnParseError()) {
    			return null;
    		}
    		throw PhoenixErrorFactory.createFieldSyntaxError(session, column, 
    				e, null);
    	}
    }   
	
	/**
	 * Null never matches, so a null value without a format is left to the inherited parser.
	 */
	private static boolean matchesDatePattern(String value) {
		return value != null && DATE_PATTERN.matcher(value).matches();
	}
}
