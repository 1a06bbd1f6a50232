/*
 * Opens a JDBC connection to a cloud service through a generic cloud connection base.
 * addLoginOptions adds this driver's login options and their defaults on top of the inherited
 * ones. openConnection reads those options back from connectProps and checks user and password. It
 * then packs the options into a semicolon-separated key=value string built by appendOption, with
 * the passwords in a second string, and passes both to connect along with PersistentProperties
 * naming database, adapter and schema. openConnection also sets loginMode, which applyReadOnly
 * checks again on every later read-only change.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.LoginOptions;
import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudConnection;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowConnectionSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowTypes;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties;

import java.sql.SQLException;

/**
 * JDBC connection class for Oracle Service Cloud.
 */

public class OracleServiceCloudImplConnection extends CloudConnection {
	private static String footprint =
			"$Revision$";

	/**
	 * Stays NONE until openConnection derives it from the oracleserviceclouddatabase option;
	 * applyReadOnly checks against whatever value it holds at the time.
	 */
	private RightNowConnectionSettings.QueryDatabaseOption loginMode = RightNowConnectionSettings.QueryDatabaseOption.NONE;

	/**
	 * Its text without the enclosing brackets decides the SOAP application id prefix in
	 * getSoapAppId.
	 */
	private static final String dataSourceTag = "[DS]";

	public static final int UNSET = -1;

	/**
	 * The constructor
	 */
	public OracleServiceCloudImplConnection() {
		initialState = UNSET;
	}


	@Override
	protected void addLoginOptions(LoginOptions loginOptions) {
		// Shared choice list for the boolean options below; its entries match what
		// Boolean.toString gives, so the default of refreshschema is one of them.
		String[] yesnoChoices = new String[]{"false", "true"};

		// Inherited options are added first, then this driver's own; each call gives a key, a
		// label, a default text and a list of allowed values, or null where no list applies.
		super.addLoginOptions(loginOptions);

		loginOptions.addOption("wstimeout",
				"Web Service Timeout",
				Integer.toString(120),
				null,
				false);

		loginOptions.addOption("wsretrycount",
				"Web Service Retry Count",
				Integer.toString(0),
				null,
				false);

		loginOptions.addOption("wsfetchsize",
				"Web Service Fetch Size",
				Integer.toString(0),
				null,
				false);

		loginOptions.addOption("wscompressdata",
				"Web Service Compress Data",
				"compress",
				new String[]{"compress", "none"},
				false);

		loginOptions.addOption("refreshdirtycache",
				"Refresh Dirty Cache",
				Integer.toString(1),
				new String[]{Integer.toString(0),
						Integer.toString(1)},
				false);

		loginOptions.addOption("refreshschema",
				"Refresh Schema",
				Boolean.toString(false),
				yesnoChoices,
				false);

		loginOptions.addOption("enablepagingwithorderbyid",
				"Enable Paging With Order By Id",
				"true",
				yesnoChoices,
				false);

		// Empty default; openConnection still passes the value on under this key, since
		// appendOption skips only null values.
		loginOptions.addOption("managedobjects",
				"Managed objects to describe",
				"",
				null,
				false);

		loginOptions.addOption("enableaccessrequestheader",
				"Enable Access Request header",
				"true",
				yesnoChoices,
				false);

		loginOptions.addOption("readonly",
				"Read Only",
				"true",
				yesnoChoices,
				false);

		// The proxy options default to empty text or "0"; of these, only proxypassword later goes
		// into the sensitive string instead of the connection string.
		loginOptions.addOption("proxyhost",
				"Proxy Host",
				"",
				(String[]) null,
				false);

		loginOptions.addOption("proxyport",
				"Proxy Port",
				"0",
				(String[]) null,
				false);

		loginOptions.addOption("proxyuser",
				"Proxy User",
				"",
				(String[]) null,
				false);

		loginOptions.addOption("proxypassword",
				"Proxy Password",
				"",
				(String[]) null,
				false);
	}

