package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Right Now dialect options parser class.
 *
 */
public class RightNowAdapterOptions extends AbstractDialectSettings {

    private static String revision = "$Revision$";

	/** Audit none */
	static public final int AUDIT_NONE = 0;
	/** Audit all */
	static public final int AUDIT_ALL = 1;
    /** Strip custom_ prefix from Custom_Object column names */
    static public final int CUSTOM_PREFIX_STRIP = 0;
	/** Default custom prefix option value */
	static public final int DEFAULT_ZERO_OPTION = 0;
    /** Do not Strip custom_ prefix from Custom_Object column names */
    static public final int CUSTOM_PREFIX_INCLUDE = 1;

	/** Audit standard */
	static public final int AUDIT_STANDARD = 2;

	/** Audit custom */
	static public final int AUDIT_CUSTOM = 3;

	/** Audit none */
    private static final String AUDIT_VALUE_NONE = "none";
	/** Audit all */
    private static final String AUDIT_VALUE_ALL = "all";
	/** Audit standard */
    private static final String AUDIT_VALUE_STANDARD = "standard";

	/** Audit custom */
	private static final String AUDIT_VALUE_CUSTOM = "custom";

	/** Dialect Custom Prefix option. */
    final static String CUSTOM_PREFIX_OPTION = "customprefix";

    /** Do not Strip custom_ prefix from Custom_Object column names */
    private static final String PREFIX_INCLUDE_VALUE = "include";

    /** Strip custom_ prefix from Custom_Object column names */
    private static final String PREFIX_STRIP_VALUE = "strip";

    /** Named Identifier Search Behavior 1 */
    static public final int NAMED_ID_BEHAVIOR_1 = 1;

    /** Named Identifier Search Behavior 2 */
    static public final int NAMED_ID_BEHAVIOR_2 = 2;

	/** Map system Column Names option off */
	static public final int MAP_SYSTEM_COLUMNS_OFF = 0;

	/** Map system Column Names option on */
	static public final int MAP_SYSTEM_COLUMNS_ON = 1;

    /** Map Custom Named Id Fields option off */
    static public final int MAP_CUSTOM_NAMED_ID_OFF = 0;

    /** Map Custom Named Id Fields option on */
    static public final int MAP_CUSTOM_NAMED_ID_ON = 1;

    /** Dialect Custom Object Packages option. */
	final static String CUSTOM_OBJECT_PACKAGES_OPTION = "customobjectpackages";

    /** Dialect Metadata Last Change Time option. */
	final static String METADATA_LAST_CHANGE_TIME_OPTION = "metadatalastchangetime";

	/** Dialect Audit Columns option. */
    final static String AUDIT_COLUMNS_OPTION = "auditcolumns";

    /** Dialect Named Identifier Search Behavior Columns option. */
    final static String NAMED_ID_BEHAVIOR_OPTION = "namedidbehavior";

	/** Dialect Map System Column Names option. */
	final static String MAP_SYSTEM_COLUMN_NAMES_OPTION = "mapsystemcolumnnames";
	/** Dialect Map Custom Named ID fields option. */
	final static String MAP_CUSTOM_NAMED_ID_FIELDS_OPTION = "mapcustomnamedidfields";

	/** The audit columns option value. */
	private int auditColumns;

    private int customPrefix;

    /** The Named ID behavior option value. */
    private int namedIdBehavior;

    /** The Metadata Last Change Time value. */
    private String metadataLastChangeTime;

	/** The MapSystemColumnNames option value */
	private int mapSystemColumnNames;

	/** The MapCustomNamedIdFields option value */
	private int mapCustomNamedIdFields;

    /** Custom Object Packages option */
	private List<String> customObjectPackages;

	/** The dialect name for this connection. */
    private String dialectName;

    static {
        // The static block runs once at class load, before any instance parses its options, so
        // every key is registered first.
        registerKey(AUDIT_COLUMNS_OPTION);
        registerKey(NAMED_ID_BEHAVIOR_OPTION);
        registerKey(CUSTOM_PREFIX_OPTION);
        registerKey(CUSTOM_OBJECT_PACKAGES_OPTION);
        registerKey(MAP_SYSTEM_COLUMN_NAMES_OPTION);
        registerKey(METADATA_LAST_CHANGE_TIME_OPTION);
        registerKey(MAP_CUSTOM_NAMED_ID_FIELDS_OPTION);
    }

