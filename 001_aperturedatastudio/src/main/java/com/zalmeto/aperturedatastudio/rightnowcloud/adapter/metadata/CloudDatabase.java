package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AdapterContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RefreshSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.DriverErrors;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SchemaRef;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SessionContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StreamStore;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistErrors;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Key container of the Cloud schema tree.
 */
public class CloudDatabase extends MetadataBase {
	//Class info
	static String revision = "$Revision$";

	/**
	 * Creation mode where the database configuration is used if it exists and created otherwise.
	 */
	public static final int CREATE_NOT_EXIST = 0;
	/**
	 * Creation mode where the configuration is deleted and rebuilt.
	 */
	public static final int CREATE_FORCE_NEW = 1;
	/**
	 * Creation mode where the configuration is used and never rebuilt.
	 */
	public static final int CREATE_NO = 2;

	//Adapter factory class names keyed by adapter type
	private static HashMap<String, String> adapterFactories;
	static {
		adapterFactories = new HashMap<String, String>();
		adapterFactories.put("Salesforce", "com.zalmeto.aperturedatastudio.rightnowcloud.adapter.sforce.SfFactory");
		adapterFactories.put("RightNow", com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowDriver.class.getName());
		adapterFactories.put("OData", "com.zalmeto.aperturedatastudio.rightnowcloud.adapter.odata.ODataFactory");
		adapterFactories.put("DynamicsCRM", "com.zalmeto.aperturedatastudio.rightnowcloud.adapter.dynamicscrm.DynCrmFactory");
		adapterFactories.put("Rollbase", "com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rollbase.RollbaseFactory");
		adapterFactories.put("Cassandra", "com.zalmeto.aperturedatastudio.rightnowcloud.adapter.cassandra.CassandraFactory");
		adapterFactories.put("MongoDB", "com.zalmeto.aperturedatastudio.rightnowcloud.adapter.mongodb.MongoDBFactory");
	}

	// Configuration file format version
	static final int FORMAT_VERSION = 1;

	//Instance data
	/**
	 * Configuration file name.
	 */
	private final String configFileName;
	/**
	 * Whether a connection has been attached.
	 */
	private boolean initialized;
	/**
	 * Creation mode used by the first initialization.
	 */
	private int firstCreateMode;
	/**
	 * Driver name currently in use.
	 */
	private final String productName;
	/**
	 * Control logger for database metadata loader.
	 */
	private final Logger logger;
	/**
	 * Common driver error handler.
	 */
	public final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory errors;
	/**
	 * Session context of the last successful connection.
	 */
	private SessionContext session;
	/**
	 * User selected by the first connection.
	 */
	private SchemaListMetadata defaultUser;
	/**
	 * Whether the adapter maps the connecting user name onto the configured user.
	 */
	private boolean usesIdentity;

	/**
	 * Schemas keyed by name
	 */
	private final HashMap<String, ViewMetadata> schemaMap = new HashMap<String, ViewMetadata>();
	/**
	 * Cache entries keyed by name, cleared on each load.
	 */
	private final HashMap<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
	/**
	 * Users keyed by name
	 */
	private final HashMap<String, SchemaListMetadata> userMap = new HashMap<String, SchemaListMetadata>();
	/**
	 * Types of adapters available in this driver keyed by name
	 */
	private final HashMap<String, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter> adapterMap = new HashMap<String, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter>();
	/**
	 * Array version of {@link #schemaMap}.
	 */
	ViewMetadata[] schemas;
	/**
	 * Array version of {@link #userMap}.
	 */
	SchemaListMetadata[] users;

	/**
	 * Name of the metadata object.
	 */
	private final String databaseName;

	/**
	 * Create the new object.
	 * <p>
	 * The database profile is initialized by {@link #connect(com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties, SessionContext)}.
	 *
	 * @param drvName Name of the active driver.
	 * @param dbName  Name given to the database
	 */
	public CloudDatabase(String drvName, String dbName) {
		// Logger and config file are both keyed off the names given here, e.g. dbName "sales"
		// gives the store file "sales.config".
		this.logger = Logger.getLogger("datadirect.cloud.sql." + drvName);
		errors = new com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory(this.logger);
		productName = drvName;
		databaseName = dbName;
		configFileName = dbName + ".config";
	}