	/**
	 * Collects the Oracle Service Cloud connection properties and establishes the connection.
	 */
	@Override
	public void openConnection() throws SQLException {
		// Filled in at the end and handed to connect together with the sensitive string.
		PersistentProperties properties = new PersistentProperties();

		// validate user
		String u = String.valueOf(connectProps.getUserChars());
		// An empty user stops the open before any option is read, with message 6097 naming the
		// property and SQLState 08001.
		if (u == null || u.length() == 0) {
			throw exceptions.getException(6097, new String[]{"user"}, "08001");
		}

		// validate password
		String p = String.valueOf(connectProps.getPasswordChars());
		if (p == null || p.length() == 0) {
			throw exceptions.getException(6097, new String[]{"password"}, "08001");
		}

		// Options read here are null when not given; appendOption drops null values, so an unset
		// option is simply absent from the connection string.
		String truststore = connectProps.getOption("truststore");
		String truststorePassword = connectProps.getOption("truststorepassword");
		String enablePrefEB2014Sites = connectProps.getOption("enableprefeb2014sites");
		String processingOptions = connectProps.getOption("processingoptions");
		String enableTestProcs = connectProps.getOption("enabletestprocs");
		// Login host and URL are worked out by RightNowConnectionSettings from the whole property
		// set rather than read as one option each.
		String loginHost = RightNowConnectionSettings.resolveLoginHost(connectProps, exceptions);
		String loginUrl = RightNowConnectionSettings.resolveLoginUrl(connectProps, exceptions);
		String interfaceName = connectProps.getOption("interfacename");
		String wsTimeout = connectProps.getOption("wstimeout");
		String wsCompressData = connectProps.getOption("wscompressdata");
		String wsFetchSize = connectProps.getOption("wsfetchsize");
		String wsRetryCount = connectProps.getOption("wsretrycount");
		String refreshDirtyCache = connectProps.getOption("refreshdirtycache");
		String refreshSchema = connectProps.getOption("refreshschema");
		String enablePagingWithOrderById = connectProps.getOption("enablepagingwithorderbyid");
		String proxyHost = connectProps.getOption("proxyhost");
		String proxyPort = connectProps.getOption("proxyport");
		String proxyUser = connectProps.getOption("proxyuser");
		String proxyPassword = connectProps.getOption("proxypassword");
		String enableMtomSupport = connectProps.getOption("enablemtomsupport");
		String returnRawResults = connectProps.getOption("returnrawresults");
		String logSoap = connectProps.getOption("logsoap");
		boolean readOnly = connectProps.getBooleanOption("readonly");
		String oracleServiceCloudDatabase = connectProps.getOption("oracleserviceclouddatabase");
		// The login mode is set and checked against the read-only flag before any string is built,
		// so this check happens before connect is reached.
		loginMode = RightNowConnectionSettings.QueryDatabaseOption.fromOptionValue(oracleServiceCloudDatabase);
		loginMode.validateReadOnlyMode(readOnly);

		String catalogname = connectProps.getOption("DATABASENAME");
		// Example: DATABASENAME unset and user "bob" give dbname "BOB"; a non-empty DATABASENAME
		// wins over the user.
		String schemaname = u.toUpperCase();

		String dbname = firstNonEmpty(catalogname, schemaname);

		String password = p;
		String userid = u;
		String configOptions = connectProps.getOption("configoptions");
		String createdb = connectProps.getOption("createdb");
		String disableFeatures = connectProps.getOption("disableFeatures");
		String persistenceInfo = connectProps.getOption("persistenceInfo");
		String persistenceID = connectProps.getOption("persistenceID");
		String clientTimezone = connectProps.getOption("clientTimezone");
		String appWorkarounds = connectProps.getOption("appworkarounds");

		String managedObjects = connectProps.getOption("managedobjects");
		String enableAccessRequestHeader = connectProps.getOption("enableaccessrequestheader");
		String cryptoProtocolVersion = connectProps.getOption("cryptoprotocolversion");

		// Keys are written in the fixed order below, each as key=value; with no separator beyond
		// the semicolon.
		StringBuilder connOptionsSB = new StringBuilder();


		if (enableTestProcs != null) {
			appendOption(connOptionsSB, "enabletestprocs", enableTestProcs);
		}

		if (processingOptions != null) {
			try {
				// Only whole numbers from 1 to 3 are passed on: "2" is kept, while "5" or "abc"
				// are dropped without any error.
				int muxSize = Integer.valueOf(processingOptions).intValue();
				if (muxSize > 0 && muxSize <=3)
					appendOption(connOptionsSB, "processingoptions", processingOptions);
			} catch (NumberFormatException e) {
			}

		}

		if (truststore != null) {
			appendOption(connOptionsSB, "truststore", truststore);
		}
		if (enablePrefEB2014Sites != null) {
			appendOption(connOptionsSB, "enableprefeb2014sites", enablePrefEB2014Sites);
		}

		appendOption(connOptionsSB, "interfacename", interfaceName);
		appendOption(connOptionsSB, "loginurl", loginUrl);
		appendOption(connOptionsSB, "userid", userid);
		appendOption(connOptionsSB, "loginhost", loginHost);
		appendOption(connOptionsSB, "wstimeout", wsTimeout);
		appendOption(connOptionsSB, "wscompressdata", wsCompressData);
		appendOption(connOptionsSB, "wsfetchsize", wsFetchSize);
		appendOption(connOptionsSB, "wsretrycount", wsRetryCount);
		appendOption(connOptionsSB, "refreshdirtycache", refreshDirtyCache);
		appendOption(connOptionsSB, "refreshschema", refreshSchema);
		appendOption(connOptionsSB, "enablepagingwithorderbyid", enablePagingWithOrderById);

		if (enableMtomSupport != null) {
			appendOption(connOptionsSB, "enablemtomsupport", enableMtomSupport);
		}
		if (returnRawResults != null) {
			appendOption(connOptionsSB, "returnrawresults", returnRawResults);
		}

		//internal options
		appendOption(connOptionsSB, "driverversionstring", revision.getDriverVersion());
		// These internal options come from the driver revision and getSoapAppId, not from
		// connection properties.
		appendOption(connOptionsSB, "soapappidstring", getSoapAppId());

		appendOption(connOptionsSB, "managedobjects", managedObjects);
		appendOption(connOptionsSB, "enableaccessrequestheader", enableAccessRequestHeader);
		appendOption(connOptionsSB, "cryptoprotocolversion", cryptoProtocolVersion);

		if (logSoap != null){
			appendOption(connOptionsSB, "logsoap", logSoap);
		}

		if (oracleServiceCloudDatabase != null) {
			appendOption(connOptionsSB, "oracleserviceclouddatabase", oracleServiceCloudDatabase);
		}

		appendOption(connOptionsSB, "proxyhost", proxyHost);
		appendOption(connOptionsSB, "proxyport", proxyPort);
		appendOption(connOptionsSB, "proxyuser", proxyUser);

		String connectionString = connOptionsSB.toString();

		// The buffer is reused so the password, proxy password and truststore password go only
		// into sensitiveProperties, never into the connection string stored in properties.
		connOptionsSB.setLength(0);
		appendOption(connOptionsSB, "password", password);
		appendOption(connOptionsSB, "proxypassword", proxyPassword);
		appendOption(connOptionsSB, "truststorepassword", truststorePassword);

		String sensitiveProperties = connOptionsSB.toString();

		// Populate the PersistentProperties object for the RIGHTNOW data source
		// and pass it on with the sensitive properties to establish the connection.

		properties.setValue("database", dbname);
		// Adapter and schema names are fixed; clouduser gets the upper-cased user, not the raw
		// one.
		properties.setValue("cloudadapter", "RightNow");
		properties.setValue("cloudconnectionstring", connectionString);
		properties.setValue("cloudconfigoptions", configOptions);
		properties.setValue("clouduser", schemaname);
		properties.setValue("cloudschema", "RIGHTNOW");
		properties.setValue("cloudcreatedb", createdb);
		// Optional values are stored only when given, so absent keys stay unset rather than
		// holding null.
		if (persistenceInfo != null)
			properties.setValue("cloudpersistenceinfo", persistenceInfo);
		if (persistenceID != null)
			properties.setValue("cloudpersistenceid", persistenceID);
		if (disableFeatures != null)
			properties.setValue("clouddisablefeatures", disableFeatures);

		if (clientTimezone != null) {
			// The time zone is applied to this connection as well as stored for the data source.
			setClientTimezone(clientTimezone);
			properties.setValue("cloudclienttimezone", clientTimezone);
		}

		if (appWorkarounds != null) {
			properties.setValue("cloudappworkarounds", appWorkarounds);
		}

		// Last step; all validation and building of both strings happen before this call.
		connect(properties, sensitiveProperties);
	}

