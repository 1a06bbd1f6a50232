/*
 * Reads one string column of a columnar result batch and exposes each row as a character stream
 * rather than a single decoded string. The call for row 0 validates the header and reads every
 * value's bytes, cutting each value to maxStringSize. If allocating a value's array fails with
 * OutOfMemoryError, it instead copies that value chunk by chunk into a BufferedByteStream kept per
 * row. Each readValue call then resets the shared CharStreamBuffer and StreamingDecoder and feeds
 * the row's bytes through charBuffer in CHUNK_CHARS slices. The date getters parse the resulting
 * text, so they depend on the last readValue call.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CharacterStreamValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CharStreamBuffer;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.StreamingDecoder;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;

/*
 * String column that decodes its values into a character stream
 */
public class StreamingStringColumn extends CharacterStreamValue implements TypedValue {

   ResponseHandler handler;

   /**
    * Holds the bytes of each row. An entry is null for an empty value or for a value moved to
    * overflowBuffers.
    */
   byte[][] rawValues;
   byte[] nullMask;
   /**
    * Keyed by row index and created lazily. Entries stay in the map from batch to batch and are
    * reset for reuse rather than replaced.
    */
   HashMap<Integer, BufferedByteStream> overflowBuffers = null;

   DriverConfig charDecoder;
   StreamingDecoder streamDecoder;
   /**
    * A scratch buffer reused for every decoded slice, so only CHUNK_CHARS chars are held at a time
    * before appending to charStream.
    */
   char[] charBuffer;

   /**
    * The largest number of bytes kept for one value. Bytes beyond it are skipped on the wire.
    */
   private int maxStringSize;

   /**
    * The initial size handed to CharStreamBuffer when the stream is first created.
    */
   private int fetchSize = 2048;
   Exception pendingError;

   /**
    * Serves both as the byte length of each decoded slice and as the capacity of charBuffer.
    */
   final static int CHUNK_CHARS = 16384;

   public StreamingStringColumn(HoneycombStatement s, BufferOptions options) {
      super(((HiveConnection) s.owner).connection, 160);
      charDecoder = ((HiveConnection) s.owner).transport.charDecoder;
      streamDecoder = ((HiveConnection) s.owner).transport.streamDecoder;
      handler = s.handler;
      charBuffer = new char[CHUNK_CHARS];

      rawValues = null;
      maxStringSize = ((HiveConnection) s.owner).getMaxStringSize();
   }

   public StreamingStringColumn(HoneycombStatement s, BufferOptions options, int defaultSize) {
      this(s, options);
      // Overrides the connection-wide limit that the delegated constructor set.
      this.maxStringSize = defaultSize;
   }

   public StreamingStringColumn(HiveConnection c, BufferOptions options) {
      super(c.connection, 160);
      handler = c.serverProtocol;
      streamDecoder = c.transport.streamDecoder;
      charBuffer = new char[CHUNK_CHARS];

      rawValues = null;
      maxStringSize = c.getMaxStringSize();
   }

   public StreamingStringColumn(StreamingStringColumn that) {
      super(that.connection, that.type);

      charDecoder = that.charDecoder;
      streamDecoder = that.streamDecoder;
      handler = that.handler;
      streamDecoder = that.streamDecoder;
      maxStringSize = that.maxStringSize;

      try {
         this.copyFrom(that);
      } catch (Exception e) {}

      // Cleared so that the copy holds no row bytes of its own until it reads a batch.
      rawValues = null;
   }

   @Override
   public CommandHandler copy() throws SQLException {
      return new StreamingStringColumn(this);
   }

   @Override
   public int getType() {
      return type;
   }

