/*
 * Holds one date value as up to ten bytes of character text in `data`, in one of three layouts:
 * year-month-day, month-day-year or day-month-year. The layout is picked by `detectFormat` from
 * the byte at index 2. `readRowData`, `readParameterData` and `setData` fill `data` and set
 * `format`. `getDate`, `getObject` and `getDateWithCalendar` decode through `formatDate`, which
 * trusts `format`, while `getDateValue` and `getCalendarDateValue` use the static `parseDate`,
 * which re-detects the layout. `getString` reorders the digits to year-month-day, and `setData`
 * and `writeDate` produce that ISO text as ASCII.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BinaryBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class DateData extends BinaryBaseData implements DataValue
{
    private static String footprint = "$Revision$";

    // Characters used when writing date strings and detecting their format.
    private static final byte ASCII_ZERO = 0x30; // '0'
    private static final byte ASCII_DASH = 0x2d; //('-')
    private static final byte ASCII_SLASH = 0x2f; //('/')
    private static final byte ASCII_LOWER_A = 0x61; //('a')
    private static final byte ASCII_DOT = 0x2e; //('.')
    private static final byte ASCII_K = 0x4b; //('K')

    /**
     * Layout codes kept in `format` and returned by `detectFormat`; `FORMAT_YMD` is the fallback
     * for any byte at index 2 that matches none of the marker characters.
     */
    private static final int FORMAT_YMD = 0;
    private static final int FORMAT_MDY = 1;
    private static final int FORMAT_DMY = 2;
    /**
     * Starts as FORMAT_YMD. readRowData, readParameterData and setData set it to the layout of the
     * bytes they store.
     */
    private int format;

    // DRDA connection whose exception factory is used when writing parameters.
    private DrdaConnection drdaContext;

    /**
     * Casts the connection's `implConnection` to `DB2ImplConnection` to cache its DRDA connection,
     * so any other implementation fails here with `ClassCastException`.
     */
    public DateData(BaseConnection connection_){
        super(connection_, 151, 10);
        drdaContext = ((DB2ImplConnection)connection_.implConnection).drdaConnection;
    }

    @Override
    public void materialize() throws SQLException {
        //do nothing
    }

    /**
     * Scratch array for `getString`, which replaces it with a larger one only when `dataLength`
     * exceeds its length.
     */
    private char [] charBuffer = DrdaConstants.DEFAULT_CHAR_BUFFER;

    /**
     * Dispatches on the stored `format` field rather than re-reading the separator, so it relies
     * on the last `readRowData`, `readParameterData` or `setData` having set `format` to match the
     * bytes now in `data`.
     */
    private Date formatDate(java.util.Calendar cal){
       if(format == FORMAT_MDY)
            return parseMdyDate(cal);
        else if(format == FORMAT_DMY)
            return parseDmyDate(cal);
        return parseIsoDate(cal);
    }
    private Date parseMdyDate(Calendar cal){
        // Expects MM?DD?YYYY, where each digit is the low four bits of its byte: bytes 0x30,0x37
        // give month 0*10+7 = 7. Positions 2 and 5, the separators, are never read.
        int month = (((data[0] & 0xf) * 10) + ((data[1] & 0xf))); // month in MM
        int day = (((data[3] & 0xf) * 10) + ((data[4] & 0xf))); // days in the month
        int year=(((data[6] & 0xf) * 1000) + ((data[7] & 0xf) * 100) + ((data[8] & 0xf) * 10) + (data[9] & 0xf));
        if (cal == null) {
        	// With no calendar, the deprecated `Date(year-1900, month-1, day)` constructor builds
        	// midnight of that day in the default time zone.
        	return new Date(year-1900, month-1, day);
        }
        else {
            // `clear()` wipes every field of the caller's calendar, including the time of day, so
            // the result is midnight of that date in the calendar's own time zone; the caller's
            // calendar is left holding this date.
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month-1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            return new Date(cal.getTimeInMillis());
        }
    }

    public Date parseDmyDate(Calendar cal){
        // Same steps as `parseMdyDate` with day and month swapped: DD at 0-1, MM at 3-4, YYYY at
        // 6-9.
        int day = (((data[0] & 0xf) * 10) + ((data[1] & 0xf))); // day in DD
        int month = (((data[3] & 0xf) * 10) + ((data[4] & 0xf))); // month in MM
        int year=(((data[6] & 0xf) * 1000) + ((data[7] & 0xf) * 100) + ((data[8] & 0xf) * 10) + (data[9] & 0xf));
        if (cal == null) {
        	return new Date(year-1900, month-1, day);
        }
        else {
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month-1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            return new Date(cal.getTimeInMillis());
        }
    }

    //ISO: yyyy-mm-dd
    public Date parseIsoDate(Calendar cal){
        // Year digit bytes '1','9','8','7' give 1*1000+9*100+8*10+7 = 1987; month comes from 5-6
        // and day from 8-9, skipping the separators at 4 and 7.
        int year=(((data[0] & 0xf) * 1000) + ((data[1] & 0xf) * 100) + ((data[2] & 0xf) * 10) + (data[3] & 0xf));
        int month = (((data[5] & 0xf) * 10) + ((data[6] & 0xf))); // month in MM
        int day = (((data[8] & 0xf) * 10) + ((data[9] & 0xf))); // days in the month

        if (cal == null) {
        	return new Date(year-1900, month-1, day);
        }
        else {
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month-1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            return new Date(cal.getTimeInMillis());
        }
    }


    /**
     * Static counterpart of `formatDate` that works on any buffer: it detects the layout from
     * `jBuf[offset+2]` on each call and returns a `DateValue` instead of a `java.sql.Date`.
     */
    public static final DateValue parseDate(Calendar cal,  byte jBuf[], int offset, int inputsize){
        int format = DateData.detectFormat(jBuf, offset);
        switch(format){
            case FORMAT_MDY: return parseMdyLocal(cal, jBuf, offset, inputsize);
            case FORMAT_DMY: return parseDmyLocal(cal, jBuf, offset, inputsize);
        }
        return parseIsoLocal(cal, jBuf, offset, inputsize);
    }

    /**
     * Moves `offset` forward through MM, a separator, DD, a separator and YYYY, so exactly ten
     * bytes from `offset` are consumed; the bare `offset++` lines skip the separators without
     * checking them.
     */
    private static DateValue parseMdyLocal(Calendar cal, byte jBuf[], int offset, int inputsize){
        int month = ((jBuf[offset++] & 0xf) * 10) + (jBuf[offset++] & 0xf); // month in MM
        offset++;
        int day = ((jBuf[offset++] & 0xf) * 10) + (jBuf[offset++] & 0xf);
        offset++;
        int year = ((jBuf[offset++] & 0xf) * 1000) + ((jBuf[offset++] & 0xf) * 100) + ((jBuf[offset++] & 0xf) * 10) + ((jBuf[offset++] & 0xf));

        if (cal == null) {
            // Month is passed zero-based, matching the `getMonth()+1` that `writeDate` applies
            // when turning a `DateValue` back into text.
            return new DateValue(year,month-1,day, 0L);
        } else {
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            return new DateValue(cal,0);
        }
    }
    /**
     * Same walk as `parseMdyLocal` with day first and month second.
     */
    private static DateValue parseDmyLocal(Calendar cal, byte jBuf[], int offset, int inputsize){
        int day = ((jBuf[offset++] & 0xf) * 10) + (jBuf[offset++] & 0xf);
        offset++;
        int month = ((jBuf[offset++] & 0xf) * 10) + (jBuf[offset++] & 0xf); // month in MM
        offset++;
        int year = ((jBuf[offset++] & 0xf) * 1000) + ((jBuf[offset++] & 0xf) * 100) + ((jBuf[offset++] & 0xf) * 10) + ((jBuf[offset++] & 0xf));

        if (cal == null) {
            return new DateValue(year,month-1,day, 0L);
        } else {
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            return new DateValue(cal,0);
        }
    }
    /**
     * ISO walk: four year digits, skip, two month digits, skip, two day digits.
     */
    private static DateValue parseIsoLocal(java.util.Calendar cal, byte jBuf[], int offset, int inputsize) {

        int year = ((jBuf[offset++] & 0xf) * 1000) + ((jBuf[offset++] & 0xf) * 100) + ((jBuf[offset++] & 0xf) * 10) + ((jBuf[offset++] & 0xf));
        offset++;
        int month = ((jBuf[offset++] & 0xf) * 10) + (jBuf[offset++] & 0xf); // month in MM
        offset++;
        int day = ((jBuf[offset++] & 0xf) * 10) + (jBuf[offset++] & 0xf); // days in the month

        if (cal == null) {
            return new DateValue(year,month-1,day, 0L);
        } else {
            cal.clear();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            return new DateValue(cal,0);
        }
    }
    /**
     * Writes the ISO text yyyy-mm-dd as ASCII into `iBuf[offset]` through `iBuf[offset+9]` and
     * always returns 10, so the ten bytes must fit in `iBuf`; the `DateValue` month is zero-based,
     * hence the +1.
     */
    public static int writeDate(DateValue dt, byte iBuf[], int offset, int bufferLen){
        int year = dt.getYear();
        int month = dt.getMonth()+1;
        int day = dt.getDay();
        // YYYY part
        iBuf[offset] = (byte)(year / 1000 | 0x30);
        int yy = year % 1000;
        iBuf[offset+1] = (byte)(yy / 100 | 0x30);
        yy %= 100;
        iBuf[offset+2] = (byte)(yy / 10 | 0x30);
        iBuf[offset+3] = (byte)(yy % 10 | 0x30);

        iBuf[offset+4] = '-';

        // Month and day are looked up in the `DrdaConstants` digit tables, indexed directly by
        // their values.
        iBuf[offset+5] = DrdaConstants.TENS_DIGITS[month];
        iBuf[offset+6] = DrdaConstants.UNITS_DIGITS[month];

        iBuf[offset+7] = '-';
        iBuf[offset+8] = DrdaConstants.TENS_DIGITS[day];
        iBuf[offset+9] = DrdaConstants.UNITS_DIGITS[day];

        return 10;
    }

    @Override
    public DateValue getDateValue(int scale, BaseExceptions exceptions) throws SQLException
    {
        // Unlike `getDate`, this path re-detects the layout from the bytes instead of reading the
        // `format` field.
        if ( isNull) return null;
        return parseDate((Calendar) null,  data, 0, dataLength);
    }

    @Override
    public DateValue getCalendarDateValue(int scale, Calendar cal, BaseExceptions exceptions) throws SQLException{
        if ( isNull) return null;
        return parseDate(cal,  data, 0, dataLength);
    }

    /**
     * Gets a value.
     * <p>
     *
     * @return the value of the column.
     */
    @Override
    public Date getDate(int scale, BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return null;
        return formatDate((Calendar)null);
    }

    @Override
    public Date getDateWithCalendar(int scale, java.util.Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return null;
        return formatDate(cal);
    }

    /**
     * Sets a value.
     * <p>
     *
     * @param jdbcType       the <code>jdbcType</code> of the value.
     * @param jdbcTypeValue  the value: a <code>java.sql.Date</code>, a byte array, or null.
     */
    @Override
    public final void setData(int jdbcType, Object jdbcTypeValue)
            throws SQLException
    {
        // The type check runs before any state changes, so a rejected call leaves the stored value
        // untouched.
        if (!isCompatibleType(jdbcType))
        {
            throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.",
                    "HY000");
        }

        pastLast = false; // setting value so no longer in "past-last" state.
        // Drops any cached conversion so that later reads see the new value.
        cachedValue = null;

        if (jdbcTypeValue == null)
        {
            isNull = true;
        }
        else
        {
            isNull = false;

            if( jdbcTypeValue instanceof Date){
                //convert into ext. fmt
                if ( data.length < 10 )  data = new byte[10];

                Date d = (Date)jdbcTypeValue;
                // getYear counts from 1900, getMonth from 0
                int year = d.getYear()+1900;
                //JDK getDate counts days in the month (1=the first day)
                int mon = d.getMonth() +1;
                int day = d.getDate();
                // Runs after the fields are extracted: a year outside 0..9999 cannot be written as
                // four digits and raises the connection's exception built with -180 and SQLSTATE
                // 22007.
                if ( year < 0 || year > 9999 ) {
                    throw connection.implConnection.exceptions.createException(-180, null, "22007", -180);
                }

              // Produces the same ISO text as `writeDate`, which is why `format` is set to
              // `FORMAT_YMD` below.
              data[0] = (byte)( year / 1000 | 0x30 );
              int yy = year % 1000;
              data[1] = (byte) ( yy / 100 | 0x30 );
              yy %= 100;
              data[2] = (byte) ( yy / 10 | 0x30 );
              data[3] = (byte) ( yy % 10 | 0x30 );

              data[4] = '-'; //ASCII_DASH

                data[5] =  DrdaConstants.TENS_DIGITS[mon];
                data[6] =  DrdaConstants.UNITS_DIGITS[mon];
                data[7] = '-';
                data[8] =  DrdaConstants.TENS_DIGITS[day];
                data[9] =  DrdaConstants.UNITS_DIGITS[day];
                dataLength = 10;
                format = FORMAT_YMD;
            }
            else
            {
                // Any value that is not a Date must be a byte array, or the cast throws
                // ClassCastException. The bytes are stored as given, and format is
                // re-detected from them.
                byte [] src = (byte[ ])jdbcTypeValue;
                // Grows `data` only when the source is longer; a shorter source reuses the array,
                // and `dataLength` bounds what later reads see.
                if ( src.length > data.length ) data = new byte[ src.length ];
                System.arraycopy( src, 0, data, 0, src.length );
                dataLength = src.length;
                // The layout of copied bytes is taken from the byte at index 2, the same rule
                // `readRowData` applies.
                format = detectFormat( data, 0);
            }
        }
    } // end setValue

    /**
     * Get the value as a java.lang.String
     */
    @Override
    public final String getString(int scale, BaseExceptions exceptions) throws SQLException
    {
        if ( isNull) return null;
        // Each branch writes ten characters, and the result takes the first `dataLength` of them.
        if(charBuffer.length < dataLength) charBuffer = new char[ dataLength ];
        // Reorders MM?DD?YYYY to year-month-day: year digits 6-9 first, then month 0-1, then day
        // 3-4. Each character is the byte's low four bits OR 0x30, so every position becomes an
        // ASCII digit.
        if ( format == FORMAT_MDY )
        {
            charBuffer[0] = (char) ( (data[6] & 0xf) | 0x30 );
            charBuffer[1] = (char) ( (data[7] & 0xf) | 0x30 );
            charBuffer[2] = (char) ( (data[8] & 0xf) | 0x30 );
            charBuffer[3] = (char) ( (data[9] & 0xf) | 0x30 );
            charBuffer[4] = '-';
            charBuffer[5] = (char) ( (data[0] & 0xf) | 0x30 );
            charBuffer[6] = (char) ( (data[1] & 0xf) | 0x30 );
            charBuffer[7] = '-';
            charBuffer[8] = (char) ( (data[3] & 0xf) | 0x30 );
            charBuffer[9] = (char) ( (data[4] & 0xf) | 0x30 );
        }
        else if ( format == FORMAT_DMY )
        {
            // Same as the MDY branch except that the month comes from 3-4 and the day from 0-1.
            charBuffer[0] = (char) ( (data[6] & 0xf) | 0x30 );
            charBuffer[1] = (char) ( (data[7] & 0xf) | 0x30 );
            charBuffer[2] = (char) ( (data[8] & 0xf) | 0x30 );
            charBuffer[3] = (char) ( (data[9] & 0xf) | 0x30 );
            charBuffer[4] = '-';
            charBuffer[5] = (char) ( (data[3] & 0xf) | 0x30 );
            charBuffer[6] = (char) ( (data[4] & 0xf) | 0x30 );
            charBuffer[7] = '-';
            charBuffer[8] = (char) ( (data[0] & 0xf) | 0x30 );
            charBuffer[9] = (char) ( (data[1] & 0xf) | 0x30 );
        }
        else
        {
            // ISO text keeps each digit at its position, with dashes written at 4 and 7 whatever
            // separator was stored.
            charBuffer[0] = (char) ( (data[0] & 0xf) | 0x30 );
            charBuffer[1] = (char) ( (data[1] & 0xf) | 0x30 );
            charBuffer[2] = (char) ( (data[2] & 0xf) | 0x30 );
            charBuffer[3] = (char) ( (data[3] & 0xf) | 0x30 );
            charBuffer[4] = '-';
            charBuffer[5] = (char) ( (data[5] & 0xf) | 0x30 );
            charBuffer[6] = (char) ( (data[6] & 0xf) | 0x30 );
            charBuffer[7] = '-';
            charBuffer[8] = (char) ( (data[8] & 0xf) | 0x30 );
            charBuffer[9] = (char) ( (data[9] & 0xf) | 0x30 );
        }

        return new String (charBuffer, 0, dataLength );
    }


    @Override
    public byte [] getBytes(int maxBytes, CharConverter localConv, BaseExceptions exceptions)
        throws SQLException{
        if ( isNull) return null;
        // A limit of -1, or any limit of at least `dataLength`, returns the whole value; otherwise
        // the first `maxBytes` bytes, so 4 on ISO text gives only the year digits.
        maxBytes = (maxBytes == -1 || maxBytes >= dataLength)? dataLength: maxBytes;
        byte b[] = new byte[maxBytes];
        System.arraycopy(data, 0, b, 0, maxBytes);
        return b;
    }

    @Override
    public Object getObject() throws SQLException
    {
        if ( isNull) return null;
        return formatDate((Calendar)null);
    }

    /**
     * Reads the date text of a row column and detects its format.
     */
    @Override
    public void readRowData( DrdaRequest request, DrdaBuffer buffer, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        // Reads up to `cd.length` bytes and keeps the count actually read as `dataLength`;
        // `format` is re-detected so that it matches the new bytes.
        dataLength = buffer.readBytes( data, 0, cd.length);
        format = detectFormat( data, 0);
    }

    @Override
    public void readParameterData( DrdaRequest request, DrdaBuffer buffer, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        // Type code 33 carries the date as text bytes; any other code is read through
        // `readLobLocator`.
        if( cd.dataType.typeCode == 33 )
        {
            dataLength = cd.dataType.readBytes( buffer, cd, data, 0, cd.length);
            format = detectFormat( data, 0);

            // When the descriptor's parameter holds a different data object, it receives the bytes
            // too: `data` itself when its length equals `dataLength`, otherwise a trimmed copy of
            // exactly `dataLength` bytes.
            if( cd.parameter.getData() != this )
            {
                byte [] lc = data;

                if ( lc.length != dataLength )
                {
                    lc = new byte[ dataLength ];
                    System.arraycopy( data, 0, lc, 0, dataLength );
                }

                cd.parameter.setBytes( lc, type);
            }
        }
        else
        {
            // The value arrives as a `DateValue`; it is handed to `setData` and forwarded with
            // `setDateValue` to a parameter that holds a different data object.
            DateValue sc = cd.dataType.readLobLocator( buffer, cd);
            setData( type, sc);
            if( cd.parameter.getData() != this )
            {
                cd.parameter.setDateValue( sc);
            }
        }

    } // end readParameterData

    @Override
    public final void writeParameterData( DrdaRequest request, DrdaWriter buffer, ColumnDescriptor cd) throws SQLException, DrdaException
    {
        // `writeBooleanFlag` is given `isNull`; when it returns true, no value bytes follow.
        if ( DrdaDataType.writeBooleanFlag(buffer, isNull)) return;

        // Codes 33 and 32 send the stored text unchanged, in whatever layout it was read or set.
        if( 33 == cd.dataType.typeCode ||
            32 == cd.dataType.typeCode )
        {
            cd.dataType.writeBytes( request, buffer, cd, data, 0, dataLength);
        }
        else
        {
            // Other codes need a `DateValue`, parsed from the text with its layout re-detected,
            // using the DRDA connection's exception factory for errors.
            DateValue sc = getDateValue( 0, drdaContext.exceptions);
            cd.dataType.writeLobLocator( request, buffer, cd, sc);
        }
    } // end writeParameterData

    /**
     * In ISO text the byte two past `offset` is the third year digit, so it matches no marker and
     * gives `FORMAT_YMD`; MM/DD/YYYY has '/' there and gives `FORMAT_MDY`. `offset+2` must lie
     * within `iBuf`.
     */
    public static int detectFormat(byte iBuf[], int offset) {
          //may contain wrong date
          byte fs = iBuf[offset+2];
          if (fs == ASCII_SLASH || fs == ASCII_LOWER_A) { //mdy
              return FORMAT_MDY;
          }
          else if (fs == DateData.ASCII_DOT || fs == DateData.ASCII_K) { //dmy
              return FORMAT_DMY;
          }
          return FORMAT_YMD; //ISO
      }

    /**
     * Length of the value in bytes.
     */
    @Override
    public final int getLength() throws SQLException
    {
        return dataLength;
    }

    /**
     * Length of the value as a stream.
     */
    @Override
    public final int getStreamLength() throws SQLException
    {
        return dataLength;
    }

    @Override
    public final int convertTo(CharConverter converter) throws SQLException
    {
        // Ignores `converter` and reports `dataLength`, the same value as `getLength` and
        // `getStreamLength`.
        return dataLength;
    }


    /**
     * Return false because this class does not implement reset.
     */
    @Override
    public final boolean canReset()
    {
        return false;
    }

    @Override
    public void setNull(boolean model)
            throws SQLException{
        // Only `setNull(true)` is refused, with an unsupported-conversion exception;
        // `setNull(false)` does nothing.
        if(model) throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
    }

    @Override
    public final boolean isCompatibleType(int  jdbc){
        // Accepts this column's own type code or code 11; `setData` throws for anything else.
        return jdbc == this.type ||
                jdbc == 11;
    }
}