	/**
	 * Returns the name of a type as specified in RightNowTypes.
	 */
	@Override
	public String getTypeName(int type) {
		return RightNowTypes.getTypeName(type);
	}

	/**
	 * Appends "prefix=value;" to the buffer.  The value is quoted when it contains
	 * quote characters, an equals sign or a semicolon; embedded single quotes are
	 * doubled when both kinds of quote occur.
	 */
	private static void appendOption(StringBuilder buf, String prefix, String option_str) {
		// A null value appends nothing, not even the key.
		if (option_str != null) {
			buf.append(prefix).append("=");
			boolean include_single = option_str.indexOf('\'') != -1;
			boolean include_double = option_str.indexOf('\"') != -1;

			// Any quote, '=' or ';' forces quoting so the value cannot split the list; examples:
			// a=b gives key="a=b"; while it"s gives key='it"s'; and it's"x gives key='it''s"x';.
			if ((include_single || include_double)
					|| (option_str.indexOf('=') != -1)
					|| (option_str.indexOf(';') != -1)) {
				if (!include_double) {
					buf.append('\"').append(option_str).append('\"');
				} else if (!include_single) {
					buf.append('\'').append(option_str).append('\'');
				} else {
					// quote character must be escaped.  Single quote must be used
					// because the string may contain double quote characters.
					buf.append('\'');
					char c;
					// Search the string for any single quote characters.
					// Double them to escape them.
					for (int pos = 0, len = option_str.length(); pos < len; pos++) {
						c = option_str.charAt(pos);
						if (c == '\'') {
							// If a single quote is encountered, add a second one.
							buf.append("''");
						} else {
							buf.append(c);
						}
					} // for (...)
					buf.append('\'');
				} // if (include_single) ... else ...
			} else
				buf.append(option_str);

			buf.append(";");
		} // if (option_str != null)
	} // appendOption

