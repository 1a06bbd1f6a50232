/*
 * Supplies the SOAP service's metadata to the generic NativeMetadata layer. Per-type column
 * attributes come from RightNowTypes tables indexed by a type code. System field names are mapped
 * to column names through one of two tables, picked by the map-system-column-names option;
 * NameMappingWriter uses this through isStandardColumn and getStandardColumnName. Static helpers
 * qualify type names from custom namespaces and strip them again. fetchMetadata keeps the
 * described object schema in the context's StreamStore under the schema name and rebuilds it when
 * it is missing or a refresh is asked for.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowAdapterOptions;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowDriver;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowSession;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataClass;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.QualifiedType;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StreamStore;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistErrors;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * metadata for the RightNow Technologies CRM SOAP web service
 */
public class RightNowMetadata extends NativeMetadata
{
    private static String revision = "$Revision$";
    public static final int MAX_DEPTH = 5;

    public static final String NAMESPACE_URL = "http://datadirect.com/cloud/native/rightnow";

    // extended properties
    public static final String NAMESPACE_KEY = "namespace";
    public static final String PRIMARY_OBJECT_KEY = "primaryObject";
    public static final String META_DATA_CLASSES_KEY = "metaDataClasses";
    public static final String META_DATA_ATTRIBUTES_KEY = "metaDataAtributes";

    /**
     * Joins a custom namespace to a type name in getQualifiedName; stripNamespace splits at its
     * first occurrence, so "ns$Thing" gives "Thing".
     */
    public static final String NAME_SEPARATOR = "$";

    public static final String CAN_RETRIEVE_KEY = "canRetrieve";
    public static final String IS_DEPRECATED_KEY = "isDepricated";
    public static final String MAX_LENGTH_KEY = "maxLength";

    public static final String MAX_VALUE_KEY = "maxValue";
    public static final String MIN_VALUE_KEY = "minValue";
    public static final String PATTERN_KEY = "pattern";
    public static final String USAGE_ON_CREATE_KEY = "usageOnCreate";
    public static final String USAGE_ON_DESTROY_KEY = "usageOnDestroy";
    public static final String USAGE_ON_GET_KEY = "usageOnGet";
    public static final String USAGE_ON_UPDATE_KEY = "usageOnUpdate";
    public static final String CUSTOM_KEY = "custom";
    public static final String QUALIFIED_KEY = "qualified";

    private static final String ID_COLUMN = "ID";

    public static final String CUSTOM_FIELDS_PREFIX = "CustomFields.";
    /**
     * Equals 13, the index just past "CustomFields."; NameMappingWriter starts its search for the
     * next dot there.
     */
    protected static final int CUSTOM_FIELDS_PREFIX_LENGTH = CUSTOM_FIELDS_PREFIX.length();

    // system column names with the SYS_ prefix
    static final String ROW_ID_COLUMN = "ROWID";
    static final String SYS_LOOKUP_NAME_COLUMN = "SYS_LOOKUPNAME";
    static final String SYS_CREATED_TIME_COLUMN = "SYS_CREATEDTIME";
    static final String SYS_UPDATED_TIME_COLUMN = "SYS_UPDATEDTIME";
    static final String SYS_CREATED_BY_ACCOUNT_ID_COLUMN = "SYS_CREATEDBYACCOUNT_ID";
    static final String SYS_UPDATED_BY_ACCOUNT_ID_COLUMN = "SYS_UPDATEDBYACCOUNT_ID";

    // system column names
    static final String ID_ATTRIBUTE = "ID";
    static final String LOOKUP_NAME_COLUMN = "LOOKUPNAME";
    static final String CREATED_TIME_COLUMN = "CREATEDTIME";
    static final String UPDATED_TIME_COLUMN = "UPDATEDTIME";
    static final String CREATED_BY_ACCOUNT_ID_COLUMN = "CREATEDBYACCOUNT_ID";
    static final String UPDATED_BY_ACCOUNT_ID_COLUMN = "UPDATEDBYACCOUNT_ID";