    /**
     * Create a Right Now dialect options parser from the specified string.
     * @param options A ';' seperated list of name value pairs.
     * @param errorFactory The error factory.
     * @throws SchemaException
     */
    protected RightNowAdapterOptions(String options, ErrorFactory errorFactory) throws SchemaException {
        // The base class parses the string; validate() must run next because the dialect name
        // below is built from the fields it sets.
        super(options, errorFactory);
        validate();

		StringBuilder buffer = new StringBuilder(128);
        // Base class options come first, then this class's options, each pair ending in ';' except
        // the last.
        appendOptions(buffer);

        buffer.append(AUDIT_COLUMNS_OPTION);
        buffer.append("=");
        String auditOption;
		
		// validate() only sets values 0 to 3, so the default branch stands for AUDIT_ALL and
		// writes "all".
		switch (auditColumns) {
		case AUDIT_NONE:
			auditOption = AUDIT_VALUE_NONE;
            break;
		case AUDIT_STANDARD:
			auditOption = AUDIT_VALUE_STANDARD;
            break;
		case AUDIT_CUSTOM:
			auditOption = AUDIT_VALUE_CUSTOM;
            break;
		default:
			auditOption = AUDIT_VALUE_ALL;
		}
		buffer.append(auditOption);
        buffer.append(";");

        buffer.append(NAMED_ID_BEHAVIOR_OPTION);
        buffer.append("=");
        buffer.append(namedIdBehavior);
        buffer.append(";");

        buffer.append(CUSTOM_PREFIX_OPTION);
        buffer.append("=");
        // validate() always sets customPrefix to 0, which equals CUSTOM_PREFIX_STRIP, so this
        // always writes "strip".
        if (customPrefix == CUSTOM_PREFIX_INCLUDE) {
            buffer.append(PREFIX_INCLUDE_VALUE);
        } else {
            buffer.append(PREFIX_STRIP_VALUE);
        }

        // The ';' before the packages pair is written only when the list is non-empty, while the
        // ';' after it is always written. With packages a and b the text reads
        // "customprefix=strip;customobjectpackages=a,b;mapsystemcolumnnames=0;...". With none it
        // reads "customprefix=strip;mapsystemcolumnnames=0;...".
        int maxObjectPackages = customObjectPackages.size();
        if (maxObjectPackages > 0) {
            buffer.append(';');
            buffer.append(CUSTOM_OBJECT_PACKAGES_OPTION);
            buffer.append('=');
        	for(int i = 0; i < maxObjectPackages; i++) {
        		if (i > 0) {
        			buffer.append(',');
        		}
                buffer.append(customObjectPackages.get(i));
        	}
        }
        buffer.append(";");

        buffer.append(MAP_SYSTEM_COLUMN_NAMES_OPTION);
        buffer.append("=");
		buffer.append(mapSystemColumnNames);
        buffer.append(";");

        buffer.append(MAP_CUSTOM_NAMED_ID_FIELDS_OPTION);
        buffer.append("=");
        buffer.append(mapCustomNamedIdFields);

        // Built once here; later setters do not rebuild it. The metadata last change time is left
        // out and is added only by getDialect().
        dialectName = buffer.toString();
    }

