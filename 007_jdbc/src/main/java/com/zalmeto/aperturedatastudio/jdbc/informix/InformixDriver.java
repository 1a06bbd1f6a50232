package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseURLParserConnectDrivers;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The Informix driver, for URLs jdbc:experian:informix://host:port;databaseName=db;user=u;password=p
 * (also with the prefixes the URL parser knows).
 */
public class InformixDriver implements Driver {
	static final String DRIVER_ID = "informix";

	static {
		try {
			DriverManager.registerDriver(new InformixDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Connects to the URL and runs each SQL statement after it, printing its rows or its update count. */
	public static void main(String[] args) throws SQLException {
		try (Connection connection = DriverManager.getConnection(args[0]); Statement statement = connection.createStatement()) {
			for (int i = 1; i < args.length; i++) {
				if (!statement.execute(args[i])) {
					System.out.println(statement.getUpdateCount() + " row(s)");
					continue;
				}
				ResultSet rows = statement.getResultSet();
				int columns = rows.getMetaData().getColumnCount();
				StringBuilder line = new StringBuilder();
				for (int row = 0; row == 0 || rows.next(); row++, line.setLength(0)) {
					for (int column = 1; column <= columns; column++)
						line.append(column > 1 ? " | " : "").append(row == 0 ? rows.getMetaData().getColumnLabel(column) : rows.getString(column));
					System.out.println(line);
				}
			}
		}
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return new BaseURLParserConnectDrivers().parse(DRIVER_ID, url, null);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		BaseConnectionProperties props = new BaseConnectionProperties(info);
		if (!new BaseURLParserConnectDrivers().parse(DRIVER_ID, url, props))
			throw new SQLException("Invalid URL: " + url, "08001");
		InformixImplConnection session = new InformixImplConnection(props);
		session.open();
		return new InformixConnection(session);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		BaseConnectionProperties props = new BaseConnectionProperties(info);
		new BaseURLParserConnectDrivers().parse(DRIVER_ID, url, props);
		String[] names = { "serverName", "portNumber", "databaseName", "DBDATE", "DB_LOCALE", "DELIMIDENT" };
		DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new DriverPropertyInfo(names[i], props.getProperty(names[i]));
			result[i].required = i < 2;
		}
		return result;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return Logger.getLogger("informix");
	}
}
