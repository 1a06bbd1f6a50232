package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Schema;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs jdbc:zalmeto:googlebigquery:[name=value;...]; the URL's options are
 * merged over the connection properties (Project, Dataset, Syntax, SchemaView,
 * authenticationMethod, StorageAPIBufferSize (default 1000), RestURL, StorageAPIEndpoint, ...).
 */
public class GoogleBigQueryDriver implements Driver {
	public static final String PREFIX = "jdbc:zalmeto:googlebigquery:";

	static {
		try {
			DriverManager.registerDriver(new GoogleBigQueryDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Connects with the URL in args[0] (or -Dbigquery.url) and, for each further argument (or
	 * -Dbigquery.sql), prints the SQL as it goes to BigQuery, then runs it and prints its columns
	 * and rows or its count of changed rows; or prints why it does not run.
	 */
	public static void main(String[] args) throws SQLException {
		String url = args.length > 0 ? args[0] : System.getProperty("bigquery.url", PREFIX);
		String[] sql = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length)
				: new String[] { System.getProperty("bigquery.sql", "SELECT 1") };
		try (Connection connection = DriverManager.getConnection(url, System.getProperties());
				Statement statement = connection.createStatement()) {
			for (String s : sql) {
				try {
					System.out.println("pass-through: " + connection.nativeSQL(s));
					if (!statement.execute(s)) {
						System.out.println(statement.getUpdateCount() + " row(s) changed");
						continue;
					}
					try (ResultSet rs = statement.getResultSet()) {
						ResultSetMetaData md = rs.getMetaData();
						StringBuilder line = new StringBuilder();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							line.append(i > 1 ? " | " : "").append(md.getColumnName(i)).append(' ').append(md.getColumnTypeName(i));
						}
						System.out.println(line);
						while (rs.next()) {
							line.setLength(0);
							for (int i = 1; i <= md.getColumnCount(); i++) {
								line.append(i > 1 ? " | " : "").append(rs.getString(i));
							}
							System.out.println(line);
						}
					}
				} catch (SQLException e) {
					System.out.println(e.getMessage() + (e.getSQLState() == null ? "" : " (SQLState " + e.getSQLState() + ")"));
				}
			}
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		ConnectionProperties options = new ConnectionProperties(info);
		for (String pair : url.substring(PREFIX.length()).split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				options.set(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		// The Storage API reader queues at most this many rows; the queue needs a positive size.
		if (options.getInteger("StorageAPIBufferSize") <= 0) {
			options.set("StorageAPIBufferSize", "1000");
		}
		// The driver's own tables live in the default schema; the native schema "project:dataset"
		// stands for the remote dataset.
		MetaMap metaMap = new MetaMap();
		metaMap.addSchema(new Schema("PUBLIC", false, true));
		if (!options.getString("Project").isEmpty() && !options.getString("Dataset").isEmpty()) {
			metaMap.addSchema(new Schema(options.getString("Project") + ':' + options.getString("Dataset"), true, false));
		}
		return GoogleBigQueryConnection.open(new GoogleBigQuerySession(options, metaMap));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[] {
				new DriverPropertyInfo("Project", info.getProperty("Project")),
				new DriverPropertyInfo("Dataset", info.getProperty("Dataset")) };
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
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