	/**
	 * Resolves the schema metadata against a remote connection.
	 *
	 * @param parms   Connection parameters.
	 * @param session Container for store and session access.
	 * @return Adapter context linking the Connection object with the adapters active in metadata.
	 * @throws SchemaException One or more of the parameters is not accepted by the adapter.
	 */
	public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AdapterContext connect(com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties parms, SessionContext session) throws SchemaException {
		//Get required parameters
		String identity = parms.getProperty("clouduser");
		parms.getProperty("cloudpassword");
		String connectionString = parms.getProperty("cloudconnectionstring");
		String createSession = parms.getProperty("cloudconfigoptions");
		String createDb = parms.getProperty("cloudcreatedb");

		String schemaName = parms.getProperty("cloudschema");
		String adapterName = parms.getProperty("cloudadapter");
		DatabaseConfigWriter configXml = null;

		AdapterContext adapterContext = new AdapterContext(productName);
		int createMode = parseCreateMode(createDb);
		SchemaAdapter adapter;
		boolean cleanStart = false;
		try {
			// Only the first successful connection decides and loads the configuration; later
			// calls only check their parameters against it.
			if (initialized == false) {
				firstCreateMode = createMode;

				//Check if the metadata is cached
				try {
					// A missing config file means a clean start; an I/O error while checking is
					// treated the same way.
					cleanStart = !session.getStore().exists(configFileName);
				} catch (IOException errors) {
					//Report as if metadata was missing.
					cleanStart = true;
					PersistErrors.logIoError(configFileName, errors);
				}

				adapter = getAdapter(adapterName);
				usesIdentity = adapter.supportsPaging();
				String actualUser = usesIdentity ? identity : null;

				// A forced rebuild loads the old configuration first only to learn its schema
				// names, so their files can be deleted; a load failure is ignored because
				// everything is removed anyway.
				if (cleanStart == false && createMode == CREATE_FORCE_NEW) {
					//Load the existing metadata to find its schema files
					try {
						loadConfig(session.getStore(), adapter, actualUser);
					} catch (Exception errors) {
						//Failure of loading irrelevant
					}

					//Remove all supporting cached metadata
					ArrayList<String> files = new ArrayList<String>();
					// For database "db" these are "db.log", "db.script", "db.cache" and so on; a
					// schema "S" adds "db.S.map" and "db.S.native".
					String[] componentExts = new String[]{".log", ".script", ".cache", ".properties", ".backup", ".app.log"};
					for (int i = 0; i < componentExts.length; i++) {
						files.add(databaseName + componentExts[i]);
					}

					//Add the schema files
					if (schemas != null) {
						for (int i = 0; i < schemas.length; i++) {
							ViewMetadata view = schemas[i];
							files.add(databaseName + '.' + view.getName() + ".map");
							files.add(databaseName + '.' + view.getName() + ".native");
						}
					}

					//Delete collected set of files
					removeFiles(files, session);

					// After the old files are gone, continue exactly as if no configuration had
					// existed.
					cleanStart = true;
				}

				if (cleanStart) {
					// Mode "no" never writes a configuration, so a missing one is an error.
					if (createMode == CREATE_NO) {
						//No configuration exists and creating one is not allowed
						throw DriverErrors.create(94, databaseName);
					}

					//Build a new configuration file from the connection parameters
					String serverName = adapter.findSchema(connectionString).getSettingsKey();
					String configOptions = adapter.findTable(createSession).getDialect();
					configXml = new DatabaseConfigWriter(errors);
					writeConfig(session, configXml, adapterName, identity, schemaName, serverName, configOptions);
				}

				// Always read the file back, including one just written, so the maps and arrays
				// reflect what is stored.
				loadConfig(session.getStore(), adapter, actualUser);

				//Check schema when attaching to an existing configuration
				if (cleanStart == false && createMode != CREATE_NO) {
					checkSchema(schemaName, createSession);
				}
			} else {
				//A forced rebuild is only accepted when the first connection used the same mode
				if (createMode == CREATE_FORCE_NEW && firstCreateMode != createMode) {
					LogUtil.log(Level.CONFIG, logger, "[CONFIG_OPTIONS_MISMATCH=3][firstCreateDb=" + firstCreateMode + "][createDb=" + createMode + "]");
					throw DriverErrors.fromCode(90);
				}

				if (createMode != CREATE_NO) {
					checkSchema(schemaName, createSession);
				}
			}

			// When usesIdentity is set, readDatabase may have added a user under this name
			// modelled on the first stored user. Otherwise later connections must resolve to the
			// same user object as the first one.
			SchemaListMetadata us = getUser(identity);
			if (us == null) {
				throw DriverErrors.create(37, identity);
			} else if (initialized) {
				if (us != defaultUser && !usesIdentity) {
					throw DriverErrors.create(37, identity);
				}
			} else {
				defaultUser = us;
			}

			int uses = us.getSchemaUseCount();
			AbstractCloudAdapter server = null;
			for (int i = 0; i < uses; i++) {
				ViewMetadata itr = getSchema(us.getSchemaUse(i).getName());

				//Setup interface to the remote schema
				if (itr.isLocal() == false) {
					// Only non-local schemas get a remote view; the local PUBLIC schema is
					// skipped.
					adapter = getAdapter(itr.getType());
					StringBuilder factoryString = new StringBuilder();
					factoryString.append(itr.getSessionOptions());
					factoryString.append(';');
					factoryString.append(connectionString);
					// The settings key from the stored session options plus ';' plus the
					// connection string must equal the key from the stored options alone. So the
					// connection string may not change the identity the configuration was built
					// with.
					RefreshSettings identityString = adapter.findSchema(factoryString.toString());
					String createIdentityString = adapter.findSchema(itr.getSessionOptions()).getSettingsKey();
					String compareIdentity = identityString.getSettingsKey();
					if (compareIdentity.equals(createIdentityString) == false) {
						LogUtil.log(Level.CONFIG, logger, "[CONFIG_OPTIONS_MISMATCH=4][schemaName=" + schemaName + "][createIdentityString=" + createIdentityString + "][identityString=" + compareIdentity + ']');
						throw DriverErrors.fromCode(90);
					}
					AbstractDialectSettings configString = adapter.findTable(itr.getConfigOptions());

					//Create the adapter view of the remote schema
					server = adapter.createSchemaView(adapterContext, identityString, itr);
					server.execute(configString);

					// The schema is loaded only once, on the first connection. The two flags are
					// one-shot: strict keywords rewrites the config with the current dialect, and
					// auto quote forces a refresh; both are cleared afterwards.
					if (initialized == false) {
						boolean forceRefresh = identityString.isRefreshSchema();
						if (configString.isStrictKeywords()) {
							//Rewrite the configuration and clear the flag
							if (configXml == null) {
								configXml = new DatabaseConfigWriter(errors);
							}
							writeConfig(session, configXml, adapterName, identity, schemaName, compareIdentity, configString.getDialect());
							configString.setStrictKeywords(false);
						}

						if (configString.isAutoQuote()) {
						    //Force a schema refresh and clear the flag
                            forceRefresh = true;
							configString.setAutoQuote(false);
						}

						//Load the used schema
						itr.load(databaseName, server, forceRefresh, null, session);
					}

					adapterContext.addTable(server, schemaName);
				}
			}

			//Register the secondary schemas of each remote schema.
			for (int i = 0; i < uses; i++) {
				ViewMetadata itr = getSchema(us.getSchemaUse(i).getName());
				if (itr.isLocal() == false) {
					MapHolder holder = itr.getMapHolder();
					int max = holder.getCatalogCount();
					for (int k = 0; k < max; k++) {
						MetadataBase secondary = holder.getCatalogAt(k);
						((HashMap) schemaMap).put(secondary.name, secondary);
						adapterContext.addTable(server, secondary.name);
					}
				}
			}

			if (schemaMap.size() > uses) {
				Collection<ViewMetadata> source = schemaMap.values();
				schemas = new ViewMetadata[source.size()];
				source.toArray(schemas);
			}
			// Session and the initialized flag are set only on success, so a failed first
			// connection leaves the next call to act as the first.
			this.session = session;
			initialized = true;
		} catch (SchemaException errors) {
			// Only a SchemaException during a clean start removes the config file, so a later
			// attempt starts from scratch again.
			if (cleanStart) {
				//Remove a configuration that this connection may have created.
				try {
					session.getStore().delete(configFileName);
				} catch (IOException portErrors) {
					PersistErrors.logIoError(configFileName, portErrors);
				}
			}

			throw errors;
		}

		return adapterContext;
	}

