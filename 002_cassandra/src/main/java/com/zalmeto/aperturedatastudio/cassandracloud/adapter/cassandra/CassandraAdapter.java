/*
 * Supplies the Cassandra-specific objects the generic adapter layer asks for: connection and
 * schema settings, sessions, schema writers, query builders, a metadata factory and a no-op
 * statement adapter. Connection and schema settings are cached in two static tables keyed by name,
 * so every adapter instance in the JVM shares them, and repeated lookups of one name return the
 * same object. Sessions and schema writers cast their arguments back to the Cassandra types, so
 * they expect the objects handed out by getConnection and getDatabase. Each instance owns a logger
 * named after its data source and one error mapper, which it passes to the objects it creates.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.Adapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.AdapterFactory;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ConnectionIdentity;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ConfigState;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaResult;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.QueryBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ChainBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.persist.ConnectionProperties;
import com.zalmeto.aperturedatastudio.cassandrautil.CassandraException;
import com.zalmeto.aperturedatastudio.cassandrautil.ResourceLoader;
import com.zalmeto.aperturedatastudio.jdbc.cassandra.CassandraDriver;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * This is the specific implementation for the adapter to communicate with
 * the Cassandra database.
 */
public class CassandraAdapter extends AdapterFactory {
	private static String revision = "$Revision$";

	public static final String PRODUCT_NAME = "Cassandra";
	public static final String FULL_PRODUCT_NAME = "Apache Cassandra";

	// The build id is read from cassandra.properties
	public static final String BUILD_ID;
	static {
		// Falls back to this placeholder when the properties resource cannot be loaded or has no
		// buildid entry, so a missing resource does not fail class initialisation.
		String result = "????";
		try {
			ResourceLoader loader = new ResourceLoader(new CassandraDriver().getClass(),
				"cassandra.properties");
			result = loader.getProperties().getProperty("buildid", result);
		} catch (CassandraException e) {
			// properties not found
		}
		BUILD_ID = result;
	}

	public static final Integer MAX_IDENTIFIER_LENGTH = 11;

	public static final Integer MIN_IDENTIFIER_LENGTH = 0;

	private final Logger logger;
	private final CassandraError errorHandler;

	/**
	 * Both caches are shared by all instances, and entries are kept for the life of the class.
	 * Settings for a name are therefore built once, with the error mapper of whichever adapter
	 * asked first.
	 */
	private static Hashtable<String,CassandraSchemaSettings> databaseCache =
		new Hashtable<String,CassandraSchemaSettings>();
	private static Hashtable<String,CassandraConnectionProperties> connectionCache =
		new Hashtable<String,CassandraConnectionProperties>();

	/**
	 * The data source name only selects the logger: it is appended to the adapter package prefix,
	 * and the error mapper logs through that logger.
	 */
	public CassandraAdapter(String datasource) {
		String name = "com.zalmeto.aperturedatastudio.cassandracloud.adapter."+datasource;
		this.logger = Logger.getLogger(name);
		this.errorHandler = new CassandraError(logger);
	}

	@Override
	public ConnectionIdentity getConnection(String name)
		throws SqlException
	{
		// A null name is stored under the empty-string key, so null and "" resolve to the same
		// cached properties.
		if (name == null)
			name = "";

		CassandraConnectionProperties ci = connectionCache.get(name);
		if (ci == null) {
			ci = new CassandraConnectionProperties(name, errorHandler);
			connectionCache.put(name, ci);
		}

		return ci;
	}

	@Override
	public MetaSession createSession(MetaResult metaResult,
		ConnectionIdentity connectionIdentity,
		MetaDatabase metaDatabase)
		throws SqlException
	{
		// connectionIdentity must be a CassandraConnectionProperties, or this cast throws
		// ClassCastException.
		return new CassandraSession(this, metaResult,
			(CassandraConnectionProperties) connectionIdentity, metaDatabase);
	}

	@Override
	public ConfigState getDatabase(String name)
		throws SqlException
	{
		CassandraSchemaSettings db;

		// Same null handling as getConnection, against the separate schema-settings cache.
		if (name == null)
			name = "";

		db = databaseCache.get(name);
		if (db == null) {
			db = new CassandraSchemaSettings(name, errorHandler);
			databaseCache.put(name, db);
		}

		return db;
	}

	@Override
	public ResourceWriter createSchema(MetaDatabase database, ConfigState config)
		throws SqlException
	{
		// config must be the CassandraSchemaSettings returned by getDatabase, otherwise this cast
		// throws ClassCastException.
		return new CassandraSchema(database, this, (CassandraSchemaSettings) config);
	}

	@Override
	public QueryBuilder createQueryBuilder(TableInfo tableInfo)
		throws SqlException
	{
		return new CassandraQueryBuilder(tableInfo);
	}

	@Override
	public Adapter createStatementFactory()
		throws SqlException
	{
		return new CassandraNoOpAdapter();
	}

	public CassandraError getErrorMapper() {
		return errorHandler;
	}

	@Override
	public boolean isSchemaSupported() {
		return true;
	}

	@Override
	public ChainBuilder createMetadataFactory() {
		return new CassandraMetadataFactory();
	}

	@Override
	public String extractSizeOptions(ConnectionProperties props)
		throws SqlException
	{
		// Scans the lower-cased cloud connection string for each name below and copies each match
		// up to the next semicolon or the end of the string. Results follow this array's order,
		// not the input's, and only the first occurrence of each name counts:
		// "Host=h;BlobSize=10;AsciiSize=5" yields "asciisize=5;blobsize=10". When no name is
		// found, the result is an empty string.
		String propertyNames[] = {
			"asciisize", "blobsize", "varcharsize",
			"decimalprecision", "decimalscale", "varintprecision" };

		String conn =
			props.getValue("cloudconnectionstring").toLowerCase();

		int start = -1;
		int stop = -1;
		int i, s, p;
		StringBuffer ret = new StringBuffer();

		for (i = 0; i < propertyNames.length; i++) {
			s = conn.indexOf(propertyNames[i]);
			if (s != -1) {
				p = conn.indexOf(';', s);
				if (p == -1) {
					p = conn.length();
				}
				// The separator goes only between entries, so the result has no leading or
				// trailing semicolon.
				if (ret.length() != 0) {
					ret.append(';');
				}
				ret.append(conn.substring(s, p));
			}
		}

		return ret.toString();
	}
}
