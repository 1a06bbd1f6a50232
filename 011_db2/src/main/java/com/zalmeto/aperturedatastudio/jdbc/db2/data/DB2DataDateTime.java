package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class DB2DataDateTime extends BinaryBaseData implements DataValue {

  private static String footprint = "$Revision$";

  /* ebcdic encoding sets the zone nibbles to 0xF.  we use
   * this to detect ebcdic data */
  private static final byte digitZero = 0x30;
  private static final byte zoneMask = (byte)0xF0;
  private static final byte minusSign = (byte)'-';
  private static final byte decimalPoint = (byte)'.';
  private static final byte plusSign = (byte)'+';
  private static final byte colonSign = (byte)':';
  private static final byte spaceChar = (byte)' ';
  
  /* maximum number of fraction digits formatted */
  private static final int maxFractionDigits = 9;

  /**
   * Index n holds 10^(n-1), so index 9 is 100000000, the divisor for the leading digit of a
   * nine-digit nanosecond fraction.
   */
  static final int[] powersOfTen =
  { 0       /* this one is never used */
  , 1
  , 10
  , 100
  , 1000
  , 10000
  , 100000
  , 1000000
  , 10000000
  , 100000000
  , 1000000000
  };
  
  private DrdaConnection drdaSession;
  
  private char[] charBuffer = DrdaConstants.INITIAL_CHAR_BUFFER;
  
  private Calendar defaultCalendar;
  private int[] fractionHolder;
  
  private boolean returnsTimestampObject;
  
  public DB2DataDateTime(BaseConnection cp)
  {
    super(cp, 154, 255);

    /* cache a helpful reference to the Drda data stream */
    DB2ImplConnection implConn
      = ((DB2ImplConnection)cp.implConnection);
    drdaSession = implConn.drdaConnection;
    
    defaultCalendar = Calendar.getInstance();
    fractionHolder = new int[1];
    
    // Read once here, so later changes to the connection setting do not affect this instance.
    returnsTimestampObject = drdaSession.implConn.timestampAsObject;
  }

  @Override
  public void materialize()
    throws SQLException
  {
  }

  private String formatAsString()
    throws SQLException
  {
    try
    {
      // The buffer only ever grows. It is sized from the capacity of data, which is at least
      // dataLength.
      if (charBuffer.length < data.length)
        charBuffer = new char[data.length];

      /* a zone nibble of 0xF in the first byte means the data is EBCDIC */
      CharConverter cc;
      if ((data[0] & ~0x0f) == zoneMask)
        cc = drdaSession.ebcdicConverter;
      else
        cc = drdaSession.asciiConverter;

      cc.decode(data, 0, dataLength, charBuffer, 0);
      // These overwrite the DRDA separators at fixed positions. "yyyy-mm-dd-hh.mm.ss" becomes
      // "yyyy-mm-dd hh:mm:ss". The fraction keeps its '.', and dataLength must exceed 16.
      charBuffer[10] = spaceChar;
      charBuffer[13] = colonSign;
      charBuffer[16] = colonSign;
      
      return new String(charBuffer, 0, dataLength);
    } catch (DrdaException e) {
      throw connection.implConnection.exceptions.wrapException(e);
    }
  }
  
  /**
   * This method returns a Calendar object that
   * reflects a value in the buffer specified.  This method
   * is invoked internally by {@link #parseTimestamp} which
   * returns an DateValue object.  Or by other methods
   * which need a java.util.Calendar object.
   *
   * The caller of this method may specify a Calendar
   * object, which is then reused.  If this is null a new
   * Calendar object in the default time zone is created.
   * The zone offset of the calendar is compared against
   * the zone in the buffer and if they don't match, then the
   * time is adjusted to the zone in the buffer.
   *
   * @param buffer Byte array containing the timestamp.
   * @param pos Position in buffer from where the timestamp
   *        will be read in.
   * @param length length where the timestamp will be read in.
   * @param cal Calendar to reuse, or null.
   * @param fractionHolder receives the fraction seconds in its first element
   * @return populated calendar
   */
  public static
  Calendar parseCalendar( byte[] buffer
                        , int pos
                        , int length
                        , Calendar cal
                        , int[] fractionHolder
                        )
    throws SQLException
  {
    int fract = 0, secs = 0, mins = 0, hours = 0, days = 0, months = 0, years = 0;
    int utcoffsetminutes = 0;
    
    /* no validation is done; the data is assumed to be in
     * our DRDA format and parsed as such.
     */
    years += (buffer[pos+0]&0x0f)*1000 + (buffer[pos+1]&0x0f)*100 + (buffer[pos+2]&0x0f)*10 + (buffer[pos+3]&0x0f);
    months += (buffer[pos+5]&0x0f)*10 + (buffer[pos+6]&0x0f);
    days += (buffer[pos+8]&0x0f)*10 + (buffer[pos+9]&0x0f);
    hours += (buffer[pos+11]&0x0f)*10 + (buffer[pos+12]&0x0f);
    mins += (buffer[pos+14]&0x0f)*10 + (buffer[pos+15]&0x0f);
    secs += (buffer[pos+17]&0x0f)*10 + (buffer[pos+18]&0x0f);

    // The scan starts after the seconds and stops at the first space or sign. That byte marks
    // where the fraction ends and the time zone begins.
    int li = 19;
    while (li < length)
    {
      byte lb = buffer[pos+li];
      if (lb == spaceChar || lb == '+' || lb == '-')
        break;
      li += 1;
    }

    int fl = li - 20;
    if (fl > 0) {
      fract = buffer[pos+20] & 0x0f;
      for (int ii = 21; ii < li && ii < 29; ii++)
      {
        fract *= 10;
        fract += buffer[pos+ii] & 0x0f;
      }
      /* handle something other than 9 fraction digits */
      if (fl < maxFractionDigits)
        fract *= powersOfTen[maxFractionDigits + 1 - fl];
    }

    if (li < length && buffer[pos+li] == spaceChar)
      li += 1;

    /* parse the timezone offset.  we assume that the sign is
     * correct in case of a negative zero */
    if ((length - li) == 1)
    {
      // The offset fields are read at pos plus li. The sign byte is at li and the digits
      // follow it.
      utcoffsetminutes += (buffer[pos+li+1]&0x0f)*60;
    }
    else if ((length - li) == 5)
    {
      utcoffsetminutes += (buffer[pos+li+1]&0x0f)*60;
      utcoffsetminutes += (buffer[pos+li+3]&0x0f)*10 + (buffer[pos+li+4]&0x0f);
    }
    else if (li < length)
    {
      utcoffsetminutes += (buffer[pos+li+1]&0x0f)*600 + (buffer[pos+li+2]&0x0f)*60;
      utcoffsetminutes += (buffer[pos+li+4]&0x0f)*10 + (buffer[pos+li+5]&0x0f);
    }

    // From here on this variable holds milliseconds, not minutes. For example, 330 minutes becomes
    // 19800000 ms.
    utcoffsetminutes *= 60 * 1000;
    if (li < length && buffer[pos+li] == minusSign)
      utcoffsetminutes = -utcoffsetminutes;
    
    /* now that we have the raw data we need to compute the millisecond
     * offset in the origination time zone to the UTC millisecond
     * offset */
    if (cal == null)
      cal = Calendar.getInstance();
    // clear() zeroes the fields that set() below does not touch, such as MILLISECOND. Without it,
    // those fields would keep whatever a reused calendar last held.
    cal.clear();

    /* set calendar to date in the original timezone */
    cal.set(years, months - 1, days, hours, mins, secs);
    /* force the calendar to the zone offset sent in the buffer */
    int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
    // The adjustment uses only the calendar's raw ZONE_OFFSET, never DST_OFFSET. When the two
    // offsets already match, or the value has no zone, the calendar keeps the wall-clock time.
    if (li < length && zoneOffset != utcoffsetminutes)
    {
      cal.add(Calendar.MILLISECOND, zoneOffset);
      cal.add(Calendar.MILLISECOND, -utcoffsetminutes);
    }
    
    /* report the fraction seconds */
    fractionHolder[0] = fract;
    
    return cal;
  }
  
  public static DateValue parseTimestamp( byte[] buffer
                                        , int pos
                                        , int length
                                        , Calendar cal
                                        , int[] fractionHolder
                                        )
    throws SQLException
  {
    return new DateValue
             ( parseCalendar( buffer, pos, length, cal, fractionHolder )
             , fractionHolder[0]
             );
  }

  private DateValue buildTimestamp(Calendar cal)
    throws SQLException
  {
    return new DateValue
             ( parseCalendar( data, 0, dataLength, cal, fractionHolder )
             , fractionHolder[0]
             );
  }

  private Date buildDate(Calendar cal)
    throws SQLException
  {
    if (cal == null)
      cal = defaultCalendar;
    
    // parseCalendar clears and refills the calendar it is given. A caller's Calendar is modified
    // in place, and without one the per-instance defaultCalendar is reused.
    Calendar rcal
      = parseCalendar( data, 0, dataLength
                     , cal, fractionHolder
                     );
    
    /* build the date from the parsed calendar */
    return new java.sql.Date(rcal.getTimeInMillis());
  }
  
  private Time buildTime(Calendar cal)
    throws SQLException
  {
    if (cal == null)
      cal = defaultCalendar;
    
    Calendar rcal
      = parseCalendar( data, 0, dataLength
                     , cal, fractionHolder
                     );
    
    /* build the time from the parsed calendar */
    return new java.sql.Time(rcal.getTimeInMillis());
  }
  
  /* formatting routine that just takes the ints and returns
   * the length of the buffer used */
  public static int formatTimestamp( DateValue ts
                                   , byte[] buffer
                                   , int pos
                                   , int length
                                   , Calendar cal
                                   )
  {
    // The month is zero-based in DateValue and written one-based. cal must not be null, and it
    // supplies only the raw zone offset.
    return formatDateTime
             ( ts.year(), ts.month() + 1, ts.day()
             , ts.hours(), ts.minutes(), ts.seconds(), ts.nanos()
             , cal.get(Calendar.ZONE_OFFSET)
             , buffer, pos, length
             );
  }
  
  private static int formatDateTime( int year
                                   , int month
                                   , int day
                                   , int hours
                                   , int mins
                                   , int secs
                                   , int ns
                                   , int offsetmillis
                                   , byte[] buffer
                                   , int pos
                                   , int length
                                   )
  {
    int neededLength = 20 + maxFractionDigits + 1 + 6;
    int fractLength = maxFractionDigits;
    // A shorter target drops fraction digits. For example, length 32 leaves 32 - 27 = 5 fraction
    // digits, and the returned length becomes 32.
    if (length < neededLength)
    {
      neededLength = length;
      /* 19 for date.time portion; 1 for decimal point
       * 1 for space before timezone; and 6 for the [+-]?HH:MM timezone
       * portion; what's left is how many fraction points we can print
       */
      fractLength = neededLength - 19 - 1 - 1 - 6;
    }

    /* use cheap and dirty ints to ascii conversion */
    buffer[pos++] = (byte)(digitZero|(year/1000));
    year %= 1000;
    buffer[pos++] = (byte)(digitZero|(year/100));
    year %= 100;
    buffer[pos++] = (byte)(digitZero|(year/10));
    year %= 10;
    buffer[pos++] = (byte)(digitZero|(year));
    buffer[pos++] = minusSign;
    buffer[pos++] = DrdaConstants.TENS_DIGITS[month];
    buffer[pos++] = DrdaConstants.UNITS_DIGITS[month];
    buffer[pos++] = minusSign;
    buffer[pos++] = DrdaConstants.TENS_DIGITS[day];
    buffer[pos++] = DrdaConstants.UNITS_DIGITS[day];

    buffer[pos++] = minusSign;
    buffer[pos++] = DrdaConstants.TENS_DIGITS[hours];
    buffer[pos++] = DrdaConstants.UNITS_DIGITS[hours];

    buffer[pos++] = decimalPoint;
    buffer[pos++] = DrdaConstants.TENS_DIGITS[mins];
    buffer[pos++] = DrdaConstants.UNITS_DIGITS[mins];

    buffer[pos++] = decimalPoint;
    buffer[pos++] = DrdaConstants.TENS_DIGITS[secs];
    buffer[pos++] = DrdaConstants.UNITS_DIGITS[secs];

    /* fraction digits are optional; so we have
     * the check below in the location we do
     */
    if (fractLength > 0)
    {
      buffer[pos++] = decimalPoint;
      int end = pos + fractLength;

      if (fractLength < maxFractionDigits)
        ns /= powersOfTen[maxFractionDigits + 1 - fractLength];

      /* divisor for the leading fraction digit */
      int divisor = powersOfTen[fractLength];

      while(pos < end)
      {
        if (ns < divisor)
        {
          buffer[pos] = digitZero;
        }
        else
        {
          // With nine digits and ns = 123456789, the divisor 10^8 gives '1', then the remainder
          // 23456789 continues with 10^7, and so on.
          buffer[pos] = (byte)(digitZero|(ns/divisor));
          ns %= divisor;
        }
        divisor /= 10;
        pos += 1;
      }
    }

    /* now we add the hours/mins timezone indicator */
    buffer[pos++] = spaceChar; /* separator before the timezone */

    if (offsetmillis < 0)
    {
      /* handle negative time zones */
      buffer[pos++] = minusSign;
      offsetmillis = -offsetmillis;
    }
    else
    {
      buffer[pos++] = plusSign;
    }

    /* determine number of hours and minutes */
    int offsetSeconds = offsetmillis / 1000;
    int offsetMins = (offsetSeconds % 3600) / 60;
    int offsetHours = offsetSeconds / 3600;

    /* now that we have the hours and minutes, we can do a fast integer
     * conversion */
    buffer[pos++] = (byte)(digitZero | (offsetHours / 10));
    buffer[pos++] = (byte)(digitZero | (offsetHours - ((offsetHours/10) * 10)));
    buffer[pos++] = colonSign;
    buffer[pos++] = (byte)(digitZero | (offsetMins / 10));
    buffer[pos++] = (byte)(digitZero | (offsetMins - ((offsetMins/10) * 10)));

    return neededLength;
  }

  private
  void setTimestampValue(DateValue ts)
    throws SQLException
  {
    int year = ts.year();
    // Only four year digits are written, so years outside 0-9999 are rejected with SQLSTATE 22007.
    if (year < 0 || year > 9999)
      throw connection.implConnection.exceptions.createException(-180, null, "22007", -180);
    
    dataLength
      = formatDateTime
          ( year, ts.month() + 1, ts.day()
          , ts.hours(), ts.minutes(), ts.seconds(), ts.nanos()
          , defaultCalendar.get(Calendar.ZONE_OFFSET)
          , data, 0, data.length
          );
  }

  private
  void setFromTimestamp(java.sql.Timestamp c)
    throws SQLException
  {
    /* getYear() counts from 1900 */
    int year = c.getYear() + 1900;
    if (year < 0 || year > 9999)
      throw connection.implConnection.exceptions.createException(-180, null, "22007", -180);
    
    dataLength
      = formatDateTime
          ( year, c.getMonth() + 1, c.getDate()
          , c.getHours(), c.getMinutes(), c.getSeconds(), c.getNanos()
          , defaultCalendar.get(Calendar.ZONE_OFFSET)
          , data, 0, data.length
          );
  }

  private
  void setFromString(String s)
  {
    // Each char is narrowed to its low 8 bits, so only characters below 256 survive unchanged. The
    // buffer grows only, and dataLength marks the used part.
    char[] chars = s.toCharArray();
    dataLength = chars.length;
    if (data.length < dataLength)
      data = new byte[dataLength];
    for (int ii = 0; ii < dataLength; ii++)
      data[ii] = (byte)chars[ii];
  }

  /**
   * Get the value as a timestamp.
   *
   * @return the timestamp, or null for a null value
   */
  @Override
  public
  DateValue getTimestamp(int column, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;
    
    return buildTimestamp(null);
  }
    
  /**
   * Get value as a timestamp using the specified calendar.
   *
   * @param cal Calendar to use
   * @return the timestamp, or null for a null value
   */
  @Override
  public
  DateValue getTimestamp(int column, Calendar cal, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;
    
    return buildTimestamp(cal);
  }
  
  @Override
  public
  Date getDate(int column, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;

    return buildDate(null);
  }
  
  @Override
  public
  Date getDate(int column, Calendar cal, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;

    return buildDate(cal);
  }
  
  @Override
  public
  Time getTime(int column, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;

    return buildTime((Calendar)null);
  }
  
  @Override
  public
  Time getTime(int column, Calendar cal, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;

    return buildTime(cal);
  }
  
  /**
   * Get the value as an object
   *
   * @return DateValue when the connection returns timestamp objects,
   *         else String representing the timestamp
   */
  @Override
  public Object getObject()
    throws SQLException
  {
    if (isNull)
      return null;

    if (returnsTimestampObject)
      return buildTimestamp(null);
    
    return formatAsString();
  }
  
  /**
   * Get the value as a string
   *
   * @return String representing the timestamp
   */
  @Override
  public final String getString(int scale, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;

    return formatAsString();
  }
  
  /**
   * Get the bytes of an object like getBytes would for a string.
   *
   * @param length Desired length of the returned buffer.
   * @return byte[] representing the data
   */
  @Override
  public byte[] getBytes(int length, CharConverter cc, BaseExceptions exceptions)
    throws SQLException
  {
    if (isNull)
      return null;

    /* -1 or a length beyond the data returns all of it */
    if (length == -1 || length >= dataLength)
      length = dataLength;
    
    byte[] retval = new byte[length];
    System.arraycopy(data, 0, retval, 0, length);
    return retval;
  }

  @Override
  public final
  void setObject(int dataType, Object value)
    throws SQLException
  {
    if (!isCompatibleType(dataType))
      {
	throw new  SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
      }

    isDefault = false;
    // Clearing the cached value keeps an earlier conversion from being returned for the new value.
    cachedValue = null;

    if (value == null)
      isNull = true;
    else
      {

        isNull = false;
        if (value instanceof Timestamp)
          setFromTimestamp((Timestamp)value);
        else if ( value instanceof DateValue )
          setTimestampValue( (DateValue)value );
        else if (value instanceof String)
          setFromString((String)value);
	else {
          // Any value that is not a Timestamp, DateValue or String is cast to byte[]. Other types
          // raise ClassCastException.
          byte[] v = (byte[])value;
          // grow the buffer if the value does not fit
          if (v.length > data.length)
            data = new byte[v.length];

          System.arraycopy(v, 0, data, 0, v.length);
          dataLength = v.length;
        }
      }
  }

  @Override
  public final
  BaseData copy()
    throws SQLException
  {
    DB2DataDateTime newDB2DataDateTime = new DB2DataDateTime(connection);
    newDB2DataDateTime.isNull = isNull;
    if (!isNull)
    {
      // Only dataLength bytes are copied into a buffer of the same capacity. A null value keeps
      // the new instance's own buffer.
      newDB2DataDateTime.data = new byte[data.length];
      System.arraycopy(data, 0, newDB2DataDateTime.data, 0, dataLength);
      newDB2DataDateTime.dataLength = dataLength;
    }
    return newDB2DataDateTime;
  }

  @Override
  public
  void readRowData(DrdaRequest aRequest, DrdaBuffer qrdaStream, ColumnDescriptor adesc)
    throws SQLException, DrdaException
  {

    dataLength = adesc.dataType.readBytes
                   ( qrdaStream, adesc
                   , data, 0, adesc.length );
  }

  @Override
  public
  void readParameterData(DrdaRequest aRequest, DrdaBuffer qrdaStream, ColumnDescriptor adesc)
    throws SQLException, DrdaException
  {
    // With type code 183 the value arrives as bytes. Otherwise it is read as a timestamp and
    // stored in text form.
    if (adesc.dataType.typeCode == 183)
      {

        dataLength = adesc.dataType.readBytes
                       ( qrdaStream, adesc
                       , data, 0, adesc.length );
        // The parameter is updated only when it holds a different data object. The copy is trimmed
        // to exactly dataLength bytes.
        if (adesc.parameter.getData() != this)
          {

	    byte[] buffer = data;
            if (buffer.length != dataLength)
              {
                buffer = new byte[dataLength];
                System.arraycopy(data, 0, buffer, 0, dataLength);
              }
            adesc.parameter.setBytes(buffer, type);
          }
      }
    else
      {
        DateValue timeStamp = adesc.dataType.readLobHandle(qrdaStream, adesc);
        setFromTimestamp(timeStamp.toTimestamp());
        if (adesc.parameter.getData() != this)
          adesc.parameter.setDateValue(timeStamp);
      }
  }

  @Override
  public final
  void writeParameterData(DrdaRequest aRequest, DrdaWriter qrdaStream, ColumnDescriptor adesc)
    throws SQLException, DrdaException
  {
    // A value follows only when no null indicator was written.
    if (!DrdaDataType.writeBooleanFlag( qrdaStream, isNull ))
      {
        if (adesc.dataType.typeCode == 183)
          adesc.dataType.writeBytes(aRequest, qrdaStream
                                , adesc, data, 0, dataLength);
	else
	  {
              adesc.dataType.writeLobHandle(aRequest, qrdaStream, adesc, buildTimestamp(null));
          }
      }
  }

  @Override
  public final
  int getLength()
    throws SQLException
  {
    return dataLength;
  }

  @Override
  public final
  int getStreamLength()
    throws SQLException
  {
    return dataLength;
  }

  @Override
  public final
  int convertTo(CharConverter outputCallback)
    throws SQLException
  {
    return dataLength;
  }

  @Override
  public final
  boolean canReset()
  {
    return false;
  }

  @Override
  public
  void setNull(boolean justReturnStatus)
    throws SQLException
  {
    if (justReturnStatus)
      throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
  }

  @Override
  public final
  boolean isCompatibleType(int targetType)
  {

    return targetType == type ||
           targetType == 117;
  }
}