	/**
	 * Encapsulates the actual write process.
	 *
	 * @param sessionContext Storage pool access.
	 * @param database       Schema writer instance.
	 * @param type           Schema adapter type.
	 * @param identity       Authenticate with the remote schema.
	 * @param name           Apply this schema name to the remote schema.
	 * @param credentials    Session options of the remote schema.
	 * @param options        Configuration options of the remote schema.
	 * @return Whether the file was successfully written.
	 * @throws SchemaException Write failed at the persistence level.
	 */
	private final boolean writeConfig(SessionContext sessionContext, DatabaseConfigWriter database, String type, String identity, String name, String credentials, String options) throws SchemaException {
		// The stream is set to null once closed normally; if it is still set in the finally block,
		// the write failed and the partial file is deleted.
		OutputStream file = null;
		boolean success = false;
		try {
			try {
				file = sessionContext.getStore().create(configFileName);
				database.writeDatabase(type, identity, name, credentials, options, null, file);
				file.close();
				file = null;
				success = true;
			} finally {
				if (file != null) {
					file.close();
					sessionContext.getStore().delete(configFileName);
					success = false;
				}
			}
		} catch (FileNotFoundException errors) {
			throw DriverErrors.create(273, new Object[]{configFileName, errors.getMessage()});
		} catch (IOException errors) {
			throw new SchemaException(errors, DriverErrors.message(98), 98);
		}

		return success;
	}

