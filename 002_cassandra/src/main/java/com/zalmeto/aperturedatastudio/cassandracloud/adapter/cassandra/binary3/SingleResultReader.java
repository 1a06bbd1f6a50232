package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class SingleResultReader extends AbstractResultReader {

    /**
     * the array of values
     */
    private Object values[] = EMPTY_ARRAY;

    /**
     * flag to indicate this id a simple row reader
     */
    public static final int MODE_ROW = 0;

    /**
     * flag to indicate this id a map reader
     */
    public static final int MODE_MAP = 1;

    /**
     * flag to indicate this id a set reader
     */
    public static final int MODE_SET = 2;

    /**
     * the index of the next object to return
     */
    private int index;

    Codec valueReader;

    public SingleResultReader(Converter session, CassandraColumn valueType) {
        super(session);
        this.valueReader = valueType.getCodec();
    }

    @Override
    public int readFrom(FrameReader strm, CassandraColumn cassandraColumn, boolean flag) throws CqlException {
        writeTo(strm);
        if (null == data) {
            return 0;
        }

        this.index = 0;

        if (0 != count) {
            if (values.length < count) {
                values = new Object[count];
            }
            for (int i = 0; i < count; i++) {
                values[i] = valueReader.read(this);
            }
        }
        return count;

    }

    @Override
    public Object getValue() {
        // Callers must stop after count calls; the array may be longer than count and hold older
        // entries.
        return values[index++];
    }

}
