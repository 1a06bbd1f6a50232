/*
 * Decodes a map value into parallel key and value arrays, returned in turn by getValue or looked
 * up through convert. readFrom lets writeTo load the bytes and count, then reads each entry's key
 * and value in order, skipping the side whose column type was null. The arrays only grow, so slots
 * past count may hold entries from an earlier map and are never read.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class MapResultReader extends AbstractResultReader {

    /**
     * the array of keys
     */
    Object keys[] = EMPTY_ARRAY;

    /**
     * the array of values
     */
    Object values[] = EMPTY_ARRAY;

    Codec keyReader;

    Codec valueReader;

    /**
     * the index of the next key to return
     */
    int keyIndex;

    /**
     * the index of the next value to return
     */
    int valueIndex;


    public MapResultReader(Converter session, CassandraColumn keyType, CassandraColumn valueType) {
        super(session);
        // A null key or value type leaves that codec null, which readFrom takes as a signal to
        // skip that side of every entry.
        if (null != keyType) {
            this.keyReader = keyType.getCodec();
        }
        if (null != valueType) {
            this.valueReader = valueType.getCodec();
        }
    }

    @Override
    public int readFrom(FrameReader strm, CassandraColumn cassandraColumn, boolean flag) throws CqlException {
        writeTo(strm);
        if (null == data) {
            return 0;
        }

        this.valueIndex = 0;
        this.keyIndex = 0;

        if (0 != count) {
            if (null != keyReader) {
                if (keys.length < count) {
                    keys = new Object[count];
                }
                if (null != valueReader) {
                    if (values.length < count) {
                        values = new Object[count];
                    }
                    for (int i = 0; i < count; i++) {
                        keys[i] = keyReader.read(this);
                        values[i] = valueReader.read(this);
                    }
                } else {
                    // Pinning valueIndex high makes getValue return only keys.
                    this.valueIndex = Integer.MAX_VALUE;
                    for (int i = 0; i < count; i++) {
                        keys[i] = keyReader.read(this);
                        skipValue(this);
                    }
                }
            } else {
                // Pinning keyIndex high makes getValue return only values; each entry's key is
                // skipped before its value is read.
                this.keyIndex = Integer.MAX_VALUE;
                if (values.length < count) {
                    values = new Object[count];
                }
                for (int i = 0; i < count; i++) {
                    skipValue(this);
                    values[i] = valueReader.read(this);
                }
            }
        }
        return count;
    }

    /**
     * Skips one length-prefixed element without decoding it.
     */
    private final void skipValue(ProtocolValue value) throws CqlException {
        int len = data.length;
        // At least four bytes must remain for the element's length prefix.
        if (offset < 0 || len - offset < 4) {
            throw CassandraError.protocolException();
        }
        int elementLen = ((data[offset++] & 0xff) << 24) |
                ((data[offset++] & 0xff) << 16) |
                ((data[offset++] & 0xff) << 8) |
                ((data[offset++] & 0xff));
        // A negative length, or one running past the data, is rejected; from offset 4, a prefix of
        // 3 leaves offset at 11.
        if (elementLen < 0 || len - offset < elementLen) {
            throw CassandraError.protocolException();
        }
        offset += elementLen;
    }

    @Override
    public Object convert(Object key) {
        // Linear search using the key codec's equality; the first match wins and no match gives
        // null.
        for (int i = 0; i < count; i++) {
            if (keyReader.valuesEqual(key, keys[i])) return values[i];
        }
        return null;
    }

    @Override
    public Object getValue() {
        // With both sides present the indexes alternate: keyIndex 0 <= valueIndex 0 returns key 0,
        // then 1 <= 0 fails and value 0 follows, then key 1, value 1.
        return keyIndex <= valueIndex ? keys[keyIndex++] : values[valueIndex++];
    }

}
