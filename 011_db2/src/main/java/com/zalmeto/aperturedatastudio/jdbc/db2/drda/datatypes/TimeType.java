package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.TimeData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

/**
 * Type codec for the DRDA time data type (sent as hh:mm:ss).  TIME is a fixed-length data type.
 */
public class TimeType extends FixedLengthType
{
  private static String footprint = "$Revision$";

  /**
   * Reused by every handle read and write on this instance, and replaced by a maxLength array when
   * it is shorter.
   */
  private byte[] timeBuffer = DrdaConstants.DEFAULT_BUFFER;

  /**
   * Constructor.
   */
  public TimeType(DrdaConnection session)
  {
    super(session,
          (short) 34,
          388,
          "TIME",
          Types.TIME);
    // Overrides the length settings after super() so that TIME is fixed at maxLength, with
    // defaultLength (and the parameter default precision) equal to it.
    variableLength = false;
    maxLength = 8;
    defaultPrecision = defaultLength = maxLength;
    inputEncoding = this.session.serverCodePageName;
    inputCodec = this.session.serverCodePageConverter;
    outputEncoding = this.session.defaultSbcsCodePageName;
    outputCodec = this.session.sbcsConverter;
  }

  /**
   * Set and normalize length of date output field.
   * @see FixedLengthType#setLength
   */
  @Override
  public final void setMetadata(ColumnDescriptor cd, int length, int precision,
      int scale, long lob)
  {
    // Precision, scale and lob are ignored. Length 8 gives precision 8, display size 8 and
    // scale 0.
    cd.length = length;
    cd.precision = length;
    cd.scale = 0;
    cd.scale = 0;
    cd.displaySize = length;
  }

  @Override
  public DataValue createValue(ColumnDescriptor cd)
  {
    return new TimeData(session.implConn.connection);
  }

  // Input data methods

  @Override
  public final String readString(DrdaBuffer dr, ColumnDescriptor cd) throws DrdaException,SQLException
  {
    return dr.readStringWithConverter(cd.length, cd.converter);
  }

  //
  // Output data methods
  //

  @Override
  public final void writeString(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, String val) throws DrdaException,SQLException
  {
    dw.writeString(val, outputCodec);
  }

// ******************* Binary data methods

  @Override
  public final int readBytes(DrdaBuffer dr, ColumnDescriptor cd, byte[] dest, int offset, int length) throws DrdaException,SQLException
  {
    return dr.readBytes(dest, offset, length);
  }

  @Override
  public final void writeBytes(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, byte[] val, int offset, int length) throws DrdaException,SQLException
  {
    // Bytes past the column length are dropped: a longer value sends only its first
    // column-length bytes. The server reads the time as hh:mm:ss, whatever separator is held.
    if (length > cd.length)
      length = cd.length;
    byte[] time = java.util.Arrays.copyOfRange(val, offset, offset + length);
    time[2] = time[5] = ':';
    dw.writeBytes(time, 0, length);
  }

  @Override
  public final DateValue readLobHandle(DrdaBuffer dr, ColumnDescriptor cd) throws DrdaException,SQLException
  {
    if (timeBuffer.length < maxLength)
      timeBuffer = new byte[maxLength];
    int len = dr.readBytes(timeBuffer, 0, cd.length);
    // No Calendar is passed, and only the len bytes actually read are parsed.
    return TimeData.parseDate((Calendar) null, timeBuffer, 0, len);
  }

  @Override
  public final void writeLobHandle(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DateValue val) throws SQLException,DrdaException
  {
    if (timeBuffer.length < maxLength)
      timeBuffer = new byte[maxLength];
    // At most maxLength bytes are filled; only the returned count is sent.
    int len = TimeData.formatTime(val, timeBuffer, 0, maxLength);
    dw.writeBytes(timeBuffer, 0,len);
  }

}