	/**
	 * Initializes a schema for remote commands.
	 *
	 * @param driver         Sql connection interface wrapper.
	 * @param type           Schema adapter object representing the catalog.
	 * @param forceRefresh   Whether the schema needs to refresh from remote source.
	 * @param cacheModes     Tables can be cached locally. This map establishes the selections.
	 * @throws SchemaException Something failed.
	 */
	public void initSchema(AbstractCloudAdapter driver, ViewMetadata type, boolean forceRefresh, HashMap<String, Integer> cacheModes) throws SchemaException {
		type.load(databaseName, driver, forceRefresh, cacheModes, session);
	}

	/**
	 * Validates the parameters to {@link #connect(com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties, SessionContext)} when using an existing set of metadata.
	 *
	 * @param name   Local schema name.
	 * @param dialect Configuration options of the remote schema.
	 * @throws SchemaException Connection parameters are new or wrong.
	 */
	private final void checkSchema(String name, String dialect) throws SchemaException {
		// The schema must already be in the loaded configuration. The dialect is compared only
		// when one is given, and then by dialect name only.
		ViewMetadata schema = schemaMap.get(name);
		if (schema == null) {
			throw DriverErrors.fromCode(90);
		} else if (dialect != null && dialect.length() != 0) {
			SchemaAdapter adapter = getAdapter(schema.getType());

			//Check the dialect
			AbstractDialectSettings lc = adapter.findTable(schema.getConfigOptions());
			AbstractDialectSettings rc = adapter.findTable(dialect);
			if (lc.getDialectName().equals(rc.getDialectName()) == false) {
				throw DriverErrors.fromCode(90);
			}
		}
	}

	/**
	 * Returns the default schema for the identified user.
	 *
	 * @param identity Local user name.
	 * @return The default schema.
	 */
	public String getDefaultSchema(String identity) {
		SchemaListMetadata us = userMap.get(identity);
		String defaultSchema = null;
		if (us != null) {
			defaultSchema = us.getDefaultSchema();
		}

		// An unknown user, or one without a default, falls back to the local "PUBLIC" schema
		// written into every configuration.
		if (defaultSchema == null) {
			//Use builtins
			defaultSchema = "PUBLIC";
		}

		return defaultSchema;
	}

	/**
	 * Returns the name of the primary database. This schema is most often used as a default.
	 *
	 * @return The schema.
	 */
	public String getPrimarySchemaName() {
		// Returns the first remote schema in array order, which follows HashMap iteration rather
		// than file order. Returns null if there is none.
		for (int i = 0; i < schemas.length; i++) {
			ViewMetadata itr = schemas[i];
			if (itr.isRemote()) {
				return itr.name;
			}
		}

		return null;
	}

	/**
	 * Finds the named schema.
	 *
	 * @param name Schema name.
	 * @return The schema metadata or null if name not found.
	 */
	public ViewMetadata getSchema(String name) {
		return schemaMap.get(name);
	}

	/**
	 * Finds the named user.
	 *
	 * @param name Local user name.
	 * @return The user meta-data or null if not found.
	 */
	public SchemaListMetadata getUser(String name) {
		return userMap.get(name);
	}

