package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;

/**
 * Native metadata for the Zephyr dialect. Packages and version details are only filled in by
 * initializeNativeMetaData.
 */
public class ZephyrNativeMetaData extends NativeMetadataAdapter {

    /**
     * The expected version of this adapter
     */
    public static final int EXPECTED_VERSION = 2;

    // Key names
    public static final String PATH_KEY = "path";
    public static final String PATHS_KEY = "paths";
    public static final String IDENTITY_PATH_KEY = "identityPath";
    public static final String FIELD_LIST_KEY = "fieldList";
    public static final String FILTER_KEY = "filter";

    public static final String PAGE_SIZE_KEY = "pageSize";
    public static final String START_ROW_KEY = "startRow";
    public static final String PAGE_NUMBER_KEY = "pageNumber";
    public static final String PAGE_ROWS_KEY = "pageRows";
    public static final String NEXT_PAGE_KEY = "nextPage";
    public static final String NEXT_PARAM_KEY = "nextParam";
    public static final String TOTAL_RESULTS_KEY = "totalResults";
    public static final String HAS_MORE_KEY = "hasMore";
    public static final String CAN_RETRIEVE_KEY = "canRetrieve";

    public static final String NAME_KEY = "name";
    public static final String SINGULAR_KEY = "singular";
    public static final String PLURAL_KEY = "plural";
    public static final String DATABASE_VERSION_NUMBER_KEY = "databaseVersionNumber";
    public static final String EXPORT_NAME_KEY = "exportName";

    public static final String BULKABLE_KEY = "bulkable";
    public static final String CSV_HEADERS_KEY = "csvHeaders";

    public static final String PARAMETER_KEY = "parameter";
    public static final String MANDATORY_KEY = "mandatory";

    public static final String CONTENT_KEY = "content";
    public static final String IGNORANCE_KEY = "ignorance";
    public static final String EXTENDED_ATTRIBUTES_KEY = "extendedAttributes";

    /**
     * A parameter on a reference from which all data is to be ignored (not shown in metadata).
     */
    public static final String NO_SERVER_KEY = "noserver";

    /**
     * The database version
     */
    private String databaseVersion;
    /**
     * The version parts
     */
    private int[] versionParts;

    /**
     * 
     * @param customization The database customization
     * @param factory {@link ZephyrDialect}
     * @param props driver connection properties
     */
    public ZephyrNativeMetaData(MetaDatabase customization, AbstractDriver factory, ConnectionOptions props) {
        super(customization, factory, props);
    }

    /**
     * Obtains the type information
     *
     * @param typeCode The type code
     * @return the implementation of {@link ColumnTypeInfo}
     */
    private ColumnTypeInfo getTypeInfo(int typeCode) {
        // Every entry in the dialect's type factory must be a ColumnTypeInfo, or this cast throws
        // ClassCastException.
        return (ColumnTypeInfo)factory.getTypeFactory().findById(typeCode);
    }

    /**
     * {@inheritDoc}
     *
     * No values are unsigned.
     */
    @Override
    public Boolean getTypesUnsignedAttribute(int fieldType) {
        // Only the listed codes answer FALSE. Every other code gives null, meaning not applicable.
        // The list matches getTypeNumPrecRadix's base-10 codes.
        switch (getTypeSqlType(fieldType)) {
            default:
                return null;
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
                return Boolean.FALSE;
        }
    }

    /**
     * {@inheritDoc}
     *
     * No values are fixed precision and scale.
     */
    @Override
    public Boolean getTypeFixedPrecScale(int fieldType) {
        return Boolean.FALSE;
    }


    /**
     * {@inheritDoc}
     *
     * No values auto increment.
     */
    @Override
    public Boolean getTypeAutoIncrement(int fieldType) {
        // A primitive false, autoboxed to Boolean.FALSE.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeLocalName(int typeCode) {
        return getTypeInfo(typeCode).getLocalName();
    }


