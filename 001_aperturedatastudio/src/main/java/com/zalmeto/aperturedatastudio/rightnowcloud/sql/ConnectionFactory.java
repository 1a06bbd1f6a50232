package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AdapterContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.FileStreamStore;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SqlStreamStore;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties;

/**
 * Opens sessions on databases. A database is opened once per kind and name and shared by its
 * sessions; "file:" keeps the service's metadata in files beside the database name, "jdbc:" in
 * the JDBC database the persistence settings name.
 */
public class ConnectionFactory
{
	private static final HashMap<String, DriverEnvironment> environments = new HashMap<String, DriverEnvironment>();
	private static int nextSessionId = 1;

	static synchronized CloudSession open(String kind, String name, PersistentProperties properties) throws SchemaException
	{
		String key = kind + name;
		DriverEnvironment environment = environments.get(key);
		if (environment == null)
		{
			String baseName = CloudSession.getBaseName(name);
			Logger logger = Logger.getLogger("datadirect.cloud.sql." + baseName);
			Properties settings = new Properties();
			if (properties.getString("readonly") != null)
				settings.setProperty("readonly", properties.getString("readonly"));
			environment = new DriverEnvironment(name, name, settings, logger, null);
			if ("jdbc:".equals(kind))
			{
				String id = properties.getString("cloudpersistenceid");
				int dsid = id.matches("-?\\d+") ? Integer.parseInt(id) : id.hashCode();
				environment.setStore(new SqlStreamStore(environment, properties.getString("cloudpersistenceinfo"), dsid));
			}
			else
			{
				File file = new File(name).getAbsoluteFile();
				environment.setStore(new FileStreamStore(file.getParentFile()));
			}
			environment.metadata = new com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.CloudDatabase(
				properties.getString("cloudadapter"), baseName);
			environments.put(key, environment);
		}
		AdapterContext adapter = environment.metadata.connect(properties, environment);
		String schema = properties.getString("cloudschema");
		String user = properties.getString("clouduser");
		ConnectionInfo info = new ConnectionInfo(user == null ? "" : user, "", environment.getRegistry().lookup(schema == null ? "PUBLIC" : schema));
		info.setSchemaName(schema);
		CloudSession session = new CloudSession(environment, info, true, false, nextSessionId++, adapter);
		environment.sessions.register(session);
		return session;
	}

	/** Forgets a database whose last session closed. */
	static synchronized void close(DriverEnvironment environment)
	{
		environments.values().remove(environment);
	}
}