	/**
	 * Returns catalog unless it is null or empty, else schema; ("", "BOB") gives "BOB", and (null,
	 * null) gives null.
	 */
	public static String firstNonEmpty(String catalog, String schema) {

		// A null or empty catalog name falls back to the schema name.
		catalog = (catalog == null || catalog.length() == 0) ? schema : catalog;

		return catalog;
	}

	@Override
	protected BaseDatabaseMetaData createMetaData() throws SQLException {
		// Each connection gets its own metadata object, built with this connection passed in.
		return new ServiceCloudMetaData(this);
	}


	/**
	 * Drops characters Java rejects: leading ones until a valid start, then any invalid part. "9
	 * bob.x" gives "bobx", "123" has no start so gives "USER123", and "" gives "USER". A null name
	 * throws NullPointerException at name.length().
	 */
	public static String toJavaIdentifier(String name) {
		StringBuilder buf = new StringBuilder();
		boolean first = true;

		int length = name.length();

		for (int index = 0; index < length; index++) {
			char c = name.charAt(index);

			// The first character of an identifier must satisfy
			// Character.isJavaIdentifierStart.  All the rest must
			// satisfy Character.isJavaIdentifierPart.

			if (first) {
				// The first character of an identifier must satisfy Character.isJavaIdentifierStart
				if (Character.isJavaIdentifierStart(c)) {
					buf.append(c);
					first = false;
				}
			} else {
				// The remaining characters of an identifier must satisfy Character.isJavaIdentifierPart
				if (Character.isJavaIdentifierPart(c)) {
					buf.append(c);
				}
			}
		} // for

		// If we have no characters, start with 'USER'
		if (buf.length() == 0) {
			buf.append("USER");
			// "USER" is a valid start, so scan the name again from 0 and keep
			// every character valid in Character.isJavaIdentifierPart.
			for (int index = 0; index < length; index++) {
				char c = name.charAt(index);
				if (Character.isJavaIdentifierPart(c)) {
					buf.append(c);
				}
			}
		}

		// Return the result.
		return buf.toString();
	}

	/**
	 * Prefix is "Connect_JDBC" only when the tag without brackets upper-cases to "WL"; the tag
	 * "[DS]" yields "DS", so the default prefix is kept, then "_" and the driver version follow.
	 */
	public String getSoapAppId() throws SQLException {
		String soapAppId = "DataDirect_JDBC";

		if(dataSourceTag.substring(1,dataSourceTag.length()-1).toUpperCase().equals("WL"))
			soapAppId = "Connect_JDBC";

		return soapAppId + "_" + revision.getDriverVersion();
	}

	@Override
	public void applyReadOnly(boolean readOnly) throws SQLException {
		// The mode check runs before the superclass applies the change; before openConnection has
		// run, loginMode is still NONE.
		loginMode.validateReadOnlyMode(readOnly);
		super.applyReadOnly(readOnly);
	}
} // OracleServiceCloudImplConnection
