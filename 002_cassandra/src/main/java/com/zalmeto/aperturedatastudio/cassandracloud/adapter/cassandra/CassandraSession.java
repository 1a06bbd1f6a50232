package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaResult;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * A session on one Cassandra node. It connects with the highest protocol version the node accepts
 * (4, then the version the node answers with), sends STARTUP, authenticates as the node asks and
 * reads the node's release and CQL versions. A keyspacename option becomes the session's keyspace.
 */
public class CassandraSession implements MetaSession
{
	private static final Logger logger = Logger.getLogger(CassandraSession.class.getName());

	final CassandraAdapter adapter;
	final MetaResult metaResult;
	final CassandraConnectionProperties properties;
	final MetaDatabase database;
	public Connection connectionContext;
	private ProtocolAdapter protocol;
	private TypeRegistry types;
	private String[] versions;

	public CassandraSession(CassandraAdapter adapter, MetaResult metaResult,
		CassandraConnectionProperties properties, MetaDatabase database)
		throws SqlException
	{
		this.adapter = adapter;
		this.metaResult = metaResult;
		this.properties = properties;
		this.database = database;
		int version = 4;
		while (true)
		{
			connectionContext = open(version);
			protocol = ProtocolAdapter.create(connectionContext, properties);
			try
			{
				protocol.getPendingCount();
				protocol.setOptions(protocol.getVersion(), properties);
				versions = protocol.getKeyspaces();
				break;
			}
			catch (ProtocolVersionException e)
			{
				close();
				byte offered = e.getServerVersion();
				if (offered >= version || offered < 2)
					throw getErrors().connectionException(e.getMessage());
				version = offered;
			}
			catch (RuntimeException e)
			{
				close();
				throw e;
			}
		}
		try
		{
			types = new TypeRegistry(version, properties);
			String keyspace = properties.getKeyspaceName();
			if (!keyspace.isEmpty())
				protocol.executeQuery("USE \"" + keyspace.replace("\"", "\"\"") + "\"", false);
		}
		catch (RuntimeException e)
		{
			close();
			throw e;
		}
	}

	private Connection open(int version) throws SqlException
	{
		Socket socket = null;
		try
		{
			socket = "ssl".equalsIgnoreCase(properties.getEncryptionMethod())
				? SSLSocketFactory.getDefault().createSocket() : new Socket();
			socket.connect(new InetSocketAddress(properties.getServerName(), properties.getPortNumber()),
				properties.getLoginTimeout() * 1000);
			if (properties.getTcpSocketLinger() >= 0)
				socket.setSoLinger(true, properties.getTcpSocketLinger());
			return new Connection(socket, version, getErrors(), properties.getNetworkTimeout());
		}
		catch (IOException e)
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (IOException ignore)
			{
			}
			throw getErrors().ioException(e, true);
		}
	}

	public CassandraError getErrors()
	{
		return adapter.getErrorMapper();
	}

	public Logger getLogger()
	{
		return logger;
	}

	public ProtocolAdapter getProtocol()
	{
		return protocol;
	}

	public TypeRegistry getTypes()
	{
		return types;
	}

	/**
	 * @return the node's release_version and cql_version, null where the node sent none
	 */
	public String[] getServerVersions()
	{
		return versions.clone();
	}

	/**
	 * Writes a value as a CQL literal of the given CQL type: null, a number, a boolean, a blob
	 * (0x...), a uuid, or a quoted string with its quotes doubled.
	 */
	public void appendValue(StringBuilder sb, String cqlType, Object value)
	{
		String type = cqlType == null ? "" : cqlType.toLowerCase();
		if (value == null)
			sb.append("null");
		else if (value instanceof Number || value instanceof Boolean)
			sb.append(value);
		else if (value instanceof byte[])
		{
			sb.append("0x");
			for (byte b : (byte[]) value)
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		else if (type.equals("uuid") || type.equals("timeuuid"))
			sb.append(java.util.UUID.fromString(value.toString()));
		else if (type.equals("timestamp") && value instanceof java.util.Date)
			sb.append(((java.util.Date) value).getTime());
		else
			sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
	}

	public void close()
	{
		try
		{
			connectionContext.close();
		}
		catch (IOException ignore)
		{
		}
	}
}
