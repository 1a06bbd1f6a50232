/*
 * Converts Java values into length-prefixed character fields for a DRDA request, encoding with the
 * session's sbcsConverter. It reads such fields back from a DrdaBuffer by taking a signed two-byte
 * length and decoding with the column's converter. writeChars and writeString encode after a
 * placeholder and then patch in the encoded byte count, so their limit applies to bytes rather
 * than characters. Boolean, numeric, BigDecimal and date-like values become text and go through
 * writeString. writeDescriptor writes the three-byte column descriptor, or moves an
 * output-parameter value that does not fit to data type 207.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleFormatter;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;

public class VarCharType extends VarLengthType {
   private static String footprint = "$Revision$";
   /**
    * Scratch array used only by writeDouble; it is replaced with a 32-char array when the current
    * one is shorter.
    */
   private char[] charBuffer;

   public VarCharType(DrdaConnection session) {
      super(session, (short)62, 448, "VARCHAR", 12);
      this.charBuffer = DrdaConstants.defaultCharBuffer;
      this.variableLength = true;
      this.binary = false;
      // Checked in order: a long-varchar session gets 32740, otherwise a Unicode session gets
      // 32704, otherwise 32672. writeDescriptor puts this value in the descriptor bytes.
      if (this.session.isLongVarchar()) {
         this.descriptorLength = 32740;
      } else if (this.session.isUnicodeConnection()) {
         this.descriptorLength = 32704;
      } else {
         this.descriptorLength = 32672;
      }

      // 32767 is Short.MAX_VALUE, the largest length the signed two-byte prefix read by readShort
      // can carry; maxLength bounds the encoded bytes the same way.
      this.maxCharLength = this.maxLength = 32767;
      // Writes encode with outputCodec, and writeBinaryLob sizes its buffer from its
      // maxBytesPerChar. The reads here use cd.converter instead.
      this.serverInputCodec = session.serverCodePageConverter;
      this.inputCodec = session.serverCodePageConverter;
      this.serverOutputCodec = session.sbcsConverter;
      this.outputCodec = session.sbcsConverter;
   }

   @Override
   public DrdaDataType resolveType(boolean forOutput, int ccsid, int localeChoice) {
      // Output always resolves to the session's type 40. For input, locale choices 1200 and 1386
      // map to type 56, and every other value keeps this type.
      if (forOutput) {
         return this.session.getDataType(40);
      } else {
         switch (localeChoice) {
            case 1200:
            case 1386:
               return this.session.getDataType(56);
            default:
               return this;
         }
      }
   }

   @Override
   public DataValue createValue(ColumnDescriptor cd) {
      // Each call builds a fresh CharacterData tied to the connection and the column's sqlType.
      return new CharacterData(this.session.implConn.connection, cd.sqlType);
   }

   @Override
   public final int readChars(DrdaBuffer buf, ColumnDescriptor cd, char[] chars, int offset, int maxLength) throws DrdaException, SQLException {
      // The signed-short prefix goes straight to buf.readChars, which decodes that many bytes with
      // the column's converter into chars from offset.
      short length = buf.readShort();
      return buf.readChars(chars, offset, length, cd.converter);
   }

   @Override
   public final void writeChars(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, char[] chars, int offset, int length) throws DrdaException, SQLException {
      // reserve the length field, encode, then go back and fill in the encoded byte length
      int nullFlagStart = writer.position;
      writer.reserveLength(0);
      int byteLength = writer.encodeChars(chars, offset, length, this.outputCodec);
      if (byteLength > this.maxCharLength) {
         throw this.createTruncationException();
      } else {
         // Rewinds to the placeholder, writes the real length there, and moves position past the
         // encoded bytes.
         writer.position = nullFlagStart;
         writer.writeShort(byteLength);
         writer.position += byteLength;
      }
   }

   @Override
   public final String readString(DrdaBuffer buf, ColumnDescriptor cd) throws DrdaException, SQLException {
      short length = buf.readShort();
      return buf.readStringWithConverter(length, cd.converter);
   }

   @Override
   public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, String str) throws DrdaException, SQLException {
      // Same placeholder-then-patch order as writeChars. A string passes only if its encoding
      // under sbcsConverter fits in 32767 bytes.
      int nullFlagStart = writer.position;
      writer.reserveLength(0);
      int length = writer.encodeString(str, this.outputCodec);
      if (length > this.maxCharLength) {
         throw this.createTruncationException();
      } else {
         writer.position = nullFlagStart;
         writer.writeShort(length);
         writer.position += length;
      }
   }

   @Override
   public final int readBytes(DrdaBuffer buf, ColumnDescriptor cd, byte[] dest, int off, int len) throws DrdaException, SQLException {
      // Copies bytes as they arrive, with no conversion, and returns the prefix length.
      short length = buf.readShort();
      buf.readBytes(dest, off, length);
      return length;
   }

   @Override
   public final void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, byte[] value, int offset, int readLength) throws DrdaException, SQLException {
      // Raw bytes bypass outputCodec. readLength is both the limit check and the prefix given to
      // reserveLength.
      if (readLength > this.maxCharLength) {
         throw this.createTruncationException();
      } else {
         writer.reserveLength(readLength);
         writer.writeRawBytes(value, offset, readLength);
      }
   }

   @Override
   public final void writeBinaryLob(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, CharBufferHolder value) throws SQLException, DrdaException {
      // bytesInCharBuffer is a one-element out-parameter for encodeBuffer. state is released on
      // both the truncation and success paths. value must not be null, because encodeBuffer is
      // called on it directly.
      int[] bytesInCharBuffer = new int[1];
      ConverterState state = this.outputCodec.newState();
      // Room for the worst-case encoded bytes plus three extra bytes, so encodeBuffer can write
      // straight into writer.buffer.
      writer.ensureCapacity(this.maxCharLength * this.outputCodec.maxBytesPerChar() + 3);
      int nullFlagStart = writer.position;
      writer.reserveLength(0);
      // Asking for at most maxCharLength + 1 units starting at holder position 0 lets a result
      // above 32767 reveal overflow.
      int byteLength = value.encodeBuffer(0L, writer.buffer, writer.position, this.maxCharLength + 1, state, bytesInCharBuffer);
      if (byteLength > this.maxCharLength) {
         this.outputCodec.releaseState(state);
         throw this.createTruncationException();
      } else {
         // Patches the placeholder with the real count, then advances position and dataLength by
         // the encoded bytes.
         writer.position = nullFlagStart;
         writer.writeShort(byteLength);
         writer.position += byteLength;
         writer.dataLength += byteLength;

         try {
            // A final flush with the end flag set; any exception from it is dropped so
            // releaseState still runs.
            state.flush(null, 0, 0, null, 0, 0, true);
         } catch (Exception ignored) {
         }

         this.outputCodec.releaseState(state);
      }
   }

   @Override
   public final void writeLobLocator(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DateValue value) throws SQLException, DrdaException {
      // Keeps the first ten characters of the text; String.substring throws if the text is shorter
      // than ten.
      String str = value.toString();
      str = str.substring(0, 10);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeLobLocatorAlt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DateValue value) throws SQLException, DrdaException {
      // Sends the alternate text form unchanged.
      String str = value.toAlternateString();
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeLobHandle(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DateValue value) throws SQLException, DrdaException {
      // Sends the full toString text, without the ten-character cut.
      String str = value.toString();
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, boolean value) throws SQLException, DrdaException {
      // Columns declared shorter than 5 get "t" or "f", since "false" needs five characters; a
      // length-4 column gets "t" even though "true" would fit.
      if (cd.length < 5) {
         this.writeString(request, writer, cd, value ? "t" : "f");
      } else {
         this.writeString(request, writer, cd, Boolean.toString(value));
      }

   }

   @Override
   public final void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, byte value) throws SQLException, DrdaException {
      // Integer types are sent as decimal text, so short -300 becomes "-300".
      String str = Byte.toString(value);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeShort(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, short value) throws SQLException, DrdaException {
      String str = Short.toString(value);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeInt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, int value) throws SQLException, DrdaException {
      String str = Integer.toString(value);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeLong(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, long value) throws SQLException, DrdaException {
      String str = Long.toString(value);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeFloat(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, float value) throws SQLException, DrdaException {
      // Float.toString uses exponent form for large magnitudes, so 1e10f becomes "1.0E10".
      String str = Float.toString(value);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, double value) throws SQLException, DrdaException {
      String str;
      // The connection chooses Double.toString or DoubleFormatter; DoubleFormatter fills
      // charBuffer, which is first grown to at least 32 chars.
      if (this.session.implConn.connection.useStandardDouble()) {
         str = Double.toString(value);
         this.writeString(request, writer, cd, str);
      } else {
         if (this.charBuffer.length < 32) {
            this.charBuffer = new char[32];
         }

         str = DoubleFormatter.format(value, this.charBuffer);
         this.writeString(request, writer, cd, str);
      }

   }

   @Override
   public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, BigDecimal value) throws SQLException, DrdaException {
      // BigDecimal.toString may give exponent notation, so new BigDecimal("1E+3") is sent as
      // "1E+3".
      String str = value.toString();
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final boolean writeDescriptor(DrdaRequest request, ColumnDescriptor cd, DataValue value, byte[] buffer, int offset, boolean outParam) throws DrdaException, SQLException {
      // Only a non-null output-parameter value can change the column's type; -1 from
      // getStreamLength means the length is unknown.
      if (outParam && value != null && !value.isNull()) {
         boolean alwaysClob = false;
         int streamLength = value.getStreamLength();
         if (streamLength == -1) {
            // An unknown length stays a LOB when the session sends streams that way, the value can
            // be reset, and the request is not a WriteExecuteCommand; otherwise convertTo measures
            // it under outputCodec.
            if (this.session.sendStreamAsBlob && value.canReset() && !(request instanceof WriteExecuteCommand)) {
               alwaysClob = true;
            } else {
               streamLength = value.convertTo(this.outputCodec);
            }
         }

         // values that do not fit are described with a larger type instead
         if (alwaysClob || streamLength > this.maxCharLength) {
            // Switches the column to type 207, sets its metadata (streamLength may be -1 here),
            // and lets that type write the descriptor; true reports the replacement.
            request.hasLobColumns = true;
            cd.dataType = request.connectionState.getDataType(207);
            cd.dataType.setMetadata(cd, cd.dataType.descriptorLength, 0, 0, streamLength);
            cd.dataType.writeDescriptor(request, cd, value, buffer, offset, outParam);
            return true;
         }
      }

      // Three descriptor bytes come from cd.lobType: first the type code, plus 1 when the column
      // may hold null, then descriptorLength high byte first. For example, 32672 = 0x7FA0 gives 0x7F,
      // 0xA0.
      buffer[offset] = (byte)(cd.dataType.typeCode + (this.noNullIndicator || !cd.nullable ? 0 : 1));
      buffer[offset + 1] = (byte)(cd.dataType.descriptorLength >> 8 & 255);
      buffer[offset + 2] = (byte)(cd.dataType.descriptorLength & 255);
      return false;
   }
}
