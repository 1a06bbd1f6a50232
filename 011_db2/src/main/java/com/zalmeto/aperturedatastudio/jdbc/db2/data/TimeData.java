/*
 * Holds a time of day as eight digit bytes in hh.mm.ss form in the inherited data array, and
 * converts between that form and JDBC Time, DateValue and strings. setObject and the row and
 * parameter reads fill data and dataLength. Getters decode the digits on demand by taking the low
 * four bits of each digit byte. Writes send the bytes unchanged for two type codes, and for other
 * codes they first rebuild a DateValue with parseDate. The static formatTime and parseDate use the
 * same layout, and charBuffer is reused across string conversions.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BinaryBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimeData extends BinaryBaseData implements DataValue {

    private static String footprint = "$Revision$";

    private static final byte ZERO_CHAR = '0';
    private static final byte DOT_CHAR  = '.';
    
    /** The internal buffer we use to convert from binary to strings. */
    private char[] charBuffer = DrdaConstants.EMPTY_CHARS;
    
    /**
     * Create an uninitialized time value.
     */
    public TimeData(BaseConnection connection)
    {
        super(connection, 152, 8);
    }
    
    @Override
    public void materialize() throws SQLException {
    }

    /**
     * Writes exactly eight bytes at start: the two-digit hour, minute and second, with dots
     * between them. Each value is looked up in the tens and units digit tables, and the method
     * returns 8. formatBuffer needs room for start plus 8; for example, 9:05:30 writes the digits
     * of 09, 05 and 30.
     */
    public static int formatTime(DateValue dateValue, byte[] formatBuffer, int start, int length) {
        int hours = dateValue.getHour();
        int mins = dateValue.getMinute();
        int secs = dateValue.getSecond();
        
        int ix = start;
        formatBuffer[ix++] = DrdaConstants.TENS_DIGITS[hours];
        formatBuffer[ix++] = DrdaConstants.UNITS_DIGITS[hours];
        formatBuffer[ix++] = DOT_CHAR;
        formatBuffer[ix++] = DrdaConstants.TENS_DIGITS[mins];
        formatBuffer[ix++] = DrdaConstants.UNITS_DIGITS[mins];
        formatBuffer[ix++] = DOT_CHAR;
        formatBuffer[ix++] = DrdaConstants.TENS_DIGITS[secs];
        formatBuffer[ix++] = DrdaConstants.UNITS_DIGITS[secs];
        
        return 8;
    }
    
    private Time toTime(Calendar calendar) {
        // Positions 2 and 5 hold separators and are skipped. Each digit's value is its low four
        // bits, so '4' (0x34) gives 4, and "14.07.59" gives 14, 7 and 59.
        int hours = ((data[0] & 0x0F) * 10) + (data[1] & 0x0F);
        int mins = ((data[3] & 0x0F) * 10) + (data[4] & 0x0F);
        int secs = ((data[6] & 0x0F) * 10) + (data[7] & 0x0F);
        
        // Without a calendar, the deprecated field constructor builds the Time in the JVM's
        // default time zone.
        if (calendar == null)
            return new Time(hours, mins, secs);
        else
        {
            // clear() resets every field, so the date becomes 1 January 1970 in the calendar's own
            // zone and milliseconds come out as 0. The caller's calendar object is changed by this
            // call.
            calendar.clear();
            
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, mins);
            calendar.set(Calendar.SECOND, secs);
    
            return new Time(calendar.getTimeInMillis());
        }
    }

    /**
     * Decodes eight bytes from offset in the same layout as toTime, stepping over the separators
     * with ix++, into a DateValue fixed in 1970 with no fraction of a second. For example,
     * "10.15.00" gives hour 10, minute 15, second 0 and day 1.
     */
    public static final DateValue parseDate(Calendar calendar, byte[] data, int offset, int length) 
        throws SQLException
    {
        int hour, min, sec;
        int ix = offset;
        
        hour = (data[ix++] & 0x0F) * 10;
        hour += data[ix++] & 0x0F;
        ix++;
        min = (data[ix++] & 0x0F) * 10;
        min += data[ix++] & 0x0F;
        ix++;
        sec = (data[ix++] & 0x0F) * 10;
        sec += data[ix++] & 0x0F;

        // 24:00:00 uses day 0 instead of day 1
        int day = 1;
        if (hour == 24 && min == 0 && sec == 0)
            day = 0;
        return new DateValue(1970, 0, day, hour, min, sec, 0, calendar);
    }

    private String formatAsString() throws SQLException 
    {
        // charBuffer only grows, so it is normally allocated once per object.
        if (charBuffer.length < dataLength)
            charBuffer = new char[dataLength];
        
        // Colons are written whatever separators data holds, so a stored "10.15.00" reads back as
        // "10:15:00". data must hold at least eight bytes.
        charBuffer[0] = (char) (ZERO_CHAR + (data[0] & 0x0F));
        charBuffer[1] = (char) (ZERO_CHAR + (data[1] & 0x0F));
        charBuffer[2] = ':';
        charBuffer[3] = (char) (ZERO_CHAR + (data[3] & 0x0F));
        charBuffer[4] = (char) (ZERO_CHAR + (data[4] & 0x0F));
        charBuffer[5] = ':';
        charBuffer[6] = (char) (ZERO_CHAR + (data[6] & 0x0F));
        charBuffer[7] = (char) (ZERO_CHAR + (data[7] & 0x0F));
        return new String(charBuffer, 0, dataLength);
    }

    @Override
    public Time getTime(int columnNumber, BaseExceptions logger) throws SQLException 
    {
        if (isNull) return null;
        return toTime(null);
    }

    @Override
    public Time getTimeWithCalendar(int columnNumber, Calendar calendar, 
            BaseExceptions errLogger) throws SQLException 
    {
        if (isNull) return null;
        return toTime(calendar);
    }

    @Override
    public DateValue getTimestamp(int columnNumber, BaseExceptions logger) throws SQLException 
    {
        if (isNull) return null;
        // Returns the DateValue from parseDate, dated in 1970, rather than a java.sql.Timestamp.
        return parseDate(null, data, 0, dataLength);
    }
    
    @Override
    public DateValue getTimestampWithCalendar(int columnNumber, Calendar calendar, 
            BaseExceptions errLogger) throws SQLException 
    {
        if (isNull) return null;
        return parseDate(calendar, data, 0, dataLength);
    }

    @Override
    public Object getObject() throws SQLException 
    {
        if (isNull) return null;
        return toTime(null);
    }

    @Override
    public String getString(int columnNumber, BaseExceptions logger) 
                                                throws SQLException 
    {
        if (isNull) return null;
        return formatAsString();
    }

    @Override
    public byte[] getBytes(int columnNumber, CharConverter converter,
    							BaseExceptions logger) 
    						    throws SQLException
    {
        if (isNull) return null;
        // columnNumber caps the copy length when it is not -1 and is below dataLength, so 5 of 8
        // bytes copies just "hh.mm". The caller always gets a new array.
        int cLength = (columnNumber != -1 && columnNumber < dataLength) ? columnNumber : dataLength;
        byte[] arrayCopy = new byte[cLength];
    	System.arraycopy(data, 0, arrayCopy, 0, cLength);
    	return arrayCopy;
    }

    @Override
    public final void setObject(int typeToUse, Object valueToUse) throws SQLException 
    {
        // The type check runs before any state changes, so a rejected call leaves the old value
        // intact.
        if (!isCompatibleType(typeToUse))
            throw new SQLException ("It is a development-time error to specify this type to 'setData' on " +
                      "this BaseData object.",  "HY000");
        
        // Any cached conversion of the old value is dropped first, even when the new value is
        // null.
        hasCachedValue = false;
        cachedValue = null;
        
        if (valueToUse == null) {
            isNull = true;
            return;
        }
        
        isNull = false;
        if (valueToUse instanceof byte[])
        {
            // Raw bytes are copied unchecked as the stored form. data grows to fit but never
            // shrinks, and dataLength marks how much of it is valid.
            byte[] baValue = (byte[])valueToUse;
    		if (baValue.length > data.length)
    			data = new byte[baValue.length];
    		
    		System.arraycopy(baValue, 0, data, 0, baValue.length);
    		dataLength = baValue.length;
        }
        else
        {
            int hour = 0;
            int minute = 0;
            int second = 0; 
    
            // Only hour, minute and second are kept; the deprecated getters read them in the
            // default time zone.
            if (valueToUse instanceof Timestamp) 
            {
                Timestamp timestamp = (Timestamp)valueToUse;
                hour = timestamp.getHours();
                minute = timestamp.getMinutes();
                second = timestamp.getSeconds();
            }
            else if (valueToUse instanceof Time) 
            {
                Time time = (Time)valueToUse;
                hour = time.getHours();
                minute = time.getMinutes();
                second = time.getSeconds();
            }
            else if (valueToUse instanceof String)
            {
                Time time;
                try {
                    // Time.valueOf accepts only hh:mm:ss, so the text is trimmed and its dots
                    // become colons: " 10.30.00 " turns into "10:30:00". A parse failure is
                    // reported as an unsupported conversion.
                    time = Time.valueOf(((String)valueToUse).trim().replace('.', ':'));
                } catch (IllegalArgumentException e) {
                    throw DrdaDataType.unsupportedConversion(getClass().toString(), (String)valueToUse);
                }
                hour = time.getHours();
                minute = time.getMinutes();
                second = time.getSeconds();
            }
            else
                throw DrdaDataType.unsupportedConversion(getClass().toString(), valueToUse.getClass().getName());
            
            // Strings are read as hh:mm:ss or hh.mm.ss; other objects are rejected. The date part
            // and fractional seconds of a Timestamp are dropped.
            data[0] = DrdaConstants.TENS_DIGITS[hour];
            data[1] = DrdaConstants.UNITS_DIGITS[hour];
            data[2] = DOT_CHAR;
            data[3] = DrdaConstants.TENS_DIGITS[minute];
            data[4] = DrdaConstants.UNITS_DIGITS[minute];
            data[5] = DOT_CHAR;
            data[6] = DrdaConstants.TENS_DIGITS[second];
            data[7] = DrdaConstants.UNITS_DIGITS[second];
            
            // The byte[] path can store any length, but every object path stores exactly eight
            // bytes.
            dataLength = 8;
        }
    }
    
    @Override
    public void readRowData(DrdaRequest request,
                            DrdaBuffer buffer,
                            ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        // Reads columnDescriptor.length bytes into data at offset 0, and dataLength takes the
        // count that readBytes returns, so data must already be at least that long.
        dataLength = buffer.readBytes (data, 0, columnDescriptor.length);
    }

    @Override
    public void readParameterData(DrdaRequest request,
                                  DrdaBuffer buffer,
                                  ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        // With type code 35 the time arrives as bytes; with any other code, readLobHandleAlt
        // delivers it as a DateValue.
        if (columnDescriptor.dataType.typeCode == 35)
        {
            dataLength = columnDescriptor.dataType.readBytes(buffer, columnDescriptor, data, 0,
                                                     					 columnDescriptor.length);
            // When the parameter holds another data object, the bytes go to that object. An array
            // exactly dataLength long is passed without copying, so both objects then share it.
            if (columnDescriptor.parameter.getData() != this) {
            	byte[] cd = data;
            	if (cd.length != dataLength)
            	{
            		cd = new byte[dataLength];
            		System.arraycopy(data, 0, cd, 0, dataLength);
            	}
                columnDescriptor.parameter.setBytes (cd, type);
                return;
            }
        }
        else
        {
            DateValue dateValue =  columnDescriptor.dataType.readLobHandleAlt(buffer, columnDescriptor);
            // When the parameter refers to this object, formatTime writes the DateValue back into
            // data as hh.mm.ss, and dataLength stays as it was.
            if (columnDescriptor.parameter.getData() != this) {
                columnDescriptor.parameter.setDateValue (dateValue);
                return;
            }
            else // Passed by reference, so format the time into the buffer
            	formatTime(dateValue, data, 0, dataLength);
        }
       
    }

    @Override
    public final void writeParameterData(DrdaRequest request,
                                       DrdaWriter writer,
                                       ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        if (DrdaDataType.writeBooleanFlag(writer, isNull))
            return;
        // Codes 35 and 34 send the stored bytes unchanged. Any other code is sent a DateValue
        // rebuilt by parseDate, so data must then be in the eight-byte layout.
        if (35 == columnDescriptor.dataType.typeCode || 34 == columnDescriptor.dataType.typeCode) {
        	columnDescriptor.dataType.writeBytes(request, writer, columnDescriptor, data, 0, dataLength);
        }
        else {
            columnDescriptor.dataType.writeLobLocatorAlt(request, writer, columnDescriptor,
            		parseDate(null, data, 0, dataLength));
        }
    }

    @Override
    public final int getLength() throws SQLException {
        // All three length queries report the stored byte count; convertTo ignores the converter
        // and returns that count unchanged.
        return dataLength;
    }

    @Override
    public final int getStreamLength() throws SQLException {
        return dataLength;
    }
    
    @Override
    public final int convertTo(CharConverter converter) throws SQLException {
        return dataLength;
    }
    
    @Override
    public final boolean canReset() { return false; }    

    @Override
    public void setNull(boolean isDescribed) throws SQLException 
    {
        // A described null is refused; in any other case nothing changes, isNull included.
        if (isDescribed)
            throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
    }

    @Override
    public final boolean isCompatibleType(int sqlType) {
        // Accepts its own type plus the code 12.
        return sqlType == type || sqlType == 12;
    }
}