    /**
     * Validate the options settings.
     * @throws SchemaException
     */
    @Override
	protected void validate() throws SchemaException {
        super.validate();

        // Matching ignores case, so "ALL" and "All" both give AUDIT_ALL. A missing option also
        // gives AUDIT_ALL, and any other text raises a value error.
        String auditOption = getOption(AUDIT_COLUMNS_OPTION, (String)null);
        if (auditOption != null) {
        	String option = auditOption.toLowerCase();
            if (option.equals(AUDIT_VALUE_NONE)) {
	            auditColumns = AUDIT_NONE;
            } else if (option.equals(AUDIT_VALUE_ALL)) {
	            auditColumns = AUDIT_ALL;
            } else if (option.equals(AUDIT_VALUE_CUSTOM)) {
                auditColumns = AUDIT_CUSTOM;
		    } else if(option.equals(AUDIT_VALUE_STANDARD)) {
	            auditColumns = AUDIT_STANDARD;
            } else {
	            throw errorFactory.valueError(AUDIT_COLUMNS_OPTION);
            }
        } else {
        	// Default option value is AUDIT_ALL
	        auditColumns = AUDIT_ALL;
        }

        // Defaults to 1 when absent; any value other than 1 or 2 raises a mismatch error that
        // carries the bad value.
        namedIdBehavior = getIntOption(NAMED_ID_BEHAVIOR_OPTION, 1);
        if(namedIdBehavior != NAMED_ID_BEHAVIOR_1 && namedIdBehavior != NAMED_ID_BEHAVIOR_2) {
	        throw errorFactory.mismatchError(Integer.toString(namedIdBehavior), NAMED_ID_BEHAVIOR_OPTION);
		}

        // The customPrefix option value is ignored; it is always set to the default value.
        customPrefix = DEFAULT_ZERO_OPTION;

        String customObjectPackagesSetting = getOption(CUSTOM_OBJECT_PACKAGES_OPTION, (String)null);
        customObjectPackages = new ArrayList<String>();
		if (customObjectPackagesSetting != null) {
            // Entries are split on commas and trimmed, so "a, b" gives a and b. String.split drops
            // trailing empty entries, so "a,,b" keeps an empty middle entry but "a," gives only a.
            String[] packageArray = customObjectPackagesSetting.split(",");
            for(int i = 0; i < packageArray.length; i++ ) {
	            customObjectPackages.add(packageArray[i].trim());
            }
        }

		// Note that we include a check in this statement so that if the option value is not valid
		// an appropriate exception is thrown.
        mapSystemColumnNames = getIntOption(MAP_SYSTEM_COLUMN_NAMES_OPTION, MAP_SYSTEM_COLUMNS_OFF);
		if(mapSystemColumnNames != MAP_SYSTEM_COLUMNS_OFF &&
		   mapSystemColumnNames != MAP_SYSTEM_COLUMNS_ON) {
            throw errorFactory.valueError(MAP_SYSTEM_COLUMN_NAMES_OPTION);
		}

        // Unlike mapsystemcolumnnames, this one defaults to on (1); only 0 or 1 is accepted.
        mapCustomNamedIdFields = getIntOption(MAP_CUSTOM_NAMED_ID_FIELDS_OPTION, MAP_CUSTOM_NAMED_ID_ON);
        if(mapCustomNamedIdFields != MAP_CUSTOM_NAMED_ID_OFF &&
                mapCustomNamedIdFields != MAP_CUSTOM_NAMED_ID_ON) {
            throw errorFactory.valueError(MAP_CUSTOM_NAMED_ID_FIELDS_OPTION);
        }

        // Stays null when the option is absent, and getDialect() then adds nothing.
        metadataLastChangeTime = getOption(METADATA_LAST_CHANGE_TIME_OPTION, (String)null);
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings#appendOptions(java.lang.StringBuilder)
     */
    @Override
	protected void appendOptions(StringBuilder buffer) {
    	super.appendOptions(buffer);
    }

    /**
     * Create a dialect name from the dialect settings.
     * @return String
     */
    @Override
    public String getDialectName() {
        return dialectName;
    }

    /**
     * Returns dialect.
     * @return dialect name
     */
    @Override
    public String getDialect() {
        // Adds the last change time to the cached name only when it is set. For example, a value
        // of T gives "...;mapcustomnamedidfields=1;metadatalastchangetime=T".
        StringBuilder buffer = new StringBuilder(dialectName);

        if (metadataLastChangeTime != null) {
            buffer.append(";");

            buffer.append(METADATA_LAST_CHANGE_TIME_OPTION);
            buffer.append("=");
            buffer.append(metadataLastChangeTime);
        }

        return buffer.toString();
    }

    /**
     * @return the auditColumns
     */
    public int getAuditColumns() {
        return auditColumns;
    }

    /**
     * @return the NamedIDBehavior
     */
    public int getNamedIdBehavior() {
        return namedIdBehavior;
    }

    /**
     * @return the customPrefix
     */
    public int getCustomPrefix() {
        return customPrefix;
    }

    /**
     * @return the customObjectPackages
     */
    public List<String> getCustomObjectPackages() {
        // Returns the internal list itself, so changes made by a caller show up here, though not
        // in the cached dialect name.
        return customObjectPackages;
    }

	public int getMapSystemColumnNames()
	{
		return mapSystemColumnNames;
	}

	public int getMapCustomNamedIdFields()
	{
		return mapCustomNamedIdFields;
	}

    /**
     * @return the Metadata Last Change Time
     */
    public String getMetadataLastChangeTime() {
        return metadataLastChangeTime;
    }

    /**
     * @param metadataLastChangeTime the Metadata Last Change Time to set
     */
    public void setMetadataLastChangeTime(String metadataLastChangeTime) {
        // Affects only getDialect() and this getter; dialectName is not rebuilt.
        this.metadataLastChangeTime = metadataLastChangeTime;
    }

    /*
     * Sets the metadata last change time and switches on strict keywords and autoquote mode.
     */
    public void updateMetadataLastChangeTime(String metadataLastChangeTime) {
        // dialectName is not rebuilt here, so changes to strict keywords or autoquote are not
        // reflected in getDialectName().
        setMetadataLastChangeTime(metadataLastChangeTime);
        setStrictKeywords(true);
        setAutoQuote(true);
    }
}
