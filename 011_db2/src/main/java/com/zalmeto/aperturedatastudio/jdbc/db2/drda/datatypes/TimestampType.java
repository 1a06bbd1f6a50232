package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.TimestampData;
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
 * Type codec for the DRDA timestamp data type.  TIMESTAMP is a fixed-length data type.
 */
public class TimestampType extends FixedLengthType
{
  private static String footprint = "$Revision$";

  /**
   * Reused by every handle read and write on this instance, and replaced by a maxLength array when
   * it is shorter.
   */
  private byte[] timestampBuffer = DrdaConstants.DEFAULT_BUFFER;

  /**
   * Constructor.
   */
  public TimestampType(DrdaConnection session)
  {
    super(session,
          (short) 36,
          392,
          "TIMESTAMP",
          Types.TIMESTAMP);
    // Overrides the length settings after super() so that TIMESTAMP is fixed at maxLength, with
    // defaultLength (and the parameter default precision) equal to it.
    variableLength = false;
    // yyyy-mm-dd-hh.mm.ss.fffffffff, as TimestampData holds it
    maxLength = 29;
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
    // Precision, scale and lob are ignored. Length 29 gives precision 29, display size 29 and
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
    return new TimestampData(session.implConn.connection);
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
    // column-length bytes.
    if (length > cd.length)
      length = cd.length;
    dw.writeBytes(val, offset, length);
  }

  @Override
  public final DateValue readLobHandle(DrdaBuffer dr, ColumnDescriptor cd) throws DrdaException,SQLException
  {
    if (timestampBuffer.length < maxLength)
      timestampBuffer = new byte[maxLength];
    int len = dr.readBytes(timestampBuffer, 0, cd.length);
    // No Calendar is passed, and only the len bytes actually read are parsed.
    return TimestampData.decodeTimestamp((Calendar) null, timestampBuffer, 0, len);
  }

  @Override
  public final void writeLobHandle(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DateValue val) throws SQLException,DrdaException
  {
    if (timestampBuffer.length < maxLength)
      timestampBuffer = new byte[maxLength];
    // At most maxLength bytes are filled; only the returned count is sent.
    int len = TimestampData.writeTimestamp(val, timestampBuffer, 0, maxLength);
    dw.writeBytes(timestampBuffer, 0,len);
  }

}
