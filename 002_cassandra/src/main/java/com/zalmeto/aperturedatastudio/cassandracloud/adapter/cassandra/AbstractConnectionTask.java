/*
 * Base for a connection task that reads protocol frames: the constructor starts both sourceNode
 * and currentNode at the connection's frame reader, and subclasses supply connect, disconnect,
 * retry, host name and attempt count.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;

public abstract class AbstractConnectionTask extends ProtocolReader
{
    public FrameReader sourceNode;
    public FrameReader currentNode;

    public AbstractConnectionTask(Connection c)
    {
        currentNode = sourceNode = c.getFrameReader();
    }

    abstract public void connect();
    abstract public void disconnect();
    abstract public void retry();
    abstract public String getHostName();
  	abstract public int getAttempts();
}
