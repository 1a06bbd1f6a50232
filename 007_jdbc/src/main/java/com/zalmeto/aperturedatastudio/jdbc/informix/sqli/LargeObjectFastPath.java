/*
 * Calls the server's smart large object routines over the fastpath protocol of a
 * FastPathConnection. Each resolve method looks up one routine signature the first time it is
 * called and keeps the returned handle in an instance field, so later calls on the same object
 * skip that round trip. The static operations take that object and the connection and get a
 * handle. They then write an execute request with an SQ_BIND block of typed parameters and submit
 * it. Each reads fixed-offset fields from the reply between two processReply calls. Reading and
 * writing the object's bytes instead use SQ_LODATA requests split into chunks of at most 32000
 * bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.sql.SQLException;

// Calls the smart large object routines over fastpath; the routine handles are looked up once and cached.
public class LargeObjectFastPath
{
    private static String footprint = "$Revision$";
    /**
     * Cached routine handles, one per routine; -1 means this instance has not yet looked the
     * routine up, and the matching resolve method replaces it with the handle from the lookup
     * reply.
     */
    int loOpenHandle = -1;
    int loStatHandle = -1;
    int loCloseHandle = -1;
    int loSeekHandle = -1;
    int loCreateHandle = -1;
    int loTruncateHandle = -1;

    public int resolveOpenRoutine(FastPathConnection connection)
            throws SQLException, ProtocolException
    {
        // Only the first call goes to the server. If the lookup throws, the assignment below is
        // never reached, the field stays -1, and the next call tries again.
        if(loOpenHandle == -1)
        {
            // Blob then integer, matching the blob specification bytes and the mode that
            // writeLargeObject binds in that order.
            connection.writeGetRoutine("function informix.ifx_lo_open(blob,integer)", false);
            connection.writePacket(SqliConstants.SQ_EOT);
            connection.submitRequest();
            // connection.fastpathRoutineHandle is read only after processReply has handled this
            // lookup's reply; each resolver keeps this same four-step order.
            connection.processReply();
            loOpenHandle = connection.fastpathRoutineHandle;
        }
        
        return loOpenHandle;
    }

    public int resolveStatRoutine(FastPathConnection connection)
            throws SQLException, ProtocolException
    {
        if(loStatHandle == -1)
        {
            // Two parameters, the integer handle then an ifx_lo_stat value, bound in that order by
            // getLoStat.
            connection.writeGetRoutine("function informix.ifx_lo_stat(int, ifx_lo_stat)", false);
            connection.writePacket(SqliConstants.SQ_EOT);
            connection.submitRequest();
            connection.processReply();
            loStatHandle = connection.fastpathRoutineHandle;
        }
        
        return loStatHandle;
    }

    public int resolveCloseRoutine(FastPathConnection connection) 
            throws SQLException, ProtocolException
    {
        if(loCloseHandle == -1)
        {
            // One integer parameter, the handle that closeLargeObject binds.
            connection.writeGetRoutine("function informix.ifx_lo_close(integer)", false);
            connection.writePacket(SqliConstants.SQ_EOT);
            connection.submitRequest();
            connection.processReply();
            loCloseHandle = connection.fastpathRoutineHandle;
        }
        
        return loCloseHandle;
    }

    public int resolveSeekRoutine(FastPathConnection connection) 
            throws SQLException, ProtocolException
    {
        if(loSeekHandle == -1)
        {
            // Four parameters, matching the four values seekLargeObject binds: handle, int8
            // offset, integer, int8.
            connection.writeGetRoutine("function informix.ifx_lo_seek(integer,int8,integer,int8)", false);
            connection.writePacket(SqliConstants.SQ_EOT);
            connection.submitRequest();
            connection.processReply();
            loSeekHandle = connection.fastpathRoutineHandle;
        }
        
        return loSeekHandle;
    }

    public int resolveCreateRoutine(FastPathConnection connection)
            throws SQLException, ProtocolException
    {
        if(loCreateHandle == -1)
        {
            // Three parameters, matching the count of 3 that createLargeObject passes to
            // writeExecuteFastPath.
            connection.writeGetRoutine("function informix.ifx_lo_create(ifx_lo_spec,integer,blob)", false);
            connection.writePacket(SqliConstants.SQ_EOT);
            connection.submitRequest();
            connection.processReply();
            loCreateHandle = connection.fastpathRoutineHandle;
        }
        
        return loCreateHandle;
    }

    public int resolveTruncateRoutine(FastPathConnection connection)
            throws SQLException, ProtocolException
    {
        if(loTruncateHandle == -1)
        {
            // An int handle and an int8 length, bound in that order by truncateLargeObject.
            connection.writeGetRoutine("function informix.ifx_lo_truncate(int,int8)", false);
            connection.writePacket(SqliConstants.SQ_EOT);
            connection.submitRequest();
            connection.processReply();
            loTruncateHandle = connection.fastpathRoutineHandle;
        }
        
        return loTruncateHandle;
    }

    public static int createLargeObject(LargeObjectFastPath fastPath, FastPathConnection connection, byte[] blobSpecification)
            throws SQLException, ProtocolException
    {
        // Resolving may itself do a lookup round trip before this request. The count of 3
        // announced here must match the three parameters written in the bind block.
        connection.writeExecuteFastPath(fastPath.resolveCreateRoutine(connection), 3, false);
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_BIND);
        writer.writeShort(3);
        writer.writeShort(44);
        writer.writeShort(0);
        writer.writeShort(11);
        writer.writePaddedString("ifx_lo_spec");
        writer.writeByte(0);
        writer.writeInt(0);
        // Declared payload length of the ifx_lo_spec parameter. The fields written after it add up
        // to exactly 596 bytes: 4 + 16 + 4 + 8 + 4 + 4 + 532 + 24.
        writer.writeInt(596);
        writer.writeShort(56026);
        writer.writeShort(65261);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(1);
        writer.writeInt(0);
        writer.writeShort(-1);
        writer.writeShort(0);
        writer.writeInt(1);
        writer.writeInt(0);
        writer.writeShort(-1);
        writer.writeShort(0);
        writer.writeShort(-1);
        writer.writeShort(-1);
        writer.writeRepeated((byte)0, 532);
        writer.writeInt(-1);
        writer.writeInt(-1);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        writer.writeInt(0);
        // Second parameter, in the short/int/int form used for the integer handles elsewhere in
        // this class; its value here is 8.
        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(8);
        // Third parameter is a named blob whose 72-byte body is sent zero-filled; 72 bytes come
        // back in the reply.
        writer.writeShort(44);
        writer.writeShort(0);
        writer.writeShort(4);
        writer.writePaddedString("blob");
        writer.writeInt(0);
        writer.writeInt(72);
        writer.writeRepeated((byte)0, 72);
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        // Reply fields are taken at fixed offsets: skip 10, copy 72 bytes into blobSpecification,
        // drop an int, skip 6, then read the result int. blobSpecification must therefore hold at
        // least 72 bytes.
        reader.skipBytes(10);
        reader.readFully(blobSpecification, 0, 72);
        reader.readInt();
        reader.skipBytes(6);
        int result = reader.readInt();
        // This second processReply handles whatever follows the fields read directly from reader.
        connection.processReply();
        return result;
    }

    public static int closeLargeObject(LargeObjectFastPath fastPath, FastPathConnection connection, int loHandle)
            throws SQLException, ProtocolException
    {
        // One parameter: loHandle, written in the same three-field integer form as the other
        // handle binds.
        connection.writeExecuteFastPath(fastPath.resolveCloseRoutine(connection), 1, false);
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_BIND);
        writer.writeShort(1);
        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(loHandle);
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        // As in writeLargeObject, the result int sits 6 bytes into the reply data and is returned
        // unchanged.
        reader.skipBytes(6);
        int result = reader.readInt();
        connection.processReply();
        return result;
    }

    public static int writeLargeObject(LargeObjectFastPath fastPath, FastPathConnection connection, byte[] blobSpecification, int mode)
            throws SQLException, ProtocolException
    {
        // Executes the open routine, not a data write: it binds the blob specification and mode
        // and returns the int the server sends back.
        connection.writeExecuteFastPath(fastPath.resolveOpenRoutine(connection), 2, false);
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_BIND);
        writer.writeShort(2);
        writer.writeShort(44);
        writer.writeShort(0);
        writer.writeShort(4);
        writer.writePaddedString("blob");
        writer.writeInt(0);
        // The body length comes from the array itself, so the whole array is sent.
        // createLargeObject fills a 72-byte specification.
        writer.writeInt(blobSpecification.length);
        writer.writeBytes(blobSpecification);
        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(mode);
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        reader.skipBytes(6);
        int result = reader.readInt();
        connection.processReply();
        return result;
    }

    public static byte[] getLoStat(LargeObjectFastPath fastPath, FastPathConnection connection, int loHandle)
            throws SQLException, ProtocolException
    {
        connection.writeExecuteFastPath(fastPath.resolveStatRoutine(connection), 2, false);
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_BIND);
        writer.writeShort(2);
        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(loHandle);
        writer.writeShort(44);
        writer.writeShort(0);
        writer.writeShort(11);
        writer.writePaddedString("ifx_lo_stat");
        writer.writeByte(0);
        writer.writeInt(0);
        // The ifx_lo_stat parameter goes out as 644 zero bytes; 644 is also the largest status
        // length accepted from the reply.
        writer.writeInt(644);
        writer.writeRepeated((byte)0, 644);
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        reader.skipBytes(10);
        int length = reader.readInt();
        // Checked before allocating. For example, a reply length of 700 throws SQLException
        // instead of reading 700 bytes.
        if(length < 4 || length > 644)
            throw new SQLException("Invalid large object status length: " + length);
        byte stat[] = new byte[length];
        reader.readFully(stat, 0, length);
        // After the status bytes, 6 bytes and a trailing int are consumed and discarded before the
        // final processReply.
        reader.skipBytes(6);
        reader.readInt();
        connection.processReply();
        return stat;
    }

    public static long seekLargeObject(LargeObjectFastPath fastPath, FastPathConnection connection, int loHandle, long fileOffset)
            throws SQLException, ProtocolException
    {
        // Four parameters: handle, offset, an integer sent as 0, and a second int8 sent as zero.
        connection.writeExecuteFastPath(fastPath.resolveSeekRoutine(connection), 4, false);
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_BIND);
        writer.writeShort(4);

        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(loHandle);
        // The offset sent is one less than the caller's, and one is added back to the reply before
        // returning. For example, fileOffset 1 goes out as 0.
        --fileOffset;
        // Header written before each int8 value, here and in truncateLargeObject.
        writer.writeShort(17);
        writer.writeInt(4864);
        writer.writeShort(1);
        // The low 32 bits are written first, then the bits above them from an arithmetic shift.
        // 4294967297 becomes 4294967296 after the decrement, which is sent as low 0, high 1.
        writer.writeInt((int)(fileOffset & 0xffffffffL));
        writer.writeInt((int)(fileOffset >> 32));
        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(0);
        writer.writeShort(17);
        writer.writeInt(4864);
        writer.writeShort(1);
        writer.writeInt(0);
        writer.writeInt(0);
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        // Skips to the returned int8, which arrives as a sign short followed by two unsigned
        // 32-bit words.
        reader.skipBytes(6);
        short sign = reader.readShort();
        // low word first, then the high word scaled by the sign
        long position = reader.readUnsignedInt() + (reader.readUnsignedInt() << 32) * sign;
        // The 6 bytes and the int after the position are read and discarded.
        reader.skipBytes(6);
        reader.readInt();
        connection.processReply();
        // Mirrors the decrement before sending: a reported position of 0 is returned as 1.
        return ++position;
    }

    public static int readLargeObject(LargeObjectFastPath fastPath, FastPathConnection connection, int loHandle, byte lobuf[], int lobufoff, int bytes)
            throws SQLException, ProtocolException
    {
        // Largest chunk asked of the server. A chunk shorter than this also ends the read loop
        // below.
        int maxvarsize = 32000;
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        // Sent directly as an SQ_LODATA request, with no routine handle or bind block; bytes is
        // the amount requested.
        writer.writeShort(SqliConstants.SQ_LODATA);
        writer.writeShort(0);
        writer.writeShort(loHandle);
        writer.writeInt(bytes);
        writer.writeShort(maxvarsize);
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        int result = 0;
        connection.processReply();
        // Data is read only when the reply token is SQ_LODATA. Otherwise 0 is returned and the
        // second processReply is not made.
        if(connection.token == SqliConstants.SQ_LODATA)
        {
            // This first short is overwritten by each chunk's own size. datalen is the total the
            // reply says follows.
            short varsize = reader.readShort();
            int datalen = reader.readInt();
            if(datalen > 0)
            {
                // Copies chunks into lobuf from lobufoff until datalen bytes have arrived or a
                // short chunk marks the last one. For example, datalen 70000 gives chunks of
                // 32000, 32000 and 6000, so result is 70000. lobuf needs room for all of them.
                do
                {
                    varsize = reader.readShort();
                    reader.readFully(lobuf, lobufoff, varsize);
                    // chunks are padded to an even length
                    if(varsize % 2 == 1)
                        reader.skipPadByte();
                    lobufoff += varsize;
                    result += varsize;
                } while(result < datalen && varsize == maxvarsize);
            }
            connection.processReply();
        }
        return result;
    }

    public static int writeLargeObjectChunks(LargeObjectFastPath fastPath, FastPathConnection connection, int loHandle, byte lobuf[], int off, int bytes)
            throws SQLException, ProtocolException
    {
        int maxvarsize = 32000;

        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_LODATA);
        // Same header layout as readLargeObject, with 2 where that method writes 0; the data
        // itself follows the header.
        writer.writeShort(2);
        writer.writeShort(loHandle);
        // Written before the loop below reduces bytes, so the header carries the full count.
        writer.writeInt(bytes);
        writer.writeShort(maxvarsize);

        // Full 32000-byte chunks go first, each preceded by its size. For example, bytes 70001
        // gives two full chunks and leaves 6001.
        while (bytes >= maxvarsize) {
            writer.writeShort(maxvarsize);
            writer.writeChunk(lobuf, off, maxvarsize);
            off += maxvarsize;
            bytes -= maxvarsize;
        }
        // Only a non-zero remainder is written. With bytes 64000 no partial chunk follows; an odd
        // 6001 gets one pad byte.
        if (bytes > 0)
        {
            writer.writeShort(bytes);
            writer.writeChunk(lobuf, off, bytes);
            // pad the last chunk to an even length
            if (bytes % 2 == 1) {
                writer.writePadByte(0);
            }
        }
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        // The first short of the reply is dropped. The int after it is returned as the count the
        // server reports.
        reader.readShort();
        int datalen = reader.readInt();
        connection.processReply();
        return datalen;
    }

    public static void truncateLargeObject(LargeObjectFastPath fastPath, FastPathConnection connection, int loHandle, long lenth)
            throws SQLException, ProtocolException
    {
        // Two parameters: the handle, then the new length as an int8.
        connection.writeExecuteFastPath(fastPath.resolveTruncateRoutine(connection), 2, false);
        PacketWriter writer = connection.writer;
        PacketReader reader = connection.reader;
        writer.writeShort(SqliConstants.SQ_BIND);
        writer.writeShort(2);
        writer.writeShort(2);
        writer.writeInt(2560);
        writer.writeInt(loHandle);
        writer.writeShort(17);
        writer.writeInt(4864);
        writer.writeShort(1);
        // Low word first, then high. For example, 5000000000 is sent as low 705032704, high 1.
        writer.writeInt((int)(lenth & 0xffffffffL));
        writer.writeInt((int)(lenth >> 32));
        connection.writePacket(SqliConstants.SQ_EOT);
        connection.submitRequest();
        connection.processReply();
        // Nothing from the reply is returned; the int is read and discarded.
        reader.skipBytes(6);
        reader.readInt();
        connection.processReply();
    }
}
