/*
 * Decodes a column of binary values from the server response and exposes one row at a time as a
 * byte stream. readValue must be called with row 0 first. That call checks fixed header markers,
 * reads every length-prefixed value of the batch into segments (or into per-row overflow streams
 * when an array cannot be allocated), then reads the null flags. Calls for later rows only pick a
 * row from that cached state. getBytes copies from whichever stream the last readValue selected,
 * so it has to follow readValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;

import java.sql.SQLException;
import java.util.HashMap;

public class BlobAccessor extends BinaryValue implements TypedValue {
   /**
    * Upper bound on bytes kept per value, taken from the connection; longer values are cut to this
    * length and the rest is skipped on the wire.
    */
   final int maxBinarySize;
   /**
    * Maps a row index to a stream for values that did not fit in a single array. It is created
    * lazily on the first OutOfMemoryError and kept across batches, so entries are removed whenever
    * a row is read normally.
    */
   HashMap<Integer, BufferedByteStream> overflowStreams = null;
   Exception pendingError;
   ResponseHandler source;
   /**
    * One array per row of the current batch, null for zero-length values and for rows moved to an
    * overflow stream.
    */
   byte[][] segments;
   byte[] flags;
   /**
    * Single reusable stream that wraps the current row's segment, so selecting a new row replaces
    * what the previous row exposed.
    */
   BufferedByteStream streamBuffer = null;

   public BlobAccessor(HiveConnection hiveConnection, BufferOptions bufferOptions) {
      super(hiveConnection.connection, 169);
      this.source = hiveConnection.serverProtocol;
      this.streamBuffer = new BufferedByteStream(1, 1);
      this.maxBinarySize = hiveConnection.getMaxBinarySize();
   }

   public BlobAccessor(HoneycombStatement honeycombStatement, BufferOptions bufferOptions) {
      this((HiveConnection)honeycombStatement.owner, bufferOptions);
   }

   /**
    * Copy constructor used by copy(). It builds a fresh accessor on the same connection, then
    * takes state from the original through copyFrom and discards any exception that copy raises.
    */
   public BlobAccessor(BlobAccessor blobAccessor) {
      this((HiveConnection)blobAccessor.connection.owner, null);

      try {
         this.copyFrom(blobAccessor);
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public CommandHandler copy() throws SQLException {
      return new BlobAccessor(this);
   }

   @Override
   public int getType() {
      return this.type;
   }

   /**
    * Returns null for a null row, otherwise at most maxFieldSize bytes from the start of the
    * current stream; for a 500-byte value and maxFieldSize 100 the array holds the first 100
    * bytes. Read failures are wrapped into SQLException by the connection's exceptions.
    */
   @Override
   public byte[] getBytes(int maxFieldSize, DriverConfig driverConfig, BaseExceptions exceptions) throws SQLException {
      if (this.isNull) {
         return null;
      } else {
         int size = (int)this.stream.size();
         if (size > maxFieldSize) {
            size = maxFieldSize;
         }

         byte[] temp = new byte[size];

         try {
            this.stream.readInto(0L, temp, 0, size);
         } catch (Exception e) {
            throw this.connection.getExceptions().wrap(e);
         }

         return temp;
      }
   }

   @Override
   public int readValue(int fillRow, boolean checkType) throws SQLException {
      int types = 1;
      PacketReader reader = this.source.reader;

      try {
         // Only row 0 consumes bytes from the reader; it parses the whole column block of the
         // batch, and later rows are served from segments, overflowStreams and flags.
         if (0 == fillRow) {
            if ((12 != reader.readByte()) || (8 != reader.readShort()) || (15 != reader.readByte()) || (1 != reader.readShort()) || (11 != reader.readByte())) {
               ((Server2Operation)this.source).readWithTimeout();
               throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
            }

            // Number of values in the batch; this is also the method's return value for row 0,
            // while later rows return 1.
            types = reader.readInt();
            if ((types > 0)) {
               this.segments = new byte[types][];

               int ix;
               for (ix = 0; (ix < types); ++ix) {
                  int length = reader.readInt();
                  if ((length > 0)) {
                     int skip = 0;
                     // With maxBinarySize 600, a 1000-byte value keeps its first 600 bytes, and
                     // skip is 400, so skipBytes after the copy moves the reader past the unread
                     // tail.
                     if ((length > this.maxBinarySize)) {
                         skip = length - this.maxBinarySize;
                         length = this.maxBinarySize;
                     }

                     try {
                        this.segments[ix] = new byte[length];
                        reader.readBytes(this.segments[ix], 0, this.segments[ix].length);
                        // A row read normally must not keep an overflow stream from an earlier
                        // batch, or a later null-segment lookup for this index would find stale
                        // data.
                        if (null != this.overflowStreams) {
                           this.overflowStreams.remove(ix);
                        }
                     } catch (OutOfMemoryError oome) {
                        // value too large for one array: copy it piecewise into a stream
                        this.segments[ix] = null;
                        // Reuses the row's existing overflow stream when there is one, calling
                        // setMode(2) on it before appending; otherwise creates and registers a new
                        // stream.
                        BufferedByteStream overflowStream = null;
                        if (null == this.overflowStreams) {
                           this.overflowStreams = new HashMap<>();
                        } else {
                           overflowStream = this.overflowStreams.get(ix);
                        }

                        if (null == overflowStream) {
                           overflowStream = new BufferedByteStream();
                           this.overflowStreams.put(ix, overflowStream);
                        } else {
                           overflowStream.setMode(2);
                        }

                        do {
                           // Copies straight from the reader's buffer in pieces. With 3000 bytes
                           // buffered and length 10000, the first pass appends 3000 and leaves
                           // 7000; fillBuffer then asks for at most one buffer's worth until
                           // length reaches 0.
                           int chunk = reader.bytesInReadBuffer - reader.currentOffset;
                           if (chunk > length) {
                              chunk = length;
                           }

                           overflowStream.append(reader.readBuffer, reader.currentOffset, chunk);
                           reader.currentOffset += chunk;
                           length -= chunk;
                           if (0 == length) {
                              break;
                           }

                           reader.fillBuffer(length > reader.readBuffer.length ? reader.readBuffer.length : length);
                        } while(true);
                     }
                     reader.skipBytes(skip);
                  } else {
                     // A zero or negative length leaves no segment, so the flags alone decide
                     // whether the row is null.
                     this.segments[ix] = null;
                     if (null != this.overflowStreams) {
                        this.overflowStreams.remove(ix);
                     }
                  }
               }
            } else {
               this.segments = (byte[][])null;
            }

            // After the values, the block must continue with these markers before the null flag
            // bytes; any mismatch calls readWithTimeout and throws error 7001.
            if (((11 != reader.readByte()) || (2 != reader.readShort()))) {
               ((Server2Operation)this.source).readWithTimeout();
               throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
            }

            int flagCount = reader.readInt();
            if ((flagCount > 0)) {
               this.flags = new byte[flagCount];
               reader.readBytes(this.flags, 0, this.flags.length);
            } else {
               this.flags = null;
            }

            if ((0 != reader.readByte()) || (0 != reader.readByte())) {
               ((Server2Operation)this.source).readWithTimeout();
               throw ((Server2Operation)this.source).statement.connection.exceptions.error(7001);
            }
         }
         // Row selection: an in-memory segment wins, then an overflow stream, and otherwise the
         // flags decide between SQL null and an empty value.
         if (null != this.segments) {
            if (this.segments[fillRow] != null) {
               this.streamBuffer.wrap(this.segments[fillRow]);
               this.stream = this.streamBuffer;
               this.isNull = false;
            } else if (null != this.overflowStreams && null != (this.stream = this.overflowStreams.get(fillRow))) {
               this.isNull = false;
            } else {
               this.isNull = isNullAt(this.flags, fillRow);
               if (!this.isNull) {
                  // A non-null row without bytes is exposed as an empty stream rather than as
                  // null.
                  this.streamBuffer.wrap((byte[])null);
                  this.stream = this.streamBuffer;
               }
            }
         } else {
            // A batch with no values makes every row null.
            this.isNull = true;
         }
         return types;
      } catch (Exception e) {
         throw this.connection.getExceptions().wrap(e);
      }
   }
}
