/*
 * Supplies version 3 collection readers. query builds a SingleResultReader for one element type,
 * queryWithFlag an ArrayResultReader with a sort flag, and queryPaged a MapResultReader from key
 * and value types. Stream ids cycle through a 7-bit range.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2Session;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class ResultReaderFactory extends BinaryV2Session {

    public ResultReaderFactory(Connection connection, CassandraConnectionProperties properties) {
        super(connection, properties);
    }

    @Override
    protected int nextStreamId() {
        // Increments first and then masks to 0x7f, so ids run 1 to 127 and then wrap to 0; a
        // current id of 127 yields 0.
        streamId = ++streamId & 0x7f;
        return streamId;
    }

    /**
     * Creates a reader for values of a single column type.
     *
     * @param valueType the type of the values
     * @return the reader
     */
    @Override
    public ProtocolValue query(Converter session, CassandraColumn valueType) {
        return new SingleResultReader(session, valueType);
    }

    @Override
    public ProtocolValue queryWithFlag(Converter session, CassandraColumn valueType, boolean sorted) {
        return new ArrayResultReader(session, valueType, sorted);
    }

    @Override
    public ProtocolValue queryPaged(Converter session, CassandraColumn valueType, CassandraColumn valueType2) {
        // The first type is the key type and the second the value type; a null one makes the map
        // reader skip that side.
        return new MapResultReader(session, valueType, valueType2);

    }


}
