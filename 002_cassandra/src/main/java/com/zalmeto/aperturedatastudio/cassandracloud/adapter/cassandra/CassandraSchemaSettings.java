package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.AdapterErrors;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ConfigState;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;

import java.util.HashMap;

/**
 * The CassandraSchemaSettings class is responsible for validating, setting and providing
 * access to the schema settings. It is run in two phases: first parsing the
 * provided properties while validating them and secondly creating a settings string 
 * from the properties. The properties parsed include the schema format 
 * as well as the protocol and database versions.
 * 
 */
public class CassandraSchemaSettings extends ConfigState {

	private static String revision = "$Revision$";

	/*	Schema options	*/

    static final String PROTOCOL_VERSION_KEY    = "protocolversion";	// property for protocol version
    static final String DATABASE_VERSION_KEY    = "databaseversion";	// property for database version

    private String schemaOptions;								// a string representing the settings to use for the schema
	private String protocolVersion;
	private String databaseVersion;
    private int schemaFormat;
    
    
	public static final String SCHEMA_FORMAT_PROPERTY   = "schemaformat";

	public static final String NORMALIZE_ALL			= "normalizeall";
	public static final String NORMALIZE_NON_FROZEN		= "normalizenonfrozen";
	public static final String NORMALIZE_NONE           = "normalizenone";

	public static final String DEFAULT_SCHEMA_FORMAT    = CassandraSchemaSettings.NORMALIZE_ALL;

	/**
	 * The codes are not contiguous. The constructor's switch maps them back to names, and any
	 * other code is written out as normalizeall.
	 */
	public static final int SCHEMA_FORMAT_NORMALIZE_ALL = 0;
	public static final int SCHEMA_FORMAT_NORMALIZE_NON_FROZEN = 3;
	public static final int SCHEMA_FORMAT_NORMALIZE_NONE = 4;

	 static HashMap<String,String> propertyNames = new HashMap<String,String>();
	
	static {
		//	Add the generic Connect properties from the baseclass
		registerCommonProperties(propertyNames);
		
		registerProperty(propertyNames,PROTOCOL_VERSION_KEY);
		registerProperty(propertyNames,DATABASE_VERSION_KEY);
		registerProperty(propertyNames,SCHEMA_FORMAT_PROPERTY);
		
	}

	/**
	 * Constructor for the SchemaSettings class.
	 * Parse and validate the provided properties, storing the validated values.
	 * @param url the complete url string providing the settings
	 * @param localizer used to localize exception messages.
	 * @exception AdapterException if found a property with invalid value or there are missing or extra properties.
	 */
	protected CassandraSchemaSettings(String url,  AdapterErrors localizer) throws AdapterException {
		super(propertyNames, url, localizer);

		// Fixed for this adapter: identifiers are lower-cased and are not case sensitive. Both are
		// set before parsing and before appendSettings writes the base settings.
		caseSensitive = false;
		identifierCase = "lower";
		
		parseProperties();				// parse the provided properties - store the database version in the string

		// construct a string representing the settings so it can be used in the schema
		// (Protocol and Database versions are set separately)

		StringBuilder sb = new StringBuilder();
		// Base settings come first, then the schema format, for example
		// "...schemaformat=normalizenone;". Versions are kept out, so this string does not depend
		// on them.
		appendSettings(sb);

		sb.append( SCHEMA_FORMAT_PROPERTY );
		sb.append( '=' );
		switch ( schemaFormat ) {
		case SCHEMA_FORMAT_NORMALIZE_NON_FROZEN: 	sb.append( NORMALIZE_NON_FROZEN );		break;
		case SCHEMA_FORMAT_NORMALIZE_NONE: 			sb.append( NORMALIZE_NONE );			break;
		case SCHEMA_FORMAT_NORMALIZE_ALL: 			
		default: 										sb.append( NORMALIZE_ALL );				break;
		}
		sb.append(';');
	    
	    schemaOptions = sb.toString();
	}

	/**
	 * Parses and validates the provided properties setting the values to members of the schema settings class.
	 * @exception AdapterException if found a property with invalid value or missing or extra properties.
	 */
	@Override
	protected void parseProperties() throws AdapterException {
	    super.parseProperties();

	    // A null default lets the version-aware builders omit a key that was never supplied.
	    protocolVersion = getStringProperty(PROTOCOL_VERSION_KEY, (String) null);
	    databaseVersion = getStringProperty(DATABASE_VERSION_KEY, (String) null);

	    // Lower-cased so that "NormalizeNone" is accepted. Any value other than the three names
	    // throws invalidValue.
	    String schemaValue = getStringProperty(SCHEMA_FORMAT_PROPERTY, DEFAULT_SCHEMA_FORMAT).toLowerCase();

		if(DEFAULT_SCHEMA_FORMAT.equals(schemaValue)) {
		    schemaFormat = SCHEMA_FORMAT_NORMALIZE_ALL;
		}
		else if(NORMALIZE_NON_FROZEN.equals(schemaValue)) {
		    schemaFormat = SCHEMA_FORMAT_NORMALIZE_NON_FROZEN;
		}
		else if(NORMALIZE_NONE.equals(schemaValue)) {
			schemaFormat = SCHEMA_FORMAT_NORMALIZE_NONE;
		}
		else throw errors.invalidValue(SCHEMA_FORMAT_PROPERTY);

	}


	@Override
	protected void appendSettings(StringBuilder sb) {
		// Adds nothing beyond the base class settings.
		super.appendSettings(sb);
	}

	// Driver interface
	@Override
	public String getSettings() {
		return schemaOptions;
	}
	
    @Override
    public String getSettingsWithVersions() {
    	// Appends the stored versions after the schema options, for example
    	// "...;protocolversion=p;databaseversion=d;". A null version is omitted.
    	StringBuilder sb = new StringBuilder(schemaOptions);
    	if (protocolVersion != null) {
	        sb.append(PROTOCOL_VERSION_KEY);
	        sb.append("=");
	        sb.append(protocolVersion);
	        sb.append(";");
    	}
    	if (databaseVersion != null) {
	        sb.append(DATABASE_VERSION_KEY);
	        sb.append("=");
	        sb.append(databaseVersion);
	        sb.append(";");
    	}
        return sb.toString();
    }

    // internal JDBC interface

	public String getProtocolVersion() {
		return protocolVersion;
	}


	public String getDatabaseVersion() {
		return databaseVersion;
	}


	public int getSchemaFormat() {
		return schemaFormat;
	}

	/**
	 * Same layout as getSettingsWithVersions, but uses the versions passed in and leaves the
	 * stored ones unchanged.
	 */
	public String buildSettings(String protocolVersion, String databaseVersion) {
    	StringBuilder sb = new StringBuilder(schemaOptions);
    	if (protocolVersion != null) {
	        sb.append(PROTOCOL_VERSION_KEY);
	        sb.append("=");
	        sb.append(protocolVersion);
	        sb.append(";");
    	}
    	if (databaseVersion != null) {
	        sb.append(DATABASE_VERSION_KEY);
	        sb.append("=");
	        sb.append(databaseVersion);
	        sb.append(";");
    	}
        return sb.toString();
	}

}