    // system field names
    static final String ID_FIELD = "ID";
    static final String LOOKUP_NAME_ATTRIBUTE = "LookupName";
    static final String CREATED_TIME_ATTRIBUTE = "CreatedTime";
    static final String UPDATED_TIME_ATTRIBUTE = "UpdatedTime";
    static final String CREATED_BY_ACCOUNT_ID_ATTRIBUTE = "CreatedByAccount.ID";
    static final String UPDATED_BY_ACCOUNT_ID_ATTRIBUTE = "UpdatedByAccount.ID";

    private RightNowAdapterOptions settings;
    private boolean useRowId;

    /**
     * Maps each system field name to its plain column name. Its keys also decide isStandardColumn
     * in both naming modes, and ROWID_COLUMN_NAMES has the same six keys, so either table returns
     * a value for any accepted name.
     */
    private static final HashMap<String, String> STANDARD_COLUMN_NAMES;

    static
    {
        STANDARD_COLUMN_NAMES = new HashMap<String, String>();
        STANDARD_COLUMN_NAMES.put(ID_ATTRIBUTE, ID_FIELD);
        STANDARD_COLUMN_NAMES.put(LOOKUP_NAME_ATTRIBUTE, LOOKUP_NAME_COLUMN);
        STANDARD_COLUMN_NAMES.put(CREATED_TIME_ATTRIBUTE, CREATED_TIME_COLUMN);
        STANDARD_COLUMN_NAMES.put(UPDATED_TIME_ATTRIBUTE, UPDATED_TIME_COLUMN);
        STANDARD_COLUMN_NAMES.put(CREATED_BY_ACCOUNT_ID_ATTRIBUTE, CREATED_BY_ACCOUNT_ID_COLUMN);
        STANDARD_COLUMN_NAMES.put(UPDATED_BY_ACCOUNT_ID_ATTRIBUTE, UPDATED_BY_ACCOUNT_ID_COLUMN);
    }

    private static final HashMap<String, String> ROWID_COLUMN_NAMES;

    static
    {
        ROWID_COLUMN_NAMES = new HashMap<String, String>();
        ROWID_COLUMN_NAMES.put(ID_ATTRIBUTE, ROW_ID_COLUMN);
        ROWID_COLUMN_NAMES.put(LOOKUP_NAME_ATTRIBUTE, SYS_LOOKUP_NAME_COLUMN);
        ROWID_COLUMN_NAMES.put(CREATED_TIME_ATTRIBUTE, SYS_CREATED_TIME_COLUMN);
        ROWID_COLUMN_NAMES.put(UPDATED_TIME_ATTRIBUTE, SYS_UPDATED_TIME_COLUMN);
        ROWID_COLUMN_NAMES.put(CREATED_BY_ACCOUNT_ID_ATTRIBUTE, SYS_CREATED_BY_ACCOUNT_ID_COLUMN);
        ROWID_COLUMN_NAMES.put(UPDATED_BY_ACCOUNT_ID_ATTRIBUTE, SYS_UPDATED_BY_ACCOUNT_ID_COLUMN);
    }

    /**
     * Static, so it is shared by every instance. It keeps each registered namespace once, in
     * first-seen order, and contains() is a linear scan.
     */
    static final ArrayList<String> visitedNamespaces = new ArrayList<String>();

    static final ArrayList<String> RESERVED_SCHEMAS = new ArrayList<String>();

    static
    {
        RESERVED_SCHEMAS.add("RIGHTNOW");
        RESERVED_SCHEMAS.add("PUBLIC");
        RESERVED_SCHEMAS.add("INFORMATION_SCHEMA");
    }

    public RightNowMetadata(RightNowDriver adapter, RightNowAdapterOptions settings)
    {
        this.settings = settings;
        // Only the option value 1 selects the ROWID/SYS_ names; any other value keeps the plain
        // names.
        useRowId = (settings.getMapSystemColumnNames() == 1);
    }

