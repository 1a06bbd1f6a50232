/*
 * Converts Java values into length-prefixed character fields for a DRDA request, and reads such
 * fields back from a DrdaBuffer. Every read takes a signed two-byte length and decodes that many
 * bytes with the column's converter. Every write puts a two-byte length in front of bytes produced
 * by outputCodec, the session's default mixed converter. Boolean, numeric, BigDecimal and
 * date-like values are first turned into text and all go through writeString. writeDescriptor
 * emits the three-byte column descriptor, or, when an output-parameter value is too long for this
 * type, hands the column over to data type 203.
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

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

public class VarCharMixedType extends VarLengthType {
   private static String footprint = "$Revision$";
   /**
    * Scratch array for writeReader and writeDouble. It starts as DrdaConstants.defaultCharBuffer
    * and is replaced by a private array, never shrunk, once a call needs more room (maxCharLength
    * + 1 or 32 chars).
    */
   private char[] charBuffer;

   public VarCharMixedType(DrdaConnection session) {
      super(session, (short)50, 448, "VARCHAR", 12);
      this.charBuffer = DrdaConstants.defaultCharBuffer;
      this.variableLength = true;
      this.binary = false;
      // Picks the length that writeDescriptor places in the descriptor bytes. The checks run in
      // order, so a long-varchar session gets 32740 even when it is also Unicode, a Unicode-only
      // session gets 32700, and any other session gets 32672.
      if (this.session.isLongVarchar()) {
         this.descriptorLength = 32740;
      } else if (this.session.isUnicodeConnection()) {
         this.descriptorLength = 32700;
      } else {
         this.descriptorLength = 32672;
      }

      // 32767 is Short.MAX_VALUE, the largest length the signed two-byte prefix read by readShort
      // can carry; maxLength bounds the encoded bytes the same way.
      this.maxCharLength = this.maxLength = 32767;
      // Writes encode with outputCodec, and writeReader and writeBinaryLob size the buffer from
      // its maxBytesPerChar. The read methods here decode with cd.converter rather than these
      // codecs.
      this.serverInputCodec = session.mixedCodePageConverter;
      this.inputCodec = session.mixedCodePageConverter;
      this.serverOutputCodec = session.defaultMixedConverter;
      this.outputCodec = session.defaultMixedConverter;
   }

   @Override
   public DrdaDataType resolveType(boolean forOutput, int ccsid, int localeChoice) {
      // For output, the session's type 40 is always used. For input, locale choices 943, 1386 and
      // 1208 map to type 62, 1200 maps to type 56, and any other value keeps this type.
      if (forOutput) {
         return this.session.getDataType(40);
      } else {
         switch (localeChoice) {
            case 943:
            case 1386:
               return this.session.getDataType(62);
            case 1200:
               return this.session.getDataType(56);
            case 1208:
               return this.session.getDataType(62);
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
      // The prefix is read as a signed short and passed straight to buf.readChars, which decodes
      // that many bytes with the column's converter starting at chars[offset]; its return value is
      // passed back unchanged.
      short length = buf.readShort();
      return buf.readChars(chars, offset, length, cd.converter);
   }

   @Override
   public final void writeChars(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, char[] chars, int offset, int length) throws DrdaException, SQLException {
      // The limit is checked against the character count, and that same count is given to
      // reserveLength before encoding. For example, 32768 chars throw before anything is written,
      // while 32767 chars are encoded.
      if (length > this.maxCharLength) {
         throw this.createTruncationException();
      } else {
         writer.reserveLength(length);
         writer.encodeChars(chars, offset, length, this.outputCodec);
      }
   }

   @Override
   public final String readString(DrdaBuffer buf, ColumnDescriptor cd) throws DrdaException, SQLException {
      short length = buf.readShort();
      return buf.readStringWithConverter(length, cd.converter);
   }

   @Override
   public final void writeString(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, String str) throws DrdaException, SQLException {
      // Same rule as writeChars, measured by str.length(). The check comes before reserveLength,
      // so a rejected string leaves the writer untouched.
      if (str.length() > this.maxCharLength) {
         throw this.createTruncationException();
      } else {
         writer.reserveLength(str.length());
         writer.encodeString(str, this.outputCodec);
      }
   }

   @Override
   public final int readBytes(DrdaBuffer buf, ColumnDescriptor cd, byte[] dest, int off, int len) throws DrdaException, SQLException {
      // Copies the bytes exactly as they arrive, with no character conversion, and returns the
      // length taken from the prefix.
      short length = buf.readShort();
      buf.readBytes(dest, off, length);
      return length;
   }

   @Override
   public final void writeBytes(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, byte[] value, int offset, int readLength) throws DrdaException, SQLException {
      // Raw bytes bypass outputCodec, so the prefix given to reserveLength is readLength itself.
      if (readLength > this.maxCharLength) {
         throw this.createTruncationException();
      } else {
         writer.reserveLength(readLength);
         writer.writeRawBytes(value, offset, readLength);
      }
   }

   @Override
   public final void writeReader(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, Reader value) throws SQLException, DrdaException {
      try {
         // One extra slot lets a single read of maxCharLength + 1 = 32768 chars reveal that the
         // reader holds more than fits.
         if (this.charBuffer.length < this.maxCharLength + 1) {
            this.charBuffer = new char[this.maxCharLength + 1];
         }

         // Reserves room for the worst-case encoding plus the two-byte prefix, so encode can write
         // straight into writer.buffer. With maxBytesPerChar 3 that is 32767 * 3 + 2 = 98303
         // bytes.
         writer.ensureCapacity(this.maxCharLength * this.outputCodec.maxBytesPerChar() + 2);
         // reserve the length field, encode, then go back and fill in the encoded byte length
         int nullFlagStart = writer.position;
         writer.reserveLength(0);
         // A reader already at its end returns -1, which count turns into 0, so an empty value
         // with a zero prefix is written.
         int length = value.read(this.charBuffer, 0, this.maxCharLength + 1);
         if (length > this.maxCharLength) {
            throw this.createTruncationException();
         } else {
            int count = 0;
            if (length != -1) {
               count = length;
            }

            // The encoded size is checked again because one character may encode to several bytes.
            // For example, 20000 chars at 2 bytes each give 40000 bytes and throw.
            int byteLength = this.outputCodec.encode(this.charBuffer, 0, count, writer.buffer, writer.position);
            if (byteLength > this.maxCharLength) {
               throw this.createTruncationException();
            } else {
               // Rewinds to the placeholder and overwrites it with the real byte count. It then
               // moves past the encoded bytes already in the buffer and adds them to dataLength.
               writer.position = nullFlagStart;
               writer.writeShort(byteLength);
               writer.position += byteLength;
               writer.dataLength += byteLength;
            }
         }
      } catch (IOException e) {
         // Only an IOException from the Reader is caught here; it is converted through the
         // connection's exception helper.
         throw this.session.implConn.exceptions.toSqlException(e);
      }
   }

   @Override
   public final void writeBinaryLob(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, CharBufferHolder value) throws SQLException, DrdaException {
      // bytesInCharBuffer is a one-element out-parameter for encodeBuffer. state carries the
      // converter's progress during encoding and is passed to releaseState on both the truncation
      // path and the success path.
      int[] bytesInCharBuffer = new int[1];
      ConverterState state = this.outputCodec.newState();
      // Room for the worst-case encoded bytes plus three extra bytes.
      writer.ensureCapacity(this.maxCharLength * this.outputCodec.maxBytesPerChar() + 3);
      int nullFlagStart = writer.position;
      writer.reserveLength(0);
      // With a null holder, only the placeholder from reserveLength(0) stays in the buffer.
      if (value != null) {
         // Encoding starts at position 0 of the holder and is asked for at most maxCharLength + 1
         // units, so a result above maxCharLength signals overflow.
         int byteLength = value.encodeBuffer(0L, writer.buffer, writer.position, this.maxCharLength + 1, state, bytesInCharBuffer);
         if (byteLength > this.maxCharLength) {
            this.outputCodec.releaseState(state);
            throw this.createTruncationException();
         } else {
            writer.position = nullFlagStart;
            writer.writeShort(byteLength);
            writer.position += byteLength;
            writer.dataLength += byteLength;

            try {
               // A final flush with the end flag set; any exception from it is dropped so the
               // state is still released.
               state.flush(null, 0, 0, null, 0, 0, true);
            } catch (Exception ignored) {
            }

            this.outputCodec.releaseState(state);
         }
      }
   }

   @Override
   public final void writeLobLocator(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DateValue value) throws SQLException, DrdaException {
      // Keeps the first ten characters of the value's text; String.substring throws
      // StringIndexOutOfBoundsException if that text is shorter than ten.
      String str = value.toString();
      str = str.substring(0, 10);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeLobLocatorAlt(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DateValue value) throws SQLException, DrdaException {
      // Sends the value's alternate text form as is, through writeString's length check.
      String str = value.toAlternateString();
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeLobHandle(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, DateValue value) throws SQLException, DrdaException {
      // Sends the full toString text, without the ten-character cut used by writeLobLocator.
      String str = value.toString();
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeBoolean(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, boolean value) throws SQLException, DrdaException {
      // Columns declared shorter than 5 get the one-letter form, since "false" needs five
      // characters. A length-4 column therefore receives "t" even though "true" would fit.
      if (cd.length < 5) {
         this.writeString(request, writer, cd, value ? "t" : "f");
      } else {
         this.writeString(request, writer, cd, Boolean.toString(value));
      }

   }

   @Override
   public final void writeByte(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, byte value) throws SQLException, DrdaException {
      // Integer types are sent as decimal text, so byte -5 becomes "-5", and they then pass
      // writeString's length check.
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
      // Float.toString switches to exponent form for large or small magnitudes, so 1e10f is sent
      // as "1.0E10".
      String str = Float.toString(value);
      this.writeString(request, writer, cd, str);
   }

   @Override
   public final void writeDouble(DrdaRequest request, DrdaWriter writer, ColumnDescriptor cd, double value) throws SQLException, DrdaException {
      String str;
      // The connection chooses between Double.toString and DoubleFormatter. DoubleFormatter fills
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
      // BigDecimal.toString can use exponent notation, so new BigDecimal("1E+3") is sent as
      // "1E+3", not "1000".
      String str = value.toString();
      this.writeString(request, writer, cd, str);
   }

   @Override
   public boolean writeDescriptor(DrdaRequest request, ColumnDescriptor cd, DataValue value, byte[] buffer, int offset, boolean outParam) throws DrdaException, SQLException {
      // Only a non-null output-parameter value can change the column's type. A stream length of -1
      // means the length is not yet known.
      if (outParam && value != null && !value.isNull()) {
         boolean alwaysClob = false;
         int streamLength = value.getStreamLength();
         if (streamLength == -1) {
            // A value of unknown length is kept as a LOB when the session sends streams that way,
            // the value can be reset, and the request is not a WriteExecuteCommand. Otherwise
            // convertTo supplies its length under outputCodec.
            if (this.session.sendStreamAsBlob && value.canReset() && !(request instanceof WriteExecuteCommand)) {
               alwaysClob = true;
            } else {
               streamLength = value.convertTo(this.outputCodec);
            }
         }

         // values that do not fit are described with a larger type instead
         if (alwaysClob || streamLength > this.maxCharLength) {
            // Switches the column to type 203 and sets its metadata from that type's
            // descriptorLength and streamLength, which is -1 when alwaysClob is set. The
            // descriptor is then written by that type, and true tells the caller the type was
            // replaced.
            request.hasLobColumns = true;
            cd.dataType = request.connectionState.getDataType(203);
            cd.dataType.setMetadata(cd, cd.dataType.descriptorLength, 0, 0, streamLength);
            cd.dataType.writeDescriptor(request, cd, value, buffer, offset, outParam);
            return true;
         }
      }

      // Three descriptor bytes come from cd.lobType: first the type code, plus 1 when the column
      // may hold null, then descriptorLength high byte first. For example, 32700 = 0x7FBC gives 0x7F,
      // 0xBC.
      buffer[offset] = (byte)(cd.dataType.typeCode + (this.noNullIndicator || !cd.nullable ? 0 : 1));
      buffer[offset + 1] = (byte)(cd.dataType.descriptorLength >> 8 & 255);
      buffer[offset + 2] = (byte)(cd.dataType.descriptorLength & 255);
      return false;
   }
}