    /**
     * {@inheritDoc}
     *
     * The listed types return 0.
     */
    @Override
    public Integer getTypeMinScale(int fieldType) {
        switch (getTypeSqlType(fieldType)) {
            default:
                return null;
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
            // The same codes as the unsigned list plus 93, which also gets a minimum scale of 0.
            case 93:
                return 0;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getTypeMaxScale(int fieldType) {
        return getTypeInfo(fieldType).getScale();
    }

    /**
     * {@inheritDoc}
     *
     * The only values are 10 and binary 2.
     */
    @Override
    public Integer getTypeNumPrecRadix(int fieldType) {
        switch (getTypeSqlType(fieldType)) {
            default:
                return null;
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
                return 10;
            // Code 60 is the only one with radix 2.
            case 60:
                return 2;
        }
    }

    /**
     * {@inheritDoc}
     *
     * Taken from the column's precision or length depending on its type,
     * otherwise the type's default precision.
     */
    @Override
    public Integer getColumnPrecision(NativeField field) {
        int length;
        // A precision source of 1 uses the column precision, and 2 uses the column length. Any
        // other value uses the type's default precision.
        switch (((com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn) field).getType().getPrecisionSource()) {
            case 1:
                length = field.getPrecision();
                break;
            case 2:
                length = field.getLength();
                break;
            default:
                length = 0;
                return ((com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn) field).getType().getDefaultPrecision();
        }
        return length;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * The column's scale for the listed types, otherwise null.
     */
    @Override
    public Integer getColumnScale(NativeField field) {
        // Switches on the column's own SQL type, not the type-factory lookup used elsewhere. Codes
        // outside the list give null.
        switch (field.getSqlType().getSqlType()) {
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
            case 93:
                return field.getScale();
        }
        return null;
    }

    /**
     * @return {@link #EXPECTED_VERSION }
     */
    @Override
    public int getExpectedVersion() {
        return EXPECTED_VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRowIdColumnName() {
        // Returns "ROWID" when MapSystemColumnNames is enabled, and "id" otherwise.
        return configOptions.isEnabled("MapSystemColumnNames") ? "ROWID" : "id";
    }

    /**
     * @return the version parts
     */
    public int[] getVersionParts() {
        // Returns the internal array itself, so changes by the caller are seen here. It is null
        // until initialization.
        return versionParts;
    }

    /**
     * @return the first version part
     */
    public int getDatabaseMajorVersion() {
        // These four accessors throw if called before initialization, or if the build status gave
        // fewer than four parts.
        return versionParts[0];
    }

    /**
     * @return the second version part
     */
    public int getDatabaseMinorVersion() {
        return versionParts[1];
    }

    /**
     * @return the third version part
     */
    public int getDatabaseVersionPatch() {
        return versionParts[2];
    }

    /**
     * @return the fourth version part
     */
    public int getDatabaseVersionBuild() {
        return versionParts[3];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initializeNativeMetaData(AbstractPhoenixSession session) {
        ArrayList<MetaPackage> packages = new ArrayList<MetaPackage>();

        // The package is populated through the session before it is published with setPackages.
        // The session must be a CloudConnection.
        NativeCatalog metaPackageFromProperties = createMetaPackageFromProperties();

        ((CloudConnection) session).populateSchema(metaPackageFromProperties);
        packages.add(metaPackageFromProperties);

        setPackages(packages);

    	// Version details are read after the packages are set. If this call fails, the packages
    	// stay in place and the version fields keep their old values.
    	VersionInfo buildStatus = ((CloudConnection) session).getBuildStatus();

        versionParts = buildStatus.getVersionParts();
        databaseVersion = buildStatus.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDatabaseVersion(){
        return databaseVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNativeAdapterVersion()
    {
        return factory.getBuildNumber();
    }

    /**
     * Returns the combine reference filters with context filter flag.
     *
     * @return the combine reference filters with context filter flag
     */
    @Override
    public boolean combineReferenceFiltersWithContextFilter() {
        // Always false; reference filters are never combined with the context filter.
        return false;
    }

}