    /**
     * creates a table metadata instance
     *
     * @return the new table metadata
     */
    @Override
    protected MetaDataObject createTable()
    {
        return new RightNowObjectMetadata(this);
    }

    @Override
    public int getMaxNameLength()
    {
        return RightNowTypes.maxNameLength();
    }

    @Override
    public int getColumnType(int flags)
    {
        return RightNowTypes.sqlType(flags);
    }

    @Override
    public String getColumnName(int flags)
    {
        return RightNowTypes.typeName(flags);
    }

    @Override
    public int getColumnScale(int flags)
    {
        return RightNowTypes.scale(flags);
    }

    /**
     * This method and the table lookups below use flags directly as an array index; a value
     * outside the arrays throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Integer getColumnPrecision(int flags)
    {
        return RightNowTypes.PRECISIONS[flags];
    }

    @Override
    public Integer getColumnLength(int flags)
    {
        return RightNowTypes.LENGTHS[flags];
    }

    @Override
    public String getColumnDefault(int flags)
    {
        return null;
    }

    @Override
    public Boolean isColumnNullable(int flags)
    {
        return RightNowTypes.NULLABLE_FLAGS[flags];
    }

    @Override
    public Boolean isColumnAutoIncrement(int flags)
    {
        // Compares the value from getColumnScale against java.sql.Types codes: it returns FALSE
        // for DECIMAL, INTEGER, BIGINT and DOUBLE, and null, meaning unknown, for everything else.
        switch (getColumnScale(flags))
        {
            default:
                break;

            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DOUBLE:
                return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public Boolean isColumnReadOnly(int flags)
    {
        return RightNowTypes.READ_ONLY_FLAGS[flags];
    }

    @Override
    public Boolean isColumnSearchable(int flags)
    {
        return RightNowTypes.SEARCHABLE_FLAGS[flags];
    }

    @Override
    public String getColumnRemarks(int flags)
    {
        return getColumnName(flags);
    }

    @Override
    public Integer getColumnOrdinal(int flags)
    {
        switch (getColumnScale(flags))
        {
            default:
                break;

            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.DOUBLE:
            case Types.TIMESTAMP:
                return 0;
        }
        return null;
    }

    @Override
    public Integer getColumnDisplaySize(int flags)
    {
        // Gives 18 for DECIMAL and DOUBLE, 0 for BIGINT, INTEGER and TIMESTAMP, and null for other
        // codes.
        switch (getColumnScale(flags))
        {
            default:
                break;

            case Types.BIGINT:
            case Types.INTEGER:
                return 0;

            case Types.DECIMAL:
            case Types.DOUBLE:
                return 18;

            case Types.TIMESTAMP:
                return 0;
        }
        return null;
    }

    @Override
    public Integer getColumnPosition(int flags)
    {
        switch (getColumnScale(flags))
        {
            default:
                break;

            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.DOUBLE:
                // Numeric codes report 10, boxed through NumberFactory; other codes report null.
                return NumberFactory.create(10);
        }
        return null;
    }

    @Override
    public Integer getColumnFlags(int flags)
    {
        return NumberFactory.create(RightNowTypes.FLAGS[flags]);
    }

    @Override
    public Integer getSqlType(MetaDataAttribute column)
    {
        int category, type = column.getDataType(), value = 0;
        // The category of the column's data type picks the source: 1 gives the column's precision,
        // 2 its scale, 3 the fixed precision from the type table, and any other category leaves
        // value at 0.
        switch (category = RightNowTypes.CATEGORIES[type])
        {
            case 1:
                value = column.getPrecision();
                break;
            case 2:
                value = column.getScale();
                break;
            case 3:
                value = RightNowTypes.PRECISIONS[type];
                break;
        }
        return value;
    }

    @Override
    public Integer getJavaType(MetaDataAttribute file)
    {
        // Numeric and TIMESTAMP JDBC types report the column's decimal digits; every other type
        // reports null.
        switch (file.getJdbcType())
        {
            default:
                break;

            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.DOUBLE:
            case Types.TIMESTAMP:
                return file.getDecimalDigits();
        }
        return null;
    }

    @Override
    public int getSupportedVersion()
    {
        return 5;
    }

    @Override
    public String getProductName()
    {
        // Follows the same option as the system column names: "ROWID" in ROWID mode, otherwise
        // "ID".
        return useRowId ? RightNowMetadata.ROW_ID_COLUMN : RightNowMetadata.ID_COLUMN;
    }

    final boolean isStandardColumn(String column)
    {
        return STANDARD_COLUMN_NAMES.containsKey(column);
    }

    /**
     * For "CreatedTime" this gives "CREATEDTIME", or "SYS_CREATEDTIME" in ROWID mode. A
     * non-standard name gives null, so callers check isStandardColumn first.
     */
    final String getStandardColumnName(String name)
    {
        return (useRowId ? ROWID_COLUMN_NAMES : STANDARD_COLUMN_NAMES).get(name);
    }


