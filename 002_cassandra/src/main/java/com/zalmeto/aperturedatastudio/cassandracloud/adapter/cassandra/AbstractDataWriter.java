/*
 * Declares the write operations a subclass implements against one write connection taken from the
 * Connection given at construction: credentials, a body header, raw bytes, ints, records and a
 * flush.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.WriteConnection;
import com.zalmeto.aperturedatastudio.cassandrautil.CassandraException;

abstract public class AbstractDataWriter
{
	protected WriteConnection connection;

	public AbstractDataWriter(Connection connection)
	{
		// The write connection is fetched once here, so every write in a subclass goes through the
		// same object unless the subclass replaces the field.
		this.connection = connection.getWriteConnection();
	}

	abstract public void writeCredentials(String userId, String password, int streamId);

	abstract public void writeBody(String commandId, String streamId, int length) throws CassandraException;

	abstract public void writeBytes(byte[] b, int length) throws CassandraException;

	abstract public void writeInt(int b);

	abstract public void writeRecord(String keyspace, short type, int mode, byte[] key, int length);
	abstract public void flush();

}