	/**
	 * Converts a reference from the query preparation domain to metadata.
	 *
	 * @param ref Fully qualified object name.
	 * @return The table metadata.
	 */
	public TableMetadata resolveTable(SchemaRef ref) {
		ViewMetadata map = getSchema(ref.schema.name);
		return map.getMapHolder().getColumnByName(ref.name);
	}

	/**
	 * Returns a schema definition.
	 *
	 * @param index A value between 0 and {@link #getSchemaCount()}.
	 * @return The schema.
	 */
	public ViewMetadata getSchemaAt(int index) {
		// Valid indexes are 0 to getSchemaCount() - 1.
		return schemas[index];
	}

	/**
	 * @return The number of schema definitions available.
	 */
	public int getSchemaCount() {
		return schemas.length;
	}

	/**
	 * Returns a user metadata definition.
	 *
	 * @param index A value between 0 and {@link #getUserCount()}. Other values throw {@link ArrayIndexOutOfBoundsException}.
	 * @return The user's metadata.
	 */
	public SchemaListMetadata getUserAt(int index) {
		return users[index];
	}

	/**
	 * @return The number of users defined.
	 */
	public int getUserCount() {
		return users.length;
	}

	/**
	 * Removes a list of metadata files and their heap files.
	 *
	 * @param files    Metadata and heap file names with path.
	 * @param sessionContext Pool access.
	 * @throws SchemaException Failed.
	 */
	private final void removeFiles(ArrayList<String> files, SessionContext sessionContext) throws SchemaException {
		// Files that do not exist are skipped. A delete returning false raises error 89. An
		// IOException is logged, and the remaining files are then not attempted.
		int max = files.size();
		String itr = null;
		try {
			for (int i = 0; i < max; i++) {
				itr = files.get(i);
				if (sessionContext.getStore().exists(itr)) {
					boolean removed = sessionContext.getStore().delete(itr);
					if (removed == false) {
						LogUtil.log(Level.FINE, logger, "CREATEMODE: Unable to delete: " + itr);
						throw DriverErrors.fromCode(89);
					}
				}
			}
		} catch (IOException errors) {
			PersistErrors.logIoError(itr, errors);
		}
	}

	/**
	 * Opens and attaches the metadata for reuse in this database catalog.
	 *
	 * @param store           The persistence interface.
	 * @param adapter         Identity manager.
	 * @param identity        User name to apply locally when identity is remote.
	 * @throws SchemaException Read failed.
	 */
	public void loadConfig(StreamStore store, SchemaAdapter adapter, String identity) throws SchemaException {
		// Clear all maps first so a reload, such as the one before a forced rebuild, keeps no
		// stale entries.
		schemaMap.clear();
		cacheMap.clear();
		userMap.clear();

		LogUtil.log(Level.FINE, logger, "Attaching to database: " + configFileName);
		try {
			InputStream source = store.open(configFileName);
			try {
			XMLInputFactory parserFactory = AbstractCloudAdapter.newXmlInputFactory();
			try {
				XMLStreamReader parser = parserFactory.createXMLStreamReader(source, "UTF-8");
				try {
				// Each top-level element must be Database, with a version equal to FORMAT_VERSION
				// (1); any other version is rejected.
				for (int next = parser.next(); next != XMLStreamReader.END_DOCUMENT; next = parser.next()) {
					if (next == XMLStreamReader.START_ELEMENT) {
						expectStart(parser, "Database");
						int version = readIntAttribute(parser, null, "version", 0);
						if (CloudDatabase.FORMAT_VERSION != version) {
							throw ErrorFactory.boundsError(configFileName, version, CloudDatabase.FORMAT_VERSION);
						}

						readDatabase(databaseName, parser, adapter, identity);
					}
				}

				} finally {
					parser.close();
				}
			} catch (XMLStreamException e) {
				throw ErrorFactory.xmlError(e);
			}
			} finally {
				source.close();
			}
		} catch (FileNotFoundException portErrors) {
			throw new SchemaException(portErrors, DriverErrors.message(98), 98);
		} catch (IOException portErrors) {
			throw new SchemaException(portErrors, DriverErrors.message(98), 98);
		}
	}

