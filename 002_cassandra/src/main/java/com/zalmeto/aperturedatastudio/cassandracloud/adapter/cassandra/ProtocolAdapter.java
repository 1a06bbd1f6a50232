package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2RequestWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2Reader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BinaryV2Session;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.ResultReaderFactory;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.FrameHeaderReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.FrameWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

/**
 * The ProtocolAdapter class implements the base functionality
 * for any of the binary protocol adapters.
 *
 */
public abstract class ProtocolAdapter
{
    public static final int ANY = 0; // Any node.
    public static final int ONE = 1; // Initially contact any node that has the data. If no response is received, the request times out.
    public static final int TWO = 2; // Initially contact any two nodes that have the data. If only one response is received, the request times out.
    public static final int THREE = 3; // Initially contact any three nodes that have the data. If only one response is received, the request times out.
    public static final int QUORUM = 4; // The majority of the nodes that own the data.
    public static final int ALL = 5; // Contact every node that has the data.
    public static final int LOCAL_QUORUM = 6; // The majority of the nodes in the same data center, else the request times out.
    public static final int EACH_QUORUM = 7; // Majority of nodes in each data center. Handles data center failures if they occur, else times out.
    public static final int SERIAL = 8; // Provides linearizability guarantees for read writes.
    public static final int LOCAL_SERIAL = 9; // Linearizability for read writes though limited to the local data center.
    public static final int LOCAL_ONE = 10; // Same as ONE except guaranteed to be up in the local data center.

    /**
     * The frame reader and writer created for the connection's protocol version.
     */
    public AbstractConnectionTask frame;
    public AbstractDataWriter pipeline;

    /**
     * The connection associated with the protocol adapter.
     */
    public Connection connection;
    protected int flags;
    protected short consistency;
    protected short writeConsistency;

    /**
     * Constructs the protocol adapter.
     *
     * @param connection The connection object.
     * @param options    The connection options.
     */
    public ProtocolAdapter(Connection connection, CassandraConnectionProperties options)
    {
        this.connection = connection;
        if (2 == connection.ProtocolVersion)
        {
            frame = new BinaryV2Reader(connection);
            pipeline = new BinaryV2RequestWriter(connection);
        }
        else if (3 == connection.ProtocolVersion)
        {
            frame = new FrameHeaderReader(connection);
            pipeline = new FrameWriter(connection);
        }
        else if (4 == connection.ProtocolVersion)
        {
            frame = new FrameReader(connection);
            pipeline = new com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.FrameWriter(connection);
        }
        if (options == null)
        {
            flags = 0;
            consistency = QUORUM;
            writeConsistency = QUORUM;
        }
        else
        {
            flags = options.getNativeFetchSize();
            consistency = options.getReadConsistency();
            writeConsistency = options.getWriteConsistency();
        }
    }

    /**
     * Factory method to create a Cassandra protocol adapter.
     * Protocol version 4 uses the version 3 adapter.
     *
     * @return The protocol adapter with the supported version, or null if the version is not supported.
     */
    static ProtocolAdapter create(Connection connection, CassandraConnectionProperties options)
    {
        if (2 == connection.ProtocolVersion)
        {
            return new BinaryV2Session(connection, options);
        }
        else
        {
            if (3 == connection.ProtocolVersion)
            {
                return new ResultReaderFactory(connection, options);
            }
            else
            {
                if (4 == connection.ProtocolVersion)
                {
                    return new ResultReaderFactory(connection, options);
                }
            }
        }
        return null;
    }

