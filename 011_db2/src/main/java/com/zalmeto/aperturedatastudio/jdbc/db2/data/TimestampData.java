/*
 * Holds one timestamp value as its text bytes, yyyy-mm-dd-hh.mm.ss followed by fraction digits,
 * and converts it to and from JDBC Timestamp, Date, Time, String, byte[] and DateValue. The bytes
 * arrive in data and dataLength through readRowData, readParameterData or setData. Each getter
 * then checks isNull and parses the digits again from fixed positions. encodeFields is the only
 * method that builds the text from numeric fields. It serves Timestamp and DateValue input and the
 * static writeTimestamp, while the static decodeTimestamp reads the same layout from any buffer
 * and offset.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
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

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampData extends BinaryBaseData implements DataValue {
   private static String footprint="$Revision$";
   // POWERS_OF_TEN[n] holds 10^(n-1); index 0 is unused.
   static final int[] POWERS_OF_TEN={0, 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
   /**
    * ASCII codes of the text form's characters; encodeFields writes the same values as literals,
    * such as 45 for the date separators and 46 for the time separators.
    */
   public static final byte ZERO_DIGIT=48;
   public static final byte LOWER_X=120;
   public static final byte DASH=45;
   public static final byte DOT=46;
   public static final byte COLON=58;
   public static final byte SPACE=32;
   public static final int MAX_FRACTION_DIGITS=9;
   /**
    * Reused by formatAsString and replaced only when it is shorter than the value, so repeated
    * getString calls allocate no new array.
    */
   private char[] charBuffer=DrdaConstants.DEFAULT_CHAR_BUFFER;

   public TimestampData(final BaseConnection connection) {
      super(connection, 153, 32);
   }

   /**
    * Nothing to do, because readRowData already copies the whole value into data.
    */
   @Override
   public void materialize() throws SQLException {
   }

   /**
    * Copies the stored digits into the standard JDBC text shape, yyyy-mm-dd hh:mm:ss.fffffffff.
    * Stored separators are replaced rather than copied, so the ones at positions 4, 7, 10, 13 and
    * 16 become '-', '-', ' ', ':' and ':'. Each digit byte keeps its low four bits, which gives
    * the digit value for ASCII '0'..'9', and OR-ing 48 turns that value back into an ASCII digit.
    */
   private String formatAsString() throws SQLException {
      if (charBuffer.length<dataLength) {
         charBuffer=new char[dataLength];
      }

      charBuffer[0]=(char)(data[0]&0xF|48);
      charBuffer[1]=(char)(data[1]&0xF|48);
      charBuffer[2]=(char)(data[2]&0xF|48);
      charBuffer[3]=(char)(data[3]&0xF|48);
      charBuffer[4]='-';
      charBuffer[5]=(char)(data[5]&0xF|48);
      charBuffer[6]=(char)(data[6]&0xF|48);
      charBuffer[7]='-';
      charBuffer[8]=(char)(data[8]&0xF|48);
      charBuffer[9]=(char)(data[9]&0xF|48);
      charBuffer[10]=' ';
      charBuffer[11]=(char)(data[11]&0xF|48);
      charBuffer[12]=(char)(data[12]&0xF|48);
      charBuffer[13]=':';
      charBuffer[14]=(char)(data[14]&0xF|48);
      charBuffer[15]=(char)(data[15]&0xF|48);
      charBuffer[16]=':';
      charBuffer[17]=(char)(data[17]&0xF|48);
      charBuffer[18]=(char)(data[18]&0xF|48);
      // A value of only 19 bytes has no fraction and ends after the seconds; a longer value gets a
      // dot at position 19 and copies every byte from 20 onward.
      if (dataLength>19) {
         charBuffer[19]='.';

         for(int i=20; i<dataLength; ++i) {
            charBuffer[i]=(char)(data[i]&0xF|48);
         }
      }

      return new String(charBuffer, 0, dataLength);
   }

   /**
    * Parses the layout starting at offset, stepping offset past each digit and each ++offset past
    * a separator, so the caller's separator characters are never checked. Month is passed on
    * zero-based, and DateValue keeps it that way; writeTimestamp adds the 1 back.
    */
   public static final DateValue decodeTimestamp(final Calendar calendar, final byte[] data, int offset, final int dataLength) throws SQLException {
      int nanoseconds=0;
      int year=(data[offset++]&0xF)*1000;
      year+=(data[offset++]&0xF)*100;
      year+=(data[offset++]&0xF)*10;
      year+=data[offset++]&0xF;
      ++offset;
      int month=(data[offset++]&0xF)*10;
      month+=data[offset++]&0xF;
      ++offset;
      int day=(data[offset++]&0xF)*10;
      day+=data[offset++]&0xF;
      ++offset;
      int hour=(data[offset++]&0xF)*10;
      hour+=data[offset++]&0xF;
      ++offset;
      int minute=(data[offset++]&0xF)*10;
      minute+=data[offset++]&0xF;
      ++offset;
      final int second=(data[offset++]&0xF)*10+(data[offset++]&0xF);
      // Fraction digits start after the separator at position 19, so a 23-byte value has 23-20 = 3
      // of them.
      int fractionDigits=dataLength-20;
      if (fractionDigits>0) {
         ++offset;
         nanoseconds=data[offset++]&0xF;

         // Reads at most nine digits, the nanosecond precision, so a longer fraction is cut
         // without rounding and is not scaled below.
         for(int i=1; i<fractionDigits&&i<MAX_FRACTION_DIGITS; ++i) {
            nanoseconds=nanoseconds*10+(data[offset++]&0xF);
         }

         // Scales a short fraction up to nanoseconds. For example, three digits 123 are multiplied
         // by POWERS_OF_TEN[7] = 1000000, giving 123000000.
         if (fractionDigits<9) {
            nanoseconds*=POWERS_OF_TEN[10-fractionDigits];
         }
      }

      if (calendar==null) {
         return new DateValue(year, month-1, day, hour, minute, second, nanoseconds, null);
      } else {
         // clear() resets every field before set(), so no leftover milliseconds or zone fields
         // from earlier use of the caller's Calendar leak into the result.
         calendar.clear();
         calendar.set(year, month-1, day, hour, minute, second);
         return new DateValue(calendar, nanoseconds);
      }
   }

   /**
    * Same parse as decodeTimestamp but at fixed indices into this object's data. The loop bound 29
    * stops after index 28, capping the fraction at nine digits.
    */
   private Timestamp buildTimestamp(final Calendar cal) throws SQLException {
      int nanoseconds=0;
      int year=(data[0]&0xF)*1000;
      year+=(data[1]&0xF)*100;
      year+=(data[2]&0xF)*10;
      year+=data[3]&0xF;
      int month=(data[5]&0xF)*10;
      month+=data[6]&0xF;
      int day=(data[8]&0xF)*10;
      day+=data[9]&0xF;
      int hour=(data[11]&0xF)*10;
      hour+=data[12]&0xF;
      int minute=(data[14]&0xF)*10;
      minute+=data[15]&0xF;
      final int second=(data[17]&0xF)*10+(data[18]&0xF);
      int fractionDigits=dataLength-20;
      if (fractionDigits>0) {
         nanoseconds=data[20]&0xF;

         for(int i=21; i<dataLength&&i<29; ++i) {
            nanoseconds=nanoseconds*10+(data[i]&0xF);
         }

         if (fractionDigits<9) {
            nanoseconds*=POWERS_OF_TEN[10-fractionDigits];
         }
      }

      Timestamp timestamp;
      if (cal==null) {
         // The deprecated Timestamp constructor counts years from 1900 and months from zero, so
         // both are adjusted. The fields are taken in the default time zone.
         timestamp=new Timestamp(year-1900, month-1, day, hour, minute, second, nanoseconds);
      } else {
         // With a Calendar the fields are taken in that calendar's time zone. setNanos then
         // restores the full fraction, which the millisecond value from getTimeInMillis cannot
         // hold.
         cal.clear();
         cal.set(year, month-1, day, hour, minute, second);
         timestamp=new Timestamp(cal.getTimeInMillis());
         timestamp.setNanos(nanoseconds);
      }

      return timestamp;
   }

   /**
    * Reads only the year, month and day digits. The time part and fraction are dropped.
    */
   private Date buildDate(final Calendar cal) {
      final int year=(data[0]&0xF)*1000+(data[1]&0xF)*100+(data[2]&0xF)*10+(data[3]&0xF);
      final int month=(data[5]&0xF)*10+(data[6]&0xF);
      final int day=(data[8]&0xF)*10+(data[9]&0xF);
      Date date;
      if (cal==null) {
         date=new Date(year-1900, month-1, day);
      } else {
         cal.clear();
         // 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH. After clear() the time of day
         // stays at midnight in the calendar's zone.
         cal.set(1, year);
         cal.set(2, month-1);
         cal.set(5, day);
         date=new Date(cal.getTimeInMillis());
      }

      return date;
   }

   /**
    * Reads only the hour, minute and second digits. The date part is left to the Time constructor
    * or the cleared Calendar's defaults.
    */
   private Time buildTime(final Calendar cal) {
      final int hour=(data[11]&0xF)*10+(data[12]&0xF);
      final int minute=(data[14]&0xF)*10+(data[15]&0xF);
      final int second=(data[17]&0xF)*10+(data[18]&0xF);
      Time time;
      if (cal==null) {
         time=new Time(hour, minute, second);
      } else {
         cal.clear();
         // 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND.
         cal.set(11, hour);
         cal.set(12, minute);
         cal.set(13, second);
         time=new Time(cal.getTimeInMillis());
      }

      return time;
   }

   /**
    * Encodes a DateValue into an outside buffer. The month is turned back from zero-based to 1-12,
    * and the returned length tells the caller how many bytes were used.
    */
   public static final int writeTimestamp(final DateValue dateValue, final byte[] buffer, final int offset, final int bufferLength) {
      return encodeFields(dateValue.getYearValue(), dateValue.getMonthValue()+1, dateValue.getDayValue(), dateValue.getHourValue(), dateValue.getMinuteValue(), dateValue.getSecondValue(), dateValue.getNanosValue(), buffer, offset, bufferLength);
   }

   /**
    * Grows data to at least 29 bytes first, so a Timestamp is always stored with all nine fraction
    * digits.
    */
   private void setFromTimestamp(final Timestamp ts) throws SQLException {
      dataLength=29;
      if (data.length<dataLength) {
         data=new byte[dataLength];
      }

      // Timestamp.getYear() counts from 1900.
      final int year=ts.getYear()+1900;
      // Only years 0 to 9999 fit the four year digits. Any other year raises the exception built
      // from -180 with SQLSTATE 22007 instead of writing.
      if (year>=0&&year<=9999) {
         dataLength=encodeFields(year, ts.getMonth()+1, ts.getDate(), ts.getHours(), ts.getMinutes(), ts.getSeconds(), ts.getNanos(), data, 0, data.length);
      } else {
         throw this.connection.context.exceptions.createException(-180, null, "22007", -180);
      }
   }

   // Writes the text form yyyy-mm-dd-hh.mm.ss.fffffffff and returns the number of bytes used;
   // the fraction is shortened when the buffer is smaller than 29 bytes.
   private static int encodeFields(final int year, final int month, final int day, final int hour, final int minute, final int second, final int fraction, final byte[] buffer, int offset, final int bufferLength) {
      // Starts from the full 29 bytes and gives up fraction digits when bufferLength is smaller.
      // For example, a 23-byte buffer keeps 3 digits.
      int fractionDigits=9;
      int dataLength=20+fractionDigits;
      if (bufferLength<dataLength) {
         dataLength=bufferLength;
         fractionDigits=bufferLength-20;
      }

      // Each digit value 0-9 OR 48 equals that value plus 48, its ASCII character.
      int remainder=year/1000;
      buffer[offset++]=(byte)(remainder|48);
      remainder=year%1000/100;
      buffer[offset++]=(byte)(remainder|48);
      int wholeQuotient=year%100;
      remainder=wholeQuotient/10;
      buffer[offset++]=(byte)(remainder|48);
      remainder=wholeQuotient%10;
      buffer[offset++]=(byte)(remainder|48);
      buffer[offset++]=45;
      buffer[offset++]=DrdaConstants.TWO_DIGIT_TENS[month];
      buffer[offset++]=DrdaConstants.TWO_DIGIT_ONES[month];
      buffer[offset++]=45;
      buffer[offset++]=DrdaConstants.TWO_DIGIT_TENS[day];
      buffer[offset++]=DrdaConstants.TWO_DIGIT_ONES[day];
      buffer[offset++]=45;
      buffer[offset++]=DrdaConstants.TWO_DIGIT_TENS[hour];
      buffer[offset++]=DrdaConstants.TWO_DIGIT_ONES[hour];
      buffer[offset++]=46;
      buffer[offset++]=DrdaConstants.TWO_DIGIT_TENS[minute];
      buffer[offset++]=DrdaConstants.TWO_DIGIT_ONES[minute];
      buffer[offset++]=46;
      buffer[offset++]=DrdaConstants.TWO_DIGIT_TENS[second];
      buffer[offset++]=DrdaConstants.TWO_DIGIT_ONES[second];
      // The separator after the seconds is written even when no fraction digits fit.
      buffer[offset++]=46;
      if (fractionDigits>0) {
         // divisor is 10^(fractionDigits-1). Dividing the nanoseconds by 100000000/divisor keeps
         // only the leading fractionDigits digits, truncating the rest. For example, with 3
         // digits, 123456789 / 1000000 = 123.
         int divisor=POWERS_OF_TEN[fractionDigits];
         wholeQuotient=fraction/(100000000/divisor);

         for(int i=0; i<fractionDigits; ++i) {
            // Writes a leading '0' while the remaining value is below the current place. For
            // example, with nine digits, 5000 nanoseconds comes out as 000005000.
            if (wholeQuotient<divisor) {
               buffer[offset++]=48;
            } else {
               remainder=wholeQuotient/divisor;
               buffer[offset++]=(byte)(remainder|48);
               wholeQuotient%=divisor;
            }

            divisor/=10;
         }
      }

      return dataLength;
   }

   @Override
   public DateValue getDateValue(final int columnNumber, final BaseExceptions baseExceptions) throws SQLException {
      // The integer arguments are not used; the value comes only from this object's bytes.
      return this.isNull?null: decodeTimestamp(null, this.data, 0, this.dataLength);
   }

   @Override
   public DateValue getDateValue(final int jdbcColumnNumber, final Calendar cal, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: decodeTimestamp(cal, this.data, 0, this.dataLength);
   }

   @Override
   public Timestamp getTimestamp(final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.buildTimestamp(null);
   }

   @Override
   public Timestamp getTimestamp(final Calendar cal, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.buildTimestamp(cal);
   }

   @Override
   public Date getDate(final int columnNumber, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.buildDate((Calendar)null);
   }

   @Override
   public Date getDate(final int columnNumber, final Calendar cal, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.buildDate(cal);
   }

   @Override
   public Time getTime(final int columnNumber, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.buildTime((Calendar)null);
   }

   @Override
   public Time getTime(final int columnNumber, final Calendar cal, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.buildTime(cal);
   }

   @Override
   public Object getObject() throws SQLException {
      // Returns a DateValue rather than a Timestamp, built without a Calendar.
      return this.isNull?null: decodeTimestamp(null, this.data, 0, this.dataLength);
   }

   @Override
   public final String getString(final int jdbcColumnNumber, final BaseExceptions baseExceptions) throws SQLException {
      return this.isNull?null: this.formatAsString();
   }

   @Override
   public byte[] getBytes(final int source, final CharConverter charConverter, final BaseExceptions baseExceptions) throws SQLException {
      if (this.isNull) {
         return null;
      } else {
         // A source of -1, or one not smaller than the stored length, returns the whole value; any
         // other source returns only that many leading bytes.
         final int bytesToRead=source!=-1&&source<this.dataLength?source:this.dataLength;
         final byte[] result=new byte[bytesToRead];
         System.arraycopy(this.data, 0, result, 0, bytesToRead);
         return result;
      }
   }

   @Override
   public final void setData(final int jdbcTypeId, final Object o) throws SQLException {
      // A type id that isCompatibleType rejects is refused before any state changes.
      if (!this.isCompatibleType(jdbcTypeId)) {
         throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
      } else {
         // Clearing streaming and cachedValue first means no earlier stream or cached conversion
         // survives a new value.
         this.streaming=false;
         this.cachedValue=null;
         if (o==null) {
            this.isNull=true;
         } else {
            this.isNull=false;
            if (o instanceof Timestamp) {
               this.setFromTimestamp((Timestamp)o);
            } else if (o instanceof DateValue) {
               final DateValue dateValue=(DateValue)o;
               final int year=dateValue.getYearValue();
               if (year>=0&&year<=9999) {
                  // Encodes into the existing data array without growing it. A shorter array
                  // therefore gets fewer fraction digits, because encodeFields is given
                  // data.length.
                  this.dataLength=encodeFields(year, dateValue.getMonthValue()+1, dateValue.getDayValue(), dateValue.getHourValue(), dateValue.getMinuteValue(), dateValue.getSecondValue(), dateValue.getNanosValue(), this.data, 0, this.data.length);
               } else {
                  throw this.connection.context.exceptions.createException(-180, null, "22007", -180);
               }
            } else {
               // Any other object is cast to byte[], so a different type fails here with
               // ClassCastException. The bytes are stored unchecked, and data grows only when the
               // new value is longer.
               final byte[] dataValue=(byte[])o;
               if (dataValue.length>this.data.length) {
                  this.data=new byte[dataValue.length];
               }

               System.arraycopy(dataValue, 0, this.data, 0, dataValue.length);
               this.dataLength=dataValue.length;
            }
         }

      }
   }

   @Override
   public final BaseData copy() throws SQLException {
      final TimestampData newCopy=new TimestampData(this.connection);
      newCopy.isNull=this.isNull;
      if (!this.isNull) {
         // The copy's array matches the source's capacity, but only the dataLength bytes in use
         // are copied. A null value copies no data.
         newCopy.data=new byte[this.data.length];
         System.arraycopy(this.data, 0, newCopy.data, 0, this.dataLength);
         newCopy.dataLength=this.dataLength;
      }

      return newCopy;
   }

   @Override
   public void readRowData(final DrdaRequest request, final DrdaBuffer buffer, final ColumnDescriptor descriptor) throws SQLException, DrdaException {
      // descriptor.length bytes are requested, and dataLength takes the count that readBytes
      // returns.
      this.dataLength=buffer.readBytes(this.data, 0, descriptor.length);
   }

   @Override
   public void readParameterData(final DrdaRequest request, final DrdaBuffer buffer, final ColumnDescriptor descriptor) throws SQLException, DrdaException {
      // Type code 37 carries the value as bytes. Any other code is read as a DateValue through
      // readLobLocator and stored with setData.
      if (descriptor.dataType.typeCode==37) {
         this.dataLength=descriptor.dataType.readBytes(buffer, descriptor, this.data, 0, descriptor.length);
         // When the descriptor's parameter holds a different data object, it is handed the bytes
         // too. The array is trimmed to dataLength first if it is longer; otherwise the same array
         // is passed.
         if (descriptor.parameter.getData()!=this) {
            byte[] objectBytes=this.data;
            if (this.data.length!=this.dataLength) {
               objectBytes=new byte[this.dataLength];
               System.arraycopy(this.data, 0, objectBytes, 0, this.dataLength);
            }

            descriptor.parameter.setBytes(objectBytes, this.type);
         }
      } else {
         final DateValue value=descriptor.dataType.readLobLocator(buffer, descriptor);
         this.setData(this.type, value);
         if (descriptor.parameter.getData()!=this) {
            descriptor.parameter.setDateValue(value);
         }
      }

   }

   @Override
   public final void writeParameterData(final DrdaRequest request, final DrdaWriter writer, final ColumnDescriptor descriptor) throws SQLException, DrdaException {
      // A value follows only when writeBooleanFlag returns false for the isNull flag.
      if (!DrdaDataType.writeBooleanFlag(writer, this.isNull)) {
         // Type codes 36 and 37 take the stored bytes as they are. Every other type is given a
         // decoded DateValue through writeLobHandle.
         if (37!=descriptor.dataType.typeCode&&36!=descriptor.dataType.typeCode) {
            descriptor.dataType.writeLobHandle(request, writer, descriptor, decodeTimestamp(null, this.data, 0, this.dataLength));
         } else {
            descriptor.dataType.writeBytes(request, writer, descriptor, this.data, 0, this.dataLength);
         }

      }
   }

   @Override
   public final int getLength() throws SQLException {
      return this.dataLength;
   }

   @Override
   public final int getStreamLength() throws SQLException {
      return this.dataLength;
   }

   /**
    * The stored bytes are already the character form, so no conversion happens and the length is
    * unchanged.
    */
   @Override
   public final int convertTo(final CharConverter charConverter) throws SQLException {
      return this.dataLength;
   }

   @Override
   public final boolean canReset() {
      return false;
   }

   @Override
   public void setNull(final boolean streamingState) throws SQLException {
      // Only a streaming state is refused; with false the call changes nothing here, not even
      // isNull.
      if (streamingState) {
         throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
      }
   }

   @Override
   public final boolean isCompatibleType(final int jdbcTypeId) {
      // Besides this object's own type, id 13 is also accepted.
      return jdbcTypeId==this.type||jdbcTypeId==13;
   }
}