    /**
     * Fetches the database metadata
     *
     * @param adapter    the correct JDBC adapter
     * @param name       the schema name that should be fetched.
     * @param sqlContext the context needed to run SQL
     * @param refresh    if true, the metadata will be refreshed.
     * @param hints      if not null, the metadata will be refreshed as well.
     * @throws SchemaException
     */
    @Override
    public boolean fetchMetadata(AbstractCloudAdapter adapter, String name, SqlContext sqlContext, boolean refresh, HashMap<String, Integer> hints) throws SchemaException
    {
        RightNowSession connection = (RightNowSession) adapter;
        StreamStore store = sqlContext.getStreamStore();
        boolean isCached;

        try
        {
            // A failed existence check is logged and treated as not cached, so the schema is
            // described again instead of failing.
            isCached = store.exists(name);
        } catch (IOException e)
        {
            PersistErrors.logIoError(name, e);
            isCached = false;
        }

        boolean dirty = false;
        List classes = null;
        OutputStream out = null;

        try
        {
            // A cached copy is dropped when refresh is set or hints is non-null; otherwise it is
            // reused and nothing is fetched.
            if (isCached && (refresh || hints != null)) // hints also force a refresh
            {
                store.remove(name);
                isCached = false;
            }

            HashSet<String> mapObjects = new HashSet<String>();
            if (!isCached)
                classes = connection.describeObjects(mapObjects);
            if (classes != null)
            {
                try
                {
                    RightNowMetadataWriter writer = new RightNowMetadataWriter(this, settings.getCustomObjectPackages(), mapObjects, connection, settings);
                    out = store.openOutput(name);
                    writer.writeDocument(classes, out);
                    // out is cleared only after a successful close, so the finally block can tell
                    // a completed write from a failed one.
                    out.close();
                    out = null;
                    dirty = true;
                } finally
                {
                    // After a failed write, the stream is closed and the partly written entry is
                    // removed, so the next call rebuilds it instead of reading a truncated
                    // document.
                    if (out != null)
                    {
                        out.close();
                        store.remove(name);
                    }
                }
            }
            // True only when a new schema document was written to the store during this call.
            return dirty;
        } catch (FileNotFoundException ex)
        {
            throw new SchemaException(ex, ErrorFactory.errorMessage(98), 98);
        } catch (IOException ex)
        {
            throw new SchemaException(ex, ErrorFactory.errorMessage(98), 98);
        }
    }

    @Override
    public String getCatalogName()
    {
        return "v1_4";
    }

    @Override
    public String getSchemaName()
    {
        return RightNowDriver.buildId;
    }

    public int getSoapSqlType(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataAttribute parent)
    {
        DataType type = parent.getDataType();
        Long maxLength = parent.getMaxLength();
        return RightNowTypes.sqlTypeFor(type, maxLength);
    }