	/**
	 * Parses the cache body.
	 *
	 * @param name     Fully qualified database name.
	 * @param parser   Reader object.
	 * @param adapter  Identity check.
	 * @param identity Default user's name for remote queries.
	 * @throws XMLStreamException Parse failed.
	 * @throws SchemaException    Semantic error.
	 */
	private final void readDatabase(String name, XMLStreamReader parser, SchemaAdapter adapter, String identity) throws XMLStreamException, SchemaException {
		int event;
		SchemaListMetadata useIdentity = null;
		// The loop stops at the first END_ELEMENT it sees, so each parse call must consume its
		// element through its closing tag. Duplicate names overwrite earlier entries.
		for (event = parser.next(); event != XMLStreamReader.END_ELEMENT; event = parser.next()) {
			if (event == XMLStreamReader.START_ELEMENT) {

				String part = parser.getLocalName();
				if (part.compareTo("User") == 0) {
					SchemaListMetadata next = new SchemaListMetadata();
					next.parse(parser);
					userMap.put(next.getName(), next);
					// The first User in the file is the model for identities not listed.
					if (useIdentity == null) {
						useIdentity = next;
					}
				} else if (part.compareTo("Schema") == 0) {
					ViewMetadata schema = new ViewMetadata();
					schema.parse(name, parser, adapter);
					schemaMap.put(schema.getName(), schema);
				}
			}
		}

		// The added user takes the model's default schema and schema uses under the connecting
		// name.
		if (identity != null && useIdentity != null && userMap.get(identity) == null) {
			//User does not exist so create one based on the model.
			SchemaListMetadata safeUser = new SchemaListMetadata();
			safeUser.setDefaultSchema(useIdentity.getDefaultSchema());
			safeUser.setSchemaUses(useIdentity.getSchemaUses());
			safeUser.name = identity;
			userMap.put(identity, safeUser);
		}

		// Array order comes from HashMap values, not from the file.
		Collection<ViewMetadata> schemaSrc = schemaMap.values();
		schemas = new ViewMetadata[schemaSrc.size()];
		schemaSrc.toArray(schemas);

		Collection<SchemaListMetadata> userSrc = userMap.values();
		users = new SchemaListMetadata[userSrc.size()];
		userSrc.toArray(users);
	}

	/**
	 * Converts user property into internal value.
	 *
	 * @param value Primary connection property or recovered value for secondary request.
	 * @return Internal value.
	 * @throws SchemaException Parameter not recognized.
	 */
	private final int parseCreateMode(String value) throws SchemaException {
		int createDb;
		// Matching is case-insensitive, e.g. "ForceNew" gives CREATE_FORCE_NEW (1). Null or empty
		// means "notexist", and any other text is rejected.
		if (value != null && value.length() > 0) {
			String lowerString = value.toLowerCase();
			if (lowerString.equals("forcenew")) {
				createDb = CloudDatabase.CREATE_FORCE_NEW;
			} else if (lowerString.equals("notexist")) {
				createDb = CloudDatabase.CREATE_NOT_EXIST;
			} else if (lowerString.equals("no")) {
				createDb = CloudDatabase.CREATE_NO;
			} else {
				throw errors.valueError("cloudcreatedb");
			}
		} else {
			createDb = CloudDatabase.CREATE_NOT_EXIST;
		}
		return createDb;
	}

	/**
	 * Maps the adapter name to the adapter implementation.
	 *
	 * @param adapterName Name in attribute.
	 * @return The instance recovered from cached.
	 * @throws SchemaException Not valid.
	 */
	public SchemaAdapter getAdapter(String adapterName) throws SchemaException {
		// Adapters are cached per database by name. The factory class needs a public constructor
		// taking the product name, and any reflective failure is reported as error 256.
		SchemaAdapter adapter = adapterMap.get(adapterName);
		if (adapter == null) {
			String factoryClassName = CloudDatabase.adapterFactories.get(adapterName);
			if (factoryClassName != null) {
				try {
					Class<?> factory = Class.forName(factoryClassName);
					Class<?>[] para = {String.class};
					Constructor<?> creator = null;
					creator = factory.getConstructor(para);
					Object[] args = {productName};
					adapter = (SchemaAdapter) creator.newInstance(args);
				} catch (Exception e) {
					throw DriverErrors.create(256, new Object[]{e.toString()});
				}
			} else {
				throw errors.valueError("cloudadapter");
			}

			adapterMap.put(adapterName, adapter);
		}
		return adapter;
	}
}
