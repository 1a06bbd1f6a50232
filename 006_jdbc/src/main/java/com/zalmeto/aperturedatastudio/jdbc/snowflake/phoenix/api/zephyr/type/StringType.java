/*
 * Converts string column values. Parsing and object output cut the text to the column's precision,
 * display output quotes it for the two SQL formattings, and plain text is abbreviated to 128
 * characters. Each Object-typed override casts its arguments and calls the matching typed method.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

/**
 * Value converter for plain string values.
 */
public class StringType extends AbstractValueConverter
{
    public static final StringType INSTANCE = new StringType();

	/**
	 * Cuts the text to the column's precision, then passes it through ValueConverter.asString; for
	 * example precision 5 turns abcdefg into abcde. A non-String value fails the cast, and null
	 * fails on length().
	 */
	public String truncateToPrecision(Object value, NativeColumn column,
	                                AbstractPhoenixSession session)
			throws PhoenixException
	{
	    String stringValue = (String)value;
		if (stringValue.length() > column.getPrecision())
			stringValue = stringValue.substring(0, column.getPrecision());
		return ValueConverter.asString(stringValue);
	}

    /**
     * Returns the string cut to the column's precision.
     */
    public Object truncateString(String value, NativeColumn column, AbstractPhoenixSession session)
            throws PhoenixException
    {
        // Same cut as truncateToPrecision, but the String is returned as it is.
        String string = value;
        if(string.length()> column.getPrecision()) {
        	string = string.substring(0, column.getPrecision());
        }
        return string;
    }
    
    /**
     * For SQL formattings, null becomes the keyword null and embedded quotes are doubled, so it's
     * becomes 'it''s'. For other formattings, null becomes an empty string and text passes through
     * unchanged.
     */
    public String quoteString(String value, NativeColumn column, AbstractPhoenixSession session)
            throws PhoenixException
    {
		com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType columnType = column.getType();
    	if (columnType.getFormatting() == AbstractColumnType.FORMAT_SQL_TYPED || columnType.getFormatting() == AbstractColumnType.FORMAT_SQL_QUOTED)
    	{
    		if (value == null) return "null";
    		// Don't repace single quotes if there are none!
    		if (value.indexOf('\'') == -1) return '\'' + value + '\'';
    		else return '\'' + value.replace("'", "''") + '\'';
    	}
    	else return value != null ? value : "";
    }

	/**
	 * Ignores the column and session; the limit is a fixed 128 characters.
	 */
	public String clampLength(String value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException
    {
        return ValueFormatter.abbreviate(value, 128);
    }

    /**
     * Display strings use quoteString, objects use truncateString, text uses clampLength and
     * parsing uses truncateToPrecision; arguments of the wrong type fail the casts.
     */
    @Override
    public Object toDisplayString(Object value, NativeColumn column, AbstractPhoenixSession session)
            throws PhoenixException
    {
        return quoteString((String)value, column, session);
    }

    @Override
    public Object toObject(Object value, NativeColumn column, AbstractPhoenixSession session)
            throws PhoenixException
    {
        return truncateString((String)value, column, session);
    }

    @Override
    public String getText(Object value, Object column, Object session) throws PhoenixException
    {
        return clampLength((String)value, (NativeColumn)column, (AbstractPhoenixSession)session);
    }

    @Override
    public Object getDisplayString(Object value, Object column, Object session) throws PhoenixException
    {
        return quoteString((String)value, (NativeColumn)column, (AbstractPhoenixSession)session);
    }

    @Override
    public Object getObject(Object value, Object column, Object session) throws PhoenixException
    {
        return truncateString((String)value, (NativeColumn)column, (AbstractPhoenixSession)session);
    }

    @Override
    public Object parseObject(Object value, Object column, Object session) throws PhoenixException
    {
        return truncateToPrecision(value, (NativeColumn)column, (AbstractPhoenixSession)session);
    }
}