    public int getSoapFieldSqlType(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataAttribute parent)
    {
        DataType type = parent.getDataType();
        // A field typed OBJECT whose type name is base64Binary is treated as BASE_64_BINARY before
        // the SQL type lookup.
        if (type == DataType.OBJECT && parent.getDataTypeName().equals("base64Binary"))
            type = DataType.BASE_64_BINARY;
        return RightNowTypes.sqlTypeFor(type);
    }

    public static boolean isCustomNamespace(String namespace)
    {
        // Null is never custom; any other namespace is custom unless it is one of the five
        // built-in v1_4 service namespaces listed here.
        return namespace != null
                && !namespace.equals("urn:base.ws.rightnow.com/v1_4")
                && !namespace.equals("urn:generic.ws.rightnow.com/v1_4")
                && !namespace.equals("urn:metadata.ws.rightnow.com/v1_4")
                && !namespace.equals("urn:nullfields.ws.rightnow.com/v1_4")
                && !namespace.equals("urn:objects.ws.rightnow.com/v1_4");
    }

    public static boolean isObjectsNamespace(String namespace)
    {
        // Unlike isCustomNamespace, this and isBaseNamespace call equals on the argument, so the
        // namespace must not be null.
        return namespace.equals("urn:objects.ws.rightnow.com/v1_4");
    }

    public static boolean isBaseNamespace(String namespace)
    {
        return namespace.equals("urn:base.ws.rightnow.com/v1_4");
    }

    public static String getQualifiedName(QualifiedType qname)
    {
        String qualifiedName = qname.getTypeName();
        String namespace = qname.getNamespace();
        // A type "Thing" from custom namespace "X" becomes "X$Thing"; types from built-in
        // namespaces keep their bare name.
        if (isCustomNamespace(namespace))
            qualifiedName = namespace + NAME_SEPARATOR + qualifiedName;
        return qualifiedName;
    }

    public static String stripNamespace(String fullName)
    {
        int pos = fullName.indexOf(NAME_SEPARATOR);
        return (pos != -1) ? fullName.substring(pos + 1) : fullName;
    }

    /*
     * Checks whether the attribute is the CustomFields property of type GenericObject.
     */
    public static boolean isCustomFieldsProperty(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.MetaDataAttribute attribute)
    {
        return "GenericObject".equals(attribute.getDataTypeName()) && attribute.getName().equals("CustomFields");
    }

    public static MetaDataClass lookupSoapType(HashMap<String, MetaDataClass> soapTypes, String proposedName)
    {
        if (soapTypes != null)
        {
            // Converts the two upper-case proposed names to the map's mixed-case keys; other names
            // are looked up as given, and a missing key or a null map gives null.
            if (proposedName.equals("NAMED_ID"))
                proposedName = "NamedID";
            else if (proposedName.equals("NAMED_ID_LIST"))
                proposedName = "NamedIDList";
            return soapTypes.get(proposedName);
        }
        return null;
    }

    @Override
    public int getRefreshMode()
    {
        return 4;
    }

    @Override
    public void setRefreshMode(int mode) throws SchemaException
    {
        // Modes 0, 1 and 4 are accepted and change nothing, since getRefreshMode always reports 4;
        // any other mode raises error 87 naming REFRESH_MODE.
        switch (mode)
        {
            default:
                throw ErrorFactory.createError(87, new Object[]{"REFRESH_MODE"});
            case 0:
            case 1:
            case 4:
                break;
        }
    }

    @Override
    public boolean isColumnSupported(TableMetadata table) throws SchemaException
    {
        RightNowObjectMetadata clazz = (RightNowObjectMetadata) table.getOptions();
        // Only standard objects that do not span multiple classes report true.
        if (!clazz.isCustom() && !clazz.hasMultipleClasses())
            return true;

        return false;
    }

    @Override
    public boolean isUniqueNames()
    {
        return false;
    }

    @Override
    public boolean isKeyEnforced()
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    /**
     * Adds a namespace only on its first registration, so duplicates are ignored.
     */
    static void registerNamespace(String namespace)
    {
        if (!visitedNamespaces.contains(namespace))
            visitedNamespaces.add(namespace);
    }
}