    /**
     * Parse consistency type to integer or -1 if not found.
     *
     * @return Consistency enum value.
     */
    static short parseConsistency(String consistency)
    {
        String upper = consistency.toUpperCase();
        if (upper.equals("ANY"))
        {
            return ProtocolAdapter.ANY;
        }
        if (upper.equals("ONE"))
        {
            return ProtocolAdapter.ONE;
        }
        if (upper.equals("TWO"))
        {
            return ProtocolAdapter.TWO;
        }
        if (upper.equals("THREE"))
        {
            return ProtocolAdapter.THREE;
        }
        if (upper.equals("QUORUM"))
        {
            return ProtocolAdapter.QUORUM;
        }
        if (upper.equals("ALL"))
        {
            return ProtocolAdapter.ALL;
        }
        if (upper.equals("LOCAL_QUORUM"))
        {
            return ProtocolAdapter.LOCAL_QUORUM;
        }
        if (upper.equals("EACH_QUORUM"))
        {
            return ProtocolAdapter.EACH_QUORUM;
        }
        if (upper.equals("SERIAL"))
        {
            return ProtocolAdapter.SERIAL;
        }
        if (upper.equals("LOCAL_SERIAL"))
        {
            return ProtocolAdapter.LOCAL_SERIAL;
        }
        if (upper.equals("LOCAL_ONE"))
        {
            return ProtocolAdapter.LOCAL_ONE;
        }
        return -1;
    }

    /**
     * Activates the node connection.
     */
    public void activate()
    {
        if (null != connection.activeAdapter)
        {
            if (this == connection.activeAdapter)
            {
                frame.disconnect();
            }
            else
            {
                ((ProtocolAdapter) connection.activeAdapter).frame.retry();
            }
        }
        frame.disconnect();
        connection.activeAdapter = this;
        pipeline.flush();
        frame.sourceNode = frame.currentNode;
        frame.sourceNode.reset();
    }

    /**
     * State setter for the node connection.<p>
     *
     * @param stateId The identifier of the state to be set on the connection.
     */
    public abstract void setOptions(int stateId, CassandraConnectionProperties options);

    /**
     * Gets the number of streams in the pool.
     *
     * @return The number of streams.
     */
    public abstract int getStreamCount() throws DataAccessException;

    /**
     * Gets the number of pending activities open on this connection.
     *
     * @return The number of pending activities.
     */
    public abstract int getPendingCount();

    /**
     * Begins a transaction.
     */
    public abstract void begin() throws DataAccessException;

    /**
     * Commits a transaction.
     */
    public abstract void commit() throws DataAccessException;

    /**
     * Executes the query and returns the total number of rows affected.
     *
     * @param query The query to be executed.
     * @return The number of rows affected.
     */
    public abstract int executeUpdate(String query, boolean queryIsStatement)
            throws DataAccessException;

    /**
     * Gets the keyspaces for this connection.
     */
    public abstract String[] getKeyspaces() throws DataAccessException;

    /**
     * Executes the query.
     *
     * @param query The query to be executed.
     */
    public abstract int executeQuery(String query, boolean isQueryStatement)
            throws DataAccessException;

    public abstract ProtocolValue query(Converter converter, CassandraColumn column);

    public abstract ProtocolValue queryWithFlag(Converter converter, CassandraColumn column, boolean isPartitionKey);

    public abstract ProtocolValue queryPaged(Converter converter, CassandraColumn column, CassandraColumn key);

    /**
     * Reads a cassandra value from a binary reader.
     *
     * @param column The column to read.
     * @param bytes  The source data to read from.
     * @param parent The parent column.
     * @return The object to pass into the IData adapter.
     */
    public abstract Object readValue(CassandraColumn column, ProtocolValue bytes, Object parent) throws DataAccessException;

    /**
     * Prepares the given queries.
     *
     * @param calledQueries The queries to prepare.
     * @return The prepared id.
     */
    public abstract int prepare(String[] calledQueries) throws DataAccessException;

    /**
     * Gets the version of the protocol adapter.
     *
     * @return The version number.
     */
    public abstract int getVersion();

    /**
     * Gets the codec used to read values for the protocol version.
     *
     * @return The reader codec.
     */
    public abstract Codec getReader();

    /**
     * Gets the codec used to write values for the protocol version.
     *
     * @return The writer codec.
     */
    public abstract Codec getWriter();
}
