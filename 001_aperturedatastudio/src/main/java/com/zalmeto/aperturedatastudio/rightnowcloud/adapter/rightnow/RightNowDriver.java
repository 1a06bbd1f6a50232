/*
 * Entry point of the adapter that hands out cached settings objects, sessions, metadata builders,
 * metadata views and query runners, and shares one SoapTransport per connection key. Its static
 * initializer runs once per class load. It sets two CXF logger levels from the
 * DDTEK.cxfLoggerLevel system property, reads the build id from a properties resource and, on Java
 * 7 only, adds TLS protocols to https.protocols. The two settings caches are static, so every
 * driver instance in the class loader shares them. The SOAP client map belongs to each driver
 * instance.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud.ServiceCloudDriverBase;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AdapterContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RefreshSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapTransport;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowutil.JvmInfo;
import com.zalmeto.aperturedatastudio.rightnowutil.MessageException;
import com.zalmeto.aperturedatastudio.rightnowutil.PropertiesLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RightNowDriver extends SchemaAdapter
{
	private static String revision = "$Revision$";

	public final static String productName = "Oracle Service Cloud";
	public final static String vendorName = "RightNow";

	public final static String apiVersion = "v1_4";
	public final static String apiVersionFull = "1.4.0.0";
	public final static int apiMajor = 1;
	public final static int apiMinor = 4;

	public final static String namespaceUri = "urn:wsdl.ws.rightnow.com/" + apiVersion;
	public final static String serviceName = "RightNowSyncService";

	// TLS protocols registered in addition to the configured https protocols
	public final static String[] tlsProtocols = { "TLSv1.1", "TLSv1.2" };
    private static final String HTTPS_PROTOCOLS_PROPERTY = "https.protocols";	
	/**
	 * Static, so the same cached options and settings objects are handed to every RightNowDriver.
	 * The shown code only ever adds entries, keyed by table name and schema path.
	 */
	private static Hashtable<String, RightNowAdapterOptions> sessionCache = new Hashtable<String, RightNowAdapterOptions>();
	private static Hashtable<String, RightNowConnectionSettings> queryCache = new Hashtable<String, RightNowConnectionSettings>();

	public static String buildId;

	private static Logger serviceFactoryLogger;
	private static Logger defaultLogger;
	private static Logger securityLogger;

	static {

		// OFF is the default, so the CXF loggers stay silent unless the property names a level. An
		// unparsable value makes Level.parse throw IllegalArgumentException, which the catch below
		// logs while the level stays OFF.
		Level jvmLvl = Level.OFF;

		try
		{
			String val = System.getProperty("DDTEK.cxfLoggerLevel");
			if (val != null)
				jvmLvl = Level.parse(val);
		}
		catch (Throwable t)
		{
			Logger.getLogger("datadirect.cloud.adapter").log(Level.CONFIG, "Unable to process DDTEK.cxfLoggerLevel", t);
		}

		/* Set logging for CXF classes.
		 * If the CXF port ever changes these lines will have to be modified accordingly
		 */
        serviceFactoryLogger =  Logger.getLogger("org.apache.cxf.service.factory.ReflectionServiceFactoryBean");
        // The loggers are kept in static fields because java.util.logging holds loggers only
        // weakly. Without a strong reference the logger could be collected and the level set here
        // lost.
        serviceFactoryLogger.setLevel(jvmLvl);
		securityLogger =  Logger.getLogger("org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor");
		securityLogger.setLevel(jvmLvl);

		try
		{
            // The resource is looked up relative to the ServiceCloudDriverBase class; an instance
            // is created only to call getClass on it.
            PropertiesLoader loader = new PropertiesLoader(new ServiceCloudDriverBase().getClass(), "oracleservicecloud.properties");
            Properties props = loader.load();
			// A properties file without a buildid key gives the same "????" as a failed load.
			buildId = props.getProperty("buildid", "????");
		}
		catch (MessageException me)
		{
			buildId = "????";
		}
		
		// Runs once per class load, before any driver exists, so the https protocols are set
		// before any SoapTransport is created.
		configureTlsProtocols();
	}


	private final Logger logger;
	private final RightNowErrorFactory logWriter;

	/*
	 * One SoapTransport per connection settings key
	 */
	private HashMap<String, SoapTransport> soapClients = new HashMap<String, SoapTransport>();


	/**
	 * The logger name is the fixed prefix plus the driver name, so it takes any level configured
	 * for the parent "datadirect.cloud.adapter" logger. The error factory writes through the same
	 * logger.
	 */
	public RightNowDriver(final String name)
	{
		this.logger = Logger.getLogger("datadirect.cloud.adapter." + name);

		logWriter = new RightNowErrorFactory(this.logger);
	}


    @Override
    public RefreshSettings findSchema(String path) throws SchemaException
	{
		// Mapping null to the empty string is required because Hashtable throws
		// NullPointerException on a null key. As a result, null and "" share one cached entry.
		if (path == null)
			path = "";

		
		RightNowConnectionSettings description = queryCache.get(path);
		if (description == null)
		{
			description = new RightNowConnectionSettings(path, logWriter);
			queryCache.put(path, description);
		}

		return description;
	}

    @Override
    public AbstractCloudAdapter createSchemaView(AdapterContext context, RefreshSettings description, ViewMetadata metadata) throws SchemaException
	{
		// The cast only succeeds for settings produced by findSchema; any other RefreshSettings
		// type throws ClassCastException.
		return new RightNowSession(this, context, (RightNowConnectionSettings) description, metadata);
	}

    @Override
    public AbstractDialectSettings findTable(String name) throws SchemaException
	{
		if (name == null)
			name = "";

		RightNowAdapterOptions options = sessionCache.get(name);
		if (options == null)
		{
			options = new RightNowAdapterOptions(name,  logWriter);
			sessionCache.put(name, options);
		}
		else
		{
			// Only a reused, cached instance is reset: autoQuote and strictKeywords go back to
			// false on every later lookup, while a newly created one keeps its constructor's
			// values.
			options.setAutoQuote(false);
			options.setStrictKeywords(false);
		}

		return options;
	}

    @Override
    public NativeMetadata describeTable(AbstractDialectSettings options) throws SchemaException
	{
		// A new metadata builder is made on every call, unlike the cached options it wraps.
		final RightNowMetadata metadataBuilder = new RightNowMetadata(this, (RightNowAdapterOptions) options);


		return metadataBuilder;
	}

    @Override
    public AbstractTable openCursor(ViewMetadata metadataScope) throws SchemaException
	{
		final AbstractTable metadataview = new RightNowMetadataProvider(metadataScope);

		return metadataview;
	}

    @Override
    public AbstractQueryRunner connect() throws SchemaException
	{
		final AbstractQueryRunner adapter = new RightNowDefaultAdapter();

		return adapter;
	}

	/**
	 * getLogWriter
	 *
	 * @return RightNowErrorFactory
	 */
	public RightNowErrorFactory getLogWriter()
	{
		return logWriter;
	}


	/**
	 * Clients are keyed by the session's connection key, so sessions with the same key share one
	 * SoapTransport.
	 */
	public SoapTransport getSoapClient(RightNowSession adapterSession, RightNowAdapterOptions options) throws SchemaException
	{
		RightNowConnectionSettings description = adapterSession.getObjectParser();

		// The client is created on first use for a key and then reused. Sessions with different
		// settings objects but equal connection keys therefore share one transport.
		SoapTransport client = soapClients.get(description.getConnectionKeyWithSeparator());
		if (client == null)
		{
			client = new SoapTransport(logWriter, description);
			soapClients.put(description.getConnectionKeyWithSeparator(), client);
		}

		return client;
	}

	
	// Adds TLSv1.1 and TLSv1.2 to the https protocols on Java 7
	private static void configureTlsProtocols()
	{
		// TLS registration only applies to Java versions from 1.7 up to, not including, 1.8
		float javaVerision = JvmInfo.javaVersion();
		// Only versions from 1.7 up to, but not including, 1.8 go on. For example, 1.7 proceeds,
		// while 1.6 and 1.8 both return at once.
		if ((javaVerision >= 1.8F) || (javaVerision < 1.7F))
		{
			return;
		}

		boolean isEmpty = true;
		StringBuilder sb = new StringBuilder();

		// prepare list of protocol to register
		List<String> protocolsToRegister = new ArrayList<String>();
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and its
		// remove below would throw UnsupportedOperationException.
		protocolsToRegister.addAll(Arrays.asList(tlsProtocols));

		// check on current configuration and update list of protocols to register if any. 
		String value = System.getProperty(HTTPS_PROTOCOLS_PROPERTY);
		// An existing value is kept as the prefix of the new property, and isEmpty records whether
		// a comma must come before the next added protocol.
		if (value != null)
		{
			isEmpty = false;
			sb.append(value);

			// Tokens are compared exactly, with no trimming. For "TLSv1,TLSv1.1", TLSv1.1 is
			// removed from the list and only TLSv1.2 remains to add, giving
			// "TLSv1,TLSv1.1,TLSv1.2".
			String[] tokens = value.split(",");
			for (String currToken : tokens)
			{
				if (protocolsToRegister.contains(currToken))
				{
					protocolsToRegister.remove(currToken);
				}

				// Stops scanning once both protocols are already present, since nothing is left to
				// remove.
				if (protocolsToRegister.isEmpty())
				{
					break;
				}
			}
		}

		// register remaining protocol(s)if any.
		if (!protocolsToRegister.isEmpty())
		{
			for (String currProtocol : protocolsToRegister)
			{
				if (!isEmpty)
				{
					sb.append(',');
				}

				sb.append(currProtocol);
				isEmpty = false;
			}

			// Written only when something was added. If the property was unset, it becomes
			// "TLSv1.1,TLSv1.2".
			System.setProperty(HTTPS_PROTOCOLS_PROPERTY, sb.toString());
		}

	}


}
