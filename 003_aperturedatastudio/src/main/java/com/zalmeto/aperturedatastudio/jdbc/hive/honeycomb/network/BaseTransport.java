package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DefaultDriverConfig;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.StreamingDecoder;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * Base class for client transports
 */
public abstract class BaseTransport {
	private static String footprint = "$Revision$";
	
	// Top level objects
	public final HiveConnection connectionSettings; // connection properties and other parameters
	public DriverConfig configProvider;		// suppliers of pluggable driver objects

	// Commonly used by inheritors
	public final StreamingDecoder logger;		// driver diagnostic logger
	public DriverConfig converter, charDecoder, config;	// the wire encoding, for the value readers
	public StreamingDecoder decoder, streamDecoder;	// streaming decoders of the value readers
	public final HiveConnection hiveConnection;
		
	public final BaseExceptions exceptions;		// generates SQLException objects
	public final int bufferSize;	// size of input and output buffers
	public final int pendingCount;		// number of messages to process into reader buffer before transmitting
	/**
	 * Public and mutable; defaults to 8.
	 */
	public int maxRetries = 8;
	
	protected final String serverName;
	protected final int portNumber;
	protected final String encryptionMethod;
	public int state;		// state of request stream

	/**
	 * Constructor
	 * @param parms Connection properties
	 * @param context Connection context
	 * @param exceptions Generator of SQLException objects
	 * @param settings Connection settings
	 * @throws SQLException
	 */
	public BaseTransport(BaseConnectionProperties parms, ConnectionContext context, BaseExceptions exceptions, HiveConnection settings) throws SQLException {
		try {
			// state starts at 0 for a new request stream.
			state = 0;
			
			connectionSettings = settings;
			hiveConnection = settings;

			// Read connection host name and port
			serverName = parms.get("serverName");
			// portNumber must hold a decimal integer.
			portNumber = Integer.parseInt(parms.get("portNumber"));
			
			// Read connection SSL settings
			encryptionMethod = parms.get("ENCRYPTIONMETHOD");

			// Store exception generator object
			this.exceptions = exceptions;

			configProvider = new DefaultDriverConfig();
			
			logger = configProvider.getLogger();
			converter = charDecoder = config = configProvider;
			decoder = configProvider.getLogger();
			streamDecoder = configProvider.getLogger();

			// bufferSize comes from the driver config.
			bufferSize = configProvider.getBufferSize();
			// pendingCount is always 0 for transports built here.
			pendingCount = 0;
		} catch (ConversionException e) {
			throw exceptions.toSqlException(e, "08001");
		}
	}

	/**
	 * Release the transport's resources
	 */
	public void close() {
		// Releases only configProvider; subclasses call this first and then free their own
		// resources.
		configProvider = null;
	}

	/**
	 * Sets the socket timeout.
	 */
	public abstract void setSocketTimeout(int messageTimeout) throws IOException;

	/** 
	 * Get the socket timeout
	 * @return Current socket timeout
	 * @throws IOException
	 */
	public abstract int getSocketTimeout() throws IOException;

	/**
	 * Returns the socket associated with this transport object, or
	 * <code>null</code> if there is none.
	 */
	public abstract Socket getSocket();

	/**
	 * Get transport's input buffer
	 * @return Input buffer reference
	 */
	abstract public PacketReader getReadBuffer();

	/**
	 * Get transport's output buffer
	 * @return Output buffer reference
	 */
	abstract public PacketWriter getWriteBuffer();
}
