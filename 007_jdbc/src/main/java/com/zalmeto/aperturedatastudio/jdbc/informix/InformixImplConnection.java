package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseMessages;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.SessionInfo;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.ConnectionChannel;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliConnectRequest;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * A session with the server: the socket to serverName:portNumber, its channel and the login
 * (properties databaseName, DBDATE, DB_LOCALE, DELIMIDENT).
 */
public class InformixImplConnection {
	public final BaseConnectionProperties connectProps;
	public final BaseExceptions exceptions;
	public final SessionInfo sessionInfo = new SessionInfo();
	public final boolean useDelimitedIdentifier;
	public boolean inTransaction;
	private ConnectionChannel channel;
	private int cursorId;

	public InformixImplConnection(BaseConnectionProperties connectProps) throws SQLException {
		this.connectProps = connectProps;
		this.exceptions = new BaseExceptions(new BaseMessages("Informix"));
		this.useDelimitedIdentifier = "y".equalsIgnoreCase(connectProps.getProperty("DELIMIDENT"))
				|| "true".equalsIgnoreCase(connectProps.getProperty("DELIMIDENT"));
	}

	/** Connects and logs in. */
	public void open() throws SQLException {
		Socket socket;
		try {
			socket = new Socket(connectProps.getProperty("serverName"), Integer.parseInt(connectProps.getProperty("portNumber")));
		} catch (IOException | NumberFormatException | NullPointerException e) {
			throw exceptions.wrapException(e, "08001");
		}
		channel = new ConnectionChannel(socket, this, false);
		String database = connectProps.getProperty("databaseName");
		SqliConnectRequest login = new SqliConnectRequest(channel, connectProps.getUser(), connectProps.getPassword(),
				database == null ? "" : database, false, connectProps.getProperty("DBDATE"),
				connectProps.getProperty("DB_LOCALE"), this);
		try {
			login.submitRequest();
		} catch (SQLException e) {
			channel.close();
			throw e;
		}
		sessionInfo.userName = login.getUserName();
		sessionInfo.databaseName = login.getDatabaseName();
		sessionInfo.databaseProductName = login.getDatabaseProductName();
		sessionInfo.databaseProductVersion = login.getDatabaseProductVersion();
	}

	public ConnectionChannel getChannel() {
		return channel;
	}

	public void close() throws SQLException {
		if (channel != null)
			channel.close();
		channel = null;
	}

	public boolean isClosed() {
		return channel == null;
	}

	/** The number for the next cursor name; each call gives a new one. */
	public synchronized int getNextCursorId() {
		return ++cursorId;
	}

	public int nextCursorId() {
		return getNextCursorId();
	}
}
