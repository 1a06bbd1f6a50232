package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class ArrayResultReader extends AbstractResultReader {


    /**
     * the index of the next object to return
     */
    private int index;

    /**
     * the index into the secondary values array of the next value to return
     */
    private int limit;

    /**
     * the array of values for the primary scanner
     */
    private Object[] primaryValues = EMPTY_ARRAY;

    /**
     * the array of values for the secondary scanner
     */
    private Object[] secondaryValues = EMPTY_ARRAY;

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


    boolean sorted;

    Codec valueReader;

    public ArrayResultReader(Converter session, CassandraColumn valueType, boolean sorted) {
        super(session);
        this.valueReader = valueType.getCodec();
        this.sorted = sorted;
    }

    @Override
    public int readFrom(FrameReader strm, CassandraColumn cassandraColumn, boolean flag) throws CqlException {
        writeTo(strm);
        if (null == data) {
            return 0;
        }

        this.index = 0;
        // An unsorted reader keeps limit at Integer.MAX_VALUE, so getValue always takes from
        // primaryValues.
        this.limit = (sorted) ? 0 : Integer.MAX_VALUE;

        if (0 != count) {
            if (primaryValues.length < count) {
                primaryValues = new Object[count];
            }

            if (sorted) {
                if (secondaryValues.length < count) {
                    secondaryValues = new Object[count];
                    limit = 0;
                }
            }
            for (int i = 0; i < count; i++) {
                primaryValues[i] = valueReader.read(this);
                // When sorted, secondaryValues holds each element's position, 0 to count - 1.
                if (sorted) {
                    secondaryValues[i] = i;
                }
            }
        }
        return count;

    }

    @Override
    public Object getValue() {

        return index <= limit ? primaryValues[index++] : secondaryValues[limit++];
    }

}
