/*
 * Reads and writes DATE values as fixed ten-byte character fields, decoding with the server code
 * page converter and encoding with the SBCS converter set in the constructor. String and byte
 * methods pass data straight between the buffer or writer and the caller. readLobHandle and
 * writeLobHandle parse and format DateValue objects through a byte array that is kept on the
 * instance and shared by both directions.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DateData;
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
 * Type codec for the DRDA date data type.  DATE is a fixed-length data type.
 */
public class DateType extends FixedLengthType
{
  private static String footprint = "$Revision$";

  /**
   * Starts as DrdaConstants.DEFAULT_BUFFER and is replaced by a maxLength array the first time it
   * is too short; the replacement is then kept.
   */
  private byte[] dateBuffer = DrdaConstants.DEFAULT_BUFFER;

  /**
   * Constructor.
   */
  public DateType(DrdaConnection session)
  {
    super(session,
          (short) 32,
          384,
          "DATE",
          Types.DATE);
    // Overrides the length settings after super() so that DATE is fixed at maxLength, with
    // defaultLength (and the parameter default precision) equal to it.
    variableLength = false;
    maxLength = 10;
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
    // Only length is used: 10 gives length, precision and display size of 10, with scale 0.
    cd.length = length;
    cd.precision = length;
    cd.scale = 0;
    cd.scale = 0;
    cd.displaySize = length;
  }

  @Override
  public DataValue createValue(ColumnDescriptor cd)
  {
    return new DateData(session.implConn.connection);
  }

  // Input data methods

  @Override
  public final String readString(DrdaBuffer dr, ColumnDescriptor cd) throws DrdaException,SQLException
  {
    // Reads cd.length bytes and decodes them with the column's own converter.
    return dr.readStringWithConverter(cd.length, cd.converter);
  }

  //
  // Output data methods
  //

  @Override
  public final void writeString(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, String val) throws DrdaException,SQLException
  {
    // Writes whatever the codec produces, with no length check or padding.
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
    // Bytes past the column length are dropped, so 12 bytes on a 10-byte column send the first 10.
    if (length > cd.length)
      length = cd.length;
    dw.writeBytes(val, offset, length);
  }

  @Override
  public final DateValue readLobHandle(DrdaBuffer dr, ColumnDescriptor cd) throws DrdaException,SQLException
  {
    if (dateBuffer.length < maxLength)
      dateBuffer = new byte[maxLength];
    // parseDate gets the number of bytes actually read and no calendar.
    int len = dr.readBytes(dateBuffer, 0, cd.length);
    return DateData.parseDate((Calendar) null, dateBuffer, 0, len);
  }

  @Override
  public final void writeLobHandle(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DateValue val) throws SQLException,DrdaException
  {
    if (dateBuffer.length < maxLength)
      dateBuffer = new byte[maxLength];
    // writeDate is limited to maxLength bytes, and the count it returns is what gets sent.
    int len = DateData.writeDate(val, dateBuffer, 0, maxLength);
    dw.writeBytes(dateBuffer, 0,len);
  }

}