   @Override
   public int readValue(int rowPos, boolean moreRows)
            throws SQLException {

      PacketReader reader = handler.reader;
      int count = 1;

      // Cleared on every read, so getString only reports an error tied to the current row.
      pendingError = null;
      try {

         if (0 == rowPos) {
            // check the column header
            if (12 != reader.readByte() ||
                7  != reader.readShort() ||
                15 != reader.readByte() ||
                1  != reader.readShort() ||
                11 != reader.readByte()) {

               ((Server2Operation) handler).readWithTimeout();
               throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
            }

            count = reader.readInt();

            if (count > 0)
            {
               rawValues = new byte[count][];
               for (int i = 0; i < count; ++i) {
                  int length = reader.readInt();
                  if (length > 0) {
                     int remaining = 0;
                     // For example, with a limit of 4096, a 10000-byte value keeps its first 4096
                     // bytes, and the remaining 5904 are skipped after the read.
                     if (length > this.maxStringSize) {
                        remaining = length - this.maxStringSize;
                        length = this.maxStringSize;
                     }

                     try {
                        rawValues[i] = new byte[length];
                        reader.readBytes(rawValues[i], 0, rawValues[i].length);
                     } catch (OutOfMemoryError oome) {
                        // fall back to collecting the value in a chunked buffer
                        rawValues[i] = null;

                        BufferedByteStream stream = null;
                        if (null == overflowBuffers) {
                           overflowBuffers = new HashMap<Integer, BufferedByteStream>();
                        } else
                           stream = overflowBuffers.get(i);

                        if (null == stream) {

                           stream = new BufferedByteStream();
                           overflowBuffers.put(i, stream);
                        } else
                           stream.reset(2);

                        int chunk;
                        while (length != 0) {
                           // Takes whatever the read buffer still holds, capped at the bytes left
                           // in this value, and writes it straight into the stream.
                           chunk = reader.bytesInReadBuffer - reader.currentOffset;
                           if (chunk > length)
                              chunk = length;

                           stream.write(reader.readBuffer,
                                    reader.currentOffset, chunk);
                           reader.currentOffset += chunk;
                           length -= chunk;
                           if (length != 0) {
                              // Refills at most one buffer's worth, or just the rest of the value
                              // if that is smaller.
                              int toFill = length > reader.readBuffer.length ? reader.readBuffer.length : length;
                              reader.fillBuffer(toFill);
                           }
                        }
                     }
                     // Runs on both the array path and the fallback path, so the truncated tail is
                     // dropped either way.
                     reader.skipBytes(remaining);
                  } else {
                     rawValues[i] = null;
                  }
               }
            }
            else
               rawValues = null;

            if (11 != reader.readByte() ||
                2  != reader.readShort()) {   // null mask

               ((Server2Operation) handler).readWithTimeout();
               throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
            }

            int length = reader.readInt();
            if (length > 0) {
               nullMask = new byte[length];
               reader.readBytes(nullMask, 0, nullMask.length);
            } else {
               nullMask = null;
            }

            if (0 != reader.readByte() || 0 != reader.readByte()) {

               ((Server2Operation) handler).readWithTimeout();
               throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
            }
         }

         if (null != rawValues) {

            // Starts each row with an empty stream, creating it on first use and reopening it
            // afterward.
            resetCharStream();
            if (null == charStream) {
               charStream = new CharStreamBuffer(fetchSize, this.connection.getExceptions());
            } else {
               charStream.open();
            }
            charStreamReady = true;
            // Resetting the decoder keeps a partial byte sequence left from the previous row out
            // of this row's text.
            streamDecoder.reset();

            BufferedByteStream stream;
            int offset = 0;
            // A null array combined with a stream for this index means the value was collected by
            // the out-of-memory fallback.
            if (rawValues[rowPos] == null && null != overflowBuffers && (null != (stream = overflowBuffers.get(rowPos)))) {
               long size = stream.size();
               long pos = 0;

               // A 40000-byte value decodes as two non-final slices of 16384 bytes and then a
               // final slice of 7232 bytes with the end flag set.
               while (size - pos > CHUNK_CHARS) {
                  int chars = streamDecoder.decode(stream.chunkAt(pos), 0, CHUNK_CHARS, charBuffer, 0, CHUNK_CHARS, false);
                  charStream.append(charBuffer,  0, chars);
                  pos += CHUNK_CHARS;
               }
               int chars = streamDecoder.decode(stream.chunkAt(pos), 0, (int)(size - pos), charBuffer, 0, CHUNK_CHARS, true);
               charStream.append(charBuffer,  0, chars);

               // A value that went through the fallback had a positive length, so it is never
               // reported as null.
               valueIsNull = false;
            } else {
               if (rawValues[rowPos] != null) {
                  while (rawValues[rowPos].length - offset > CHUNK_CHARS) {
                     int chars = streamDecoder.decode(rawValues[rowPos], offset, CHUNK_CHARS, charBuffer, 0, CHUNK_CHARS, false);
                     charStream.append(charBuffer,  0, chars);
                     offset += CHUNK_CHARS;
                  }
               }
               // The end flag is always passed on the last slice. A null entry decodes zero bytes,
               // which leaves an empty stream.
               int chars = streamDecoder.decode(rawValues[rowPos], offset, (null == rawValues[rowPos] ? 0 : rawValues[rowPos].length - offset), charBuffer, 0, CHUNK_CHARS, true);
               charStream.append(charBuffer,  0, chars);

               // An empty value is null only if the mask marks it. Otherwise it reads as an empty
               // string.
               valueIsNull = (null == rawValues[rowPos] && isNullAt(nullMask, rowPos));
            }
         } else
            valueIsNull = true;
      } catch (Exception e) {
         // Every failure inside the read, including the header-check exceptions raised above,
         // comes out through wrapException.
         throw connection.getExceptions().wrapException(e);
      }

      return count;
   }

   @Override
   public String getString(int columnNumber, BaseExceptions exceptions) throws SQLException {

      // A pending error takes priority over returning the streamed text.
      if (pendingError != null)
         throw connection.getExceptions().wrapException(pendingError);

      return super.getString(columnNumber, exceptions);
   }

   @Override
   public Date getDate(int columnNumber, BaseExceptions exceptions) throws SQLException {

      if (valueIsNull) {
         return null;
      }

      Date result = null;

      try {
         // Trims the text and takes its first ten chars, which Date.valueOf must accept in
         // yyyy-[m]m-[d]d form. Text shorter than ten chars fails in substring.
         String readDate = getString(-1, exceptions).trim().substring(0, 10);
         result = Date.valueOf(readDate);
      } catch (Exception e) {
         if (e instanceof SQLException) {
            throw (SQLException)e;
         }
         // Any non-SQL failure, whether a substring bound or a parse error, becomes exception
         // 6024. SQLExceptions pass through unchanged.
         SQLException se = exceptions.createException(6024);
         throw se;
      }
      return result;
   }

   @Override
   public DateTimeValue getDateTimeValue(int columnNumber, BaseExceptions exceptions) throws SQLException {

      if (valueIsNull) {
         return null;
      }

      DateTimeValue result = null;

      try {
         // The whole trimmed text is parsed in the connection's context.
         result = DateTimeValue.valueOf(getString(-1, exceptions).trim(), this.connection);
      } catch (Exception e) {
         if (e instanceof SQLException) {
            throw (SQLException)e;
         }
         SQLException se = exceptions.createException(6024);
         throw se;
      }
      return result;
   }

   @Override
   public Date getDate(int columnNumber, Calendar cal, BaseExceptions excCodes) throws SQLException {
      // The date is first built without the calendar, then adjusted by applyCalendar.
      return super.applyCalendar(getDate(columnNumber, excCodes), cal, false);
   }
}
