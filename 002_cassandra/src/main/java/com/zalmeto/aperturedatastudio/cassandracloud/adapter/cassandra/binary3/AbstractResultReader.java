/*
 * Decodes the outer envelope of a collection value. writeTo reads a signed 32-bit byte length,
 * copies that many bytes into data, and takes the element count from their first four bytes. It
 * leaves offset at 4, so subclasses calling writeTo from readFrom can pass this object to codecs,
 * with offset as the read position.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

/**
 * A skeletal implementation of the {@link ProtocolValue} methods; implements much of the
 * table reading process.
 */

public abstract class AbstractResultReader implements ProtocolValue {


    /**
     * the revision identifier for this file
     */
    static String revision = "$Revision$";

    public Converter session;
    public byte[] data;
    public int offset;
    protected int cursor;
    protected int count;

    public AbstractResultReader(Converter session) {
        this.session = session;
    }

    @Override
    public void writeTo(FrameReader reader) throws CqlException {
        int len = reader.readInt();
        this.cursor = 0;
        this.offset = 4;
        // A length of zero or below leaves data null and count 0, which subclasses return as an
        // empty result.
        if (len <= 0) {
            this.data = null;
            this.count = 0;
        } else {
            // Fewer than four bytes cannot hold the count itself.
            if (len < 4) {
                throw CassandraError.protocolException();
            }
            this.data = new byte[len];
            reader.readBytes(this.data, 0, len);
            this.count = (this.data[0] << 24) |
                    ((this.data[1] & 0xff) << 16) |
                    ((this.data[2] & 0xff) << 8) |
                    ((this.data[3] & 0xff));
            // Each element needs at least a four-byte length prefix, so count may not exceed (len
            // - 4) / 4; for len 12 at most 2 elements pass.
            if (this.count < 0 || this.count > (len - 4) / 4) {
                throw CassandraError.protocolException();
            }
        }
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    /**
     * Returns the current read position, not the array size; setLength moves that position.
     */
    @Override
    public int getLength() {
        return offset;
    }

    @Override
    public void setLength(int length) {
        this.offset = length;
    }

    @Override
    public Converter getType() {
        return session;
    }

    @Override
    public Object convert(Object source) {
        return null;
    }


}
