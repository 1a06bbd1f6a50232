package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Type codec for the DRDA DBCLOB data type.  DBCLOB is a DBCS character lob type.
 */
public class DbClobType extends ClobType
{
  private static String footprint = "$Revision$";

  /**
   * Constructor.
   */
  public DbClobType(DrdaConnection session)
  {
    super(session);
    // These overwrite fields the ClobType constructor set, so super(session) has to run first.
    typeCode = 204;
    size = 412;
    colName = "DBCLOB";
    // CLOB is reported when mapDbClobToClob is set, NCLOB otherwise.
    typeId = session.mapDbClobToClob ? Types.CLOB : Types.NCLOB;
    doubleByte = true;
    // For other server types, bytesPerChar keeps its inherited value.
    if (this.session.serverPlatformCode == 3)
      bytesPerChar = 2;
    inputEncoding = this.session.graphicCodePageName;
    inputCodec = this.session.graphicCodePageConverter;
    outputEncoding = this.session.graphicCodePageText;
    outputCodec = this.session.graphicConverter;
  }
//	*******************	Binary data methods ************************

  @Override
  public void writeBytes(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, byte[] val, int offset, int length) throws SQLException,DrdaException
  {
    // setBytesData runs before writeExtendedLength because the length is read back from cd.value.
    // For example, 200 bytes are sent as 100.
    if (cd.length == 32777)
    {
      // Extended length field; the length is written as a character count.
      dw.writeShort(2);
      setBytesData(cd, val, offset, length);
      dw.writeLong(cd.holder.getLongData() / 2L);
      req.queueValue(cd);
    }
    else
    {
      dw.writeShort(length);
      setBytesData(cd, val, offset, length);
      req.queueValue(cd);
    }
  }

  /**
   * Takes the same path as writeBytes; nothing here splits the data.
   */
  @Override
  public void writeBytesChunked(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, byte[] val, int offset, int length) throws DrdaException, SQLException
  {
    if (cd.length == 32777)
    {
      // Extended length field; the length is written as a character count.
      dw.writeShort(2);
      setBytesData(cd, val, offset, length);
      dw.writeLong(cd.holder.getLongData() / 2L);
      req.queueValue(cd);
    }
    else
    {
      dw.writeShort(length);
      setBytesData(cd, val, offset, length);
      req.queueValue(cd);
    }
  }

  @Override
  public boolean writeDescriptor(DrdaRequest req, ColumnDescriptor cd, DataValue dataValue, byte[] temp, int start, boolean small) throws DrdaException,SQLException
  {
    // A null or absent value gets a needed length of -1, so it always fits the type from
    // getDataType(57). Once it fits, cd.dataType stays switched for this descriptor.
    if (!session.alwaysSendAsLob)
    {
      int neededLength = -1;
      if ((dataValue != null) && !dataValue.isNull())
        neededLength = dataValue.convertTo(outputCodec);
      DrdaDataType vc = session.getDataType(57);
      if (neededLength <= vc.maxLength)
      {
        cd.dataType = vc;
        cd.dataType.setMetadata(cd, vc.defaultLength, 0, 0, 0);
        cd.dataType.writeDescriptor(req, cd, dataValue, temp, start, small);
        return true;
      }
    }
    // Three bytes: the type code, plus 1 when nullable and noNullIndicator is off, then
    // defaultLength high byte first. For example, 0x0102 gives 0x01, 0x02.
    temp[start] = (byte)(cd.dataType.typeCode + ((noNullIndicator || !cd.nullable) ? 0 : 1));
    temp[start+1] = (byte)((cd.dataType.defaultLength >> 8) & 0xFF);
    temp[start+2] = (byte)(cd.dataType.defaultLength & 0xFF);
    return false;
  }

  @Override
  public final void writeValue(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DataHolder data) throws SQLException,DrdaException
  {
    // A variable-width codec sends -1. A positive byte count is halved to characters, so 400
    // becomes 200. Only a length of 0 writes the header without queueing a value.
    long length = data.getLongData();
    if (!outputCodec.isFixedWidth())
      length = -1;
    if (length > 0)
      length /= 2;
    if (cd.length == 32777)
    {
      // Extended length field; the length is written as a character count.
      req.writer.writeShort(2);
      req.writer.writeLong(length);
      if (length != 0)
      {
        cd.holder = data;
        req.queueValue(cd);
      }
    }
    else
    {
      req.writer.writeShort((int)length);
      if (length != 0)
      {
        cd.holder = data;
        req.queueValue(cd);
      }
    }
  }
}
