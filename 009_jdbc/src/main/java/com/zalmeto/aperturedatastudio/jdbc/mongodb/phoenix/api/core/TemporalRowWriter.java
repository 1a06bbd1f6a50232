package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Preconditions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio.RowInput;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

/***************************************************************************
 *
 *  Serializes date, time, timestamp and decimal values into the row
 *  buffer, using the supplied Calendar for the date fields.
 *
 ***************************************************************************
 */
public class TemporalRowWriter
    extends RowInput
{
/*
 *  Static Data ============================================================
 */

    static String footprint = "$Revision$";

/*
 *  Public Instance Data ===================================================
 */

    public Calendar calendar;


/*
 *  Constructor ============================================================
 */

    /*********************************
     *
     *  Construct from an array of bytes.
     *
     *********************************/
    public TemporalRowWriter(
        byte  abData[],
        Calendar calendar )
    {
        super( abData);
        this.calendar = calendar;
    }


    /*********************************
     *
     *  Construct with a given size hint.
     *
     *********************************/
    public TemporalRowWriter(
        int    hint,
        Calendar calendar )
    {
        super( hint, 8);
        this.calendar = calendar;
    }


/*
 *  Public Instance Methods ================================================
 */


@Override
protected void writeDate(
        TimestampValue value,
        SqlTypes       type )

{
        //  Only the date part is written; the time of day is ignored.


  //Create the number of milliseconds since 01/01/1970
  long timeStamp  = value.getEpochSeconds() * 1000L;

  //Timezone offsets can offset the timestamp. This code gets the offset
  //of the default timezone and subtracts it from the timestamp.

  //If the time is 00:00:00 and timezone is UTC+0100 then the original
  //unix timestamp would be 31/12/1969 23:00:00. This makes it 01/01/1970 00:00:00

  int offSet = TimeZone.getDefault().getOffset(timeStamp);

  // The calendar is a shared field reused on every call, so it is cleared before being set.
  calendar.clear();
  calendar.setTimeInMillis( timeStamp - offSet);
  int year = calendar.get(Calendar.YEAR);
  int month = calendar.get(Calendar.MONTH);
  int day = calendar.get(Calendar.DATE);

  // The year is split into a century byte and a year-within-century byte, so 2024 is written as 20
  // then 24. These four bytes make up the date layout in this order.
  writeByte(year / 100);
  writeByte(year % 100);
  // Calendar months start at 0, so adding 1 writes January as 1 and December as 12.
  writeByte(month + 1);
  writeByte(day);
}

@Override
protected void writeTime(            // Serialize time
       TimeValue value,
       SqlTypes  type )

{
    // Only the TIME type code passes this check.
    Preconditions.requireRuntime(
            type.typeCode == Types.TIME,
            "unexpected type"
        );

    int remaining;
    int hrs;
    int min;
    int sec;

    /**
     *  Extract the hours, minutes and seconds
     */
    remaining = value.getSecondsOfDay();

    // For example, 45296 seconds of the day gives 12 hours with 2096 left over, then 34 minutes
    // and 56 seconds.
    hrs = remaining / 3600;
    remaining = remaining % 3600;
    min = remaining / 60;
    sec = remaining % 60;

    writeByte(hrs);
    writeByte(min);
    writeByte(sec);
    writeInt( value.getNanos());
}


    /**********************************************************************
     *
     *  Write a TimeStamp value.
     *
     **********************************************************************/

@Override
protected void writeTimestamp
    (TimestampValue value,
     SqlTypes       type )

{
  //Create the number of milliseconds since 01/01/1970
  long timeStamp  = value.getEpochSeconds() * 1000L;
  long fracSecond = value.getFractionalSeconds();


  //Timezone offsets can offset the timestamp. This code gets the offset
  //of the default timezone and subtracts it from the timestamp.

  //If the time is 00:00:00 and timezone is UTC+0100 then the original
  //unix timestamp would be 31/12/1969 23:00:00. This makes it 01/01/1970 00:00:00

  int offSet = TimeZone.getDefault().getOffset(timeStamp);

  calendar.clear();
  calendar.setTimeInMillis(timeStamp + fracSecond - offSet);
  int year = calendar.get(Calendar.YEAR);
  int month = calendar.get(Calendar.MONTH);
  int day = calendar.get(Calendar.DATE);
  int hour = calendar.get (Calendar.HOUR_OF_DAY);
  int minute = calendar.get (Calendar.MINUTE);
  int second = calendar.get (Calendar.SECOND);
  // Nanoseconds come from the value itself, not from the shifted calendar.
  int nanos = value.getNanos ();

  writeByte(year / 100);
  writeByte(year % 100);
  writeByte(month + 1);
  writeByte(day);
  writeByte(hour);
  writeByte(minute);
  writeByte(second);
  writeInt (nanos);
}

    /********************************************************************
     *
     *  Write out the contents of a BigDecimal value
     *
     ********************************************************************/

@Override
protected void writeDecimal(
            BigDecimal  value,
            SqlTypes    type )

{
    BigInteger bValue;

    /**
     *  Obtain the unscaled integer value
     */
    bValue = value.unscaledValue();

    /**
     *  Write out the unscaled value: as bytes when it fits in 127 bits,
     *  otherwise as its decimal string
     */
    if ( bValue.bitLength() <= 127 )
    {
        // Flag byte 0 means raw bytes follow and 1 means a decimal string follows; the scale is
        // written last in both cases.
        writeByte(0);
        // bitLength excludes the sign bit, so 127 bits plus sign fit in at most 16
        // two's-complement bytes. For 123.45, the unscaled value 12345 is written here and scale 2
        // follows.
        writeByteArray(bValue.toByteArray());
    }
    else
    {
        writeByte(1);
        writeString(bValue.toString());
    }

    /**
     *  Finally, the scale of the BigDecimal
     */
    writeInt( value.scale());
}

} // end of [TemporalRowWriter]
