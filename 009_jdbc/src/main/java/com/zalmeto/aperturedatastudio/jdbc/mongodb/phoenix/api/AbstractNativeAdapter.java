package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.api.MetadataAPI;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObjectStore;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrNativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The AbstractNativeAdapter class extends {@link AbstractNativeMetaData} to implement the core
 * functionality of a MetaDataAPI that loads metadata as native objects.
 */
public abstract class AbstractNativeAdapter extends AbstractNativeMetaData
        implements MetadataAPI {

    protected final DriverApiBase factory;
    protected final ConnectionOptions configOptions;
    protected String baseUri;
    protected int fixedRetryDelay;
    protected Map<String, String> connectionProperties = null;
    protected Map<Integer, List<RestAction>> restActionMap = null;

    /** The name of the delete flag attribute. */
    public static final String deleteFlagAttribute = "deleteFlag";
    /** The name of the timestamp attribute. */
    public static final String timestampAttribute = "timestamp";
    /** The name of the formatting attribute. */
    public static final String formattingAttribute = "formatting";
    /** The name of the regex attribute. */
    public static final String regexAttribute = "regex";
    /** The name of the 'base' attribute. */
    public static final String baseAttribute = "base";
    /** The base name of the 'conn' attributes. */
    public static final String connAttribute = "conn";
    /** The name of the 'delay' attribute. */
    public static final String delayAttribute = "delay";
    /** The name of the 'echoed' attribute. */
    public static final String echoedAttribute = "echoed";
    /** The name of the 'notKey' attribute. */
    public static final String notKeyAttribute = "notKey";
    /** The name of the 'header' attribute. */
    public static final String headerAttribute = "header";

    /** The namespace URI for the zephyr extensions. */
    public static final String zephyrNamespaceUri = "http://datadirect.com/cloud/native/zephyr";
    /** The namespace prefix for zephyr extensions. */
    public static final String zephyrNamespacePrefix = "z";

    /**
     * Constructor specified by {@link AbstractNativeMetaData#AbstractNativeMetaData(MetaDatabase)}
     * that is extended to perform configuration.
     * @param db - the parent MetaDatabase instance.
     * @param factory - the driver factory that created the adapter.
     * @param configOptions - the driver configuration options.
     */
    public AbstractNativeAdapter(MetaDatabase db, DriverApiBase factory,
            ConnectionOptions configOptions) {
        super(db);
        this.factory = factory;
        this.configOptions = configOptions;
        this.baseUri = null;
        this.fixedRetryDelay = -1;
    }

    /**
     * Get the factory that created the adapter.
     * @return the factory instance.
     */
    public final DriverApiBase getFactory() {
        return this.factory;
    }

    /**
     * Get the database configuration properties.
     * @return the ConnectionOptions instance for the API.
     */
    public final ConnectionOptions getConfigOptions() {
        return this.configOptions;
    }

    /**
     * Get the base URI.
     * @return the base URI (may be null).
     */
    public final String getBaseUri() {
        return this.baseUri;
    }

    /**
     * Set the base URI.
     * @param uri - the base URI or null.
     */
    public void setBaseURI(String uri) {
        this.baseUri = uri;
    }

    /**
     * Set the fixed delay in milliseconds between retries of a native query. Negative values are
     * stored as -1, meaning the default delay is used.
     * @param delay - the fixed delay in milliseconds.
     */
    public void setFixedRetryDelay(int delay) {
        // Any negative delay collapses to -1, the unset marker.
        this.fixedRetryDelay = Math.max(-1, delay);
    }

    /**
     * Get the fixed retry delay. The value defaults to 1000 when none has been set.
     * @return the fixed retry delay.
     */
    public int getFixedRetryDelay() {
        // Unset falls back to 1000 ms.
        return this.fixedRetryDelay >= 0 ? this.fixedRetryDelay : 1_000;
    }

    /**
     * Override to add the zephyr namespace and the 'base', 'delay' and 'conn' attributes of the
     * root element.
     */
    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeNamespace(AbstractNativeAdapter.zephyrNamespacePrefix,
                AbstractNativeAdapter.zephyrNamespaceUri);
        // Empty and null base URIs are both omitted, and parsing maps an empty value back to null.
        if (!StringUtils.isEmpty(this.baseUri)) {
            writer.writeAttribute(AbstractNativeAdapter.baseAttribute, this.baseUri);
        }
        // -1 means unset, so the 1000 ms default is never written and reads back as unset.
        if (this.fixedRetryDelay >= 0) {
            writer.writeAttribute(AbstractNativeAdapter.delayAttribute,
                    Integer.toString(this.fixedRetryDelay));
        }
        if (this.connectionProperties != null) {
            int a = 0;
            // HashMap iteration order is unspecified, so the numbering may differ between writes
            // of the same properties.
            for (Map.Entry<String, String> pair : this.connectionProperties.entrySet()) {
                // Attributes are numbered conn1, conn2, ... without gaps, matching the parse loop
                // that stops at the first missing number. Each holds key:value and the reader
                // splits at the first colon, so keys must not contain a colon while values may.
                writer.writeAttribute(AbstractNativeAdapter.connAttribute + ++a,
                        pair.getKey() + ':' + pair.getValue());
            }
        }
    }

    /**
     * Override to persist the RESTful extensions of the root element.
     */
    @Override
    protected void persistNativeElements(XMLStreamWriter writer) throws XMLStreamException {
        if (this.restActionMap != null) {
            // Each action is written together with the packed type-and-code key it is stored
            // under.
            for (Map.Entry<Integer, List<RestAction>> entry : this.restActionMap.entrySet()) {
                for (RestAction action : entry.getValue()) {
                    action.write(writer, entry.getKey());
                }
            }
        }
    }

    /**
     * Override to parse the 'base', 'delay' and 'conn' attributes of the root element.
     */
    @Override
    public void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
        super.parseNativeAttributes(reader);
        final String baseUri =
                reader.getAttributeValue(null, AbstractNativeAdapter.baseAttribute);
        this.baseUri = StringUtils.isEmpty(baseUri) ? null : baseUri;
        // A missing delay attribute restores -1, the unset marker.
        this.fixedRetryDelay = getAttributeValue(reader, null, AbstractNativeAdapter.delayAttribute,
                -1);
        // Reads conn1, conn2, ... until the first missing number, splitting each value at its
        // first colon into key and value.
        for (int a = 1; true; a++) {
            final String pair = reader.getAttributeValue(null, AbstractNativeAdapter.connAttribute
                    + a);
            if (pair == null) {
                break;
            }
            final int colon = pair.indexOf(':');
            setConnectionProperty(pair.substring(0, colon), pair.substring(colon + 1));
        }
    }

    /**
     * Overridden to parse the zephyr extension elements.
     */
    @Override
    protected boolean parseCustomElement(XMLStreamReader reader) throws XMLStreamException {
        // Returning false leaves any other element to the caller.
        if (!(reader.getLocalName().equals("Action"))) {
            return false;
        }
        // A missing code attribute reads as 0.
        final int client = getAttributeValue(reader, null, "code", 0);
        // valueOf throws IllegalArgumentException when the operation name matches no RequestType
        // constant, and NullPointerException when the attribute is missing.
        final int method =
                RequestType.valueOf(reader.getAttributeValue(null, "operation")).ordinal();
        // The map is created on the first Action element.
        if (this.restActionMap == null) {
            this.restActionMap = new HashMap<>();
        }
        // The map key packs the request type and code as ordinal * 1000 + code. For example,
        // ordinal 2 with code 404 gives 2404. Keys stay distinct only while the code lies in 0 to
        // 999, and actions sharing a key are kept in document order.
        List<RestAction> list = this.restActionMap.get(method * 1000 + client);
        if (list == null) {
            list = new LinkedList<>();
            this.restActionMap.put(method * 1000 + client, list);
        }
        list.add(RestAction.read(reader));
        // Consume events up to the closing Action tag, so the caller resumes after this element
        // rather than inside it.
        while (reader.next() != XMLStreamConstants.END_ELEMENT
                || !reader.getLocalName().equals("Action")) {
            // skip to the end of the Action element
        }
        return true;
    }

    /**
     * Set a connection property for the adapter. These values are stored and retrieved with no
     * validation.
     * @param key - the unique key of the property.
     * @param value - the value of the property, or null to remove it.
     */
    public void setConnectionProperty(String key, String value) {
        // Removing first also drops any indexed entries key[0], key[1], ..., so switching between
        // a single value and an array leaves no stale entries.
        removeConnectionProperty(key);
        // A null value therefore only removes the property.
        if (value == null) {
            return;
        }
        if (this.connectionProperties == null) {
            this.connectionProperties = new HashMap<>();
        }
        this.connectionProperties.put(key, value);
    }

    /**
     * Set a collection of connection properties for the adapter. These values are stored and
     * retrieved with no validation. Null entries are skipped.
     * @param key - the unique key identifying the property.
     * @param values - the values of the property.
     */
    public void setConnectionProperty(String key, String[] values) {
        // A null or empty array just removes the property.
        removeConnectionProperty(key);
        if ((values == null) || (values.length == 0)) {
            return;
        }
        // The index advances only for stored values, so indices stay contiguous. For example,
        // {"a", null, "b"} stores key[0]=a and key[1]=b, which the read loop relies on.
        int i = 0;
        for (String value : values) {
            if (value == null) {
                continue;
            }
            setConnectionProperty(key + '[' + (i++) + ']', value);
        }
    }

    /**
     * Get and return a meta-data connection property.
     * @param key - the unique identifier for the property.
     * @return the value (a String array if an array of values was set, that is, the {@code key +
     *         "[0]"} lookup succeeded).
     */
    @Override
    public Object getConnectionProperty(String key) {
        if (this.connectionProperties == null) {
            return null;
        }
        final String single = this.connectionProperties.get(key);
        // A plain value takes precedence over indexed ones.
        if (single != null) {
            return single;
        }
        String next = this.connectionProperties.get(key + "[0]");
        if (next == null) {
            return null;
        }
        final ArrayList<String> list = new ArrayList<>();
        int i = 1;
        // Collect key[0], key[1], ... up to the first missing index. A single-element array still
        // comes back as String[].
        while (next != null) {
            list.add(next);
            next = this.connectionProperties.get(key + '[' + i + ']');
            i++;
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Determine if the requested property has been set for the API.
     * @param key - the requested property.
     * @return true if the named property has been set.
     * @see #getConnectionProperty(String)
     */
    public boolean hasConnectionProperty(String key) {
        // True for either the plain or the indexed form, matching what getConnectionProperty can
        // return.
        return (this.connectionProperties != null)
                && (this.connectionProperties.containsKey(key) || (this.connectionProperties
                        .containsKey(key + "[0]")));
    }

    /**
     * Remove a named property.
     * @param key - the name of the property to remove.
     */
    private void removeConnectionProperty(String key) {
        if (this.connectionProperties == null) {
            return;
        }
        this.connectionProperties.remove(key);
        // Iterate over a copy of the key set, since removing from the map while iterating its own
        // key set would throw ConcurrentModificationException.
        for (String k : new java.util.HashSet<>(this.connectionProperties.keySet())) {
            // Matches any key that starts with key plus '[', not only numeric indices.
            if (k.startsWith(key + '[')) {
                this.connectionProperties.remove(k);
            }
        }
        // An empty map is dropped so that null always means no properties, which the persist and
        // lookup methods test for.
        if (this.connectionProperties.size() == 0) {
            this.connectionProperties = null;
        }
    }

    /**
     * Build the native package from the factory properties, adding an object for each property
     * key ending in {@code *path1}, {@code *virtual}, {@code *view} or {@code *bulk}. View
     * definitions are registered as pending views.
     * @return the new package.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected MetaObjectRegistry createMetaPackageFromProperties() {
        MetaObjectRegistry registry = (MetaObjectRegistry) createNativePackage();
        registry.setName(this.factory.getDriver().toUpperCase());
        List objects = new ArrayList<>();
        // Views from earlier calls are discarded. pendingViewNames is left as is, but
        // hasPendingView checks pendingViews first, and addPendingView recreates both together.
        this.pendingViews = null;
        for (Map.Entry<?, ?> entry : this.factory.getProperties().entrySet()) {
            String key = (String) entry.getKey();
            if (!key.endsWith("*path1") && !key.endsWith("*virtual") && !key.endsWith("*view")
                    && !key.endsWith("*bulk")) {
                continue;
            }
            // The object name is the text before the first '*', so "orders*view" gives "orders".
            String name = key.substring(0, key.indexOf('*'));
            ZephyrNativeMetaObject object = new ZephyrNativeMetaObject(registry,
                    this.factory.getProperties(), name);
            // Only *view keys register a pending view, using the property value as the SQL
            // definition.
            if (key.endsWith("*view")) {
                addPendingView(name, (String) entry.getValue());
                object.setTableType(TableType.VIEW);
            }
            objects.add(object);
        }
        if (!objects.isEmpty()) {
            registry.addMetaObjects(objects);
        }
        return registry;
    }

    /** Pending view definitions keyed by view name. */
    private Map<String, String> pendingViews = null;
    private Set<String> pendingViewNames = null;

    /**
     * Get a copy of the pending views.
     * @return all pending views as a map of view name to definition, or null for none.
     */
    public final Map<String, String> getPendingViews() {
        if (this.pendingViews == null) {
            return null;
        }
        // Returns a copy in insertion order, so callers cannot change the pending set.
        final Map<String, String> result = new LinkedHashMap<>();
        result.putAll(this.pendingViews);
        return result;
    }

    /**
     * Add a pending view definition.
     * @param viewName - the name of the pending view to be created.
     * @param viewDef - the text of the SQL definition for the view.
     */
    public final void addPendingView(String viewName, String viewDef) {
        if (this.pendingViews == null) {
            this.pendingViews = new LinkedHashMap<>();
            this.pendingViewNames = new HashSet<>();
        }
        this.pendingViews.put(viewName, viewDef);
        // Names are stored upper-cased for the case-insensitive lookup in hasPendingView, while
        // the definitions map keeps the name as given.
        this.pendingViewNames.add(viewName.toUpperCase());
    }

    /**
     * Determine if the specified name has a pending definition (case-insensitive).
     * @param name - the name to be checked against pending view definitions.
     * @return true if a pending definition exists, else false.
     */
    public final boolean hasPendingView(String name) {
        // pendingViewNames is created together with pendingViews, so this null check covers both.
        return (this.pendingViews != null) && this.pendingViewNames.contains(name.toUpperCase());
    }

    /**
     * Create an empty native package for this adapter.
     * @return the new empty MetaObjectStore instance.
     */
    @Override
    protected MetaObjectStore createNativePackage() {
        return new MetaObjectRegistry(this);
    }

    /**
     * Get the number of native types supported by the factory.
     * @return the number of native data types, or 0 when there is no factory.
     */
    @Override
    public int getNativeTypeCount() {
        // The other type lookups below require a non-null factory.
        if (this.factory == null) {
            return 0;
        }
        return this.factory.getTypeFactory().getCount();
    }

    /**
     * Get the external native type name for the specified type.
     * @param index - the index of the type.
     * @return the external type name of the specified type.
     */
    @Override
    public String getNativeTypeName(final int index) {
        return this.factory.getTypeFactory().getType(index).getExternalNativeName();
    }

    /**
     * Get the number of type IDs, which equals the number of native types.
     */
    @Override
    public int getTypeIdCount() {
        return getNativeTypeCount();
    }

    /**
     * Get the type ID for the type number, which is the number itself.
     */
    @Override
    public int getTypeId(int typeNum) {
        // Type IDs are the type factory indices themselves, which is why getTypeIdCount equals
        // getNativeTypeCount.
        return typeNum;
    }

    /**
     * Get the internal native name of the type.
     */
    @Override
    public String getTypeName(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getInternalNativeName();
    }

    /**
     * Get the SQL type of the native type.
     * @param typeNum - the type ID to be mapped.
     * @return the SQL type number.
     */
    @Override
    public int getTypeSqlType(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getSqlType();
    }

    /**
     * Get the Java type of the native type.
     * @param typeID the data type ID to be mapped.
     * @return the Java type of the data type.
     */
    public int getJavaType(int typeID) {
        return this.factory.getTypeFactory().getType(typeID).getJavaType();
    }

    /**
     * Get the data type descriptor of the native type.
     * @param typeID The ID of the data type.
     * @return A DataType instance describing the data type.
     */
    public DataType getPxSqlType(int typeID) {
        return this.factory.getTypeFactory().getType(typeID).getPxSqlType();
    }

    /**
     * Get the JDBC precision of the specified type.
     * @param typeNum - the index of the native type.
     * @return the precision of the data type.
     */
    @Override
    public Integer getTypePrecision(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getJDBCPrecision();
    }

    /**
     * Get whether the type allows nulls: 1 if nullable, else 0.
     * @param typeNum - the type number of the native data type being tested.
     * @return whether the native type allows nulls.
     */
    @Override
    public Integer getTypeNullable(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).isNullable() ? 1 : 0;
    }

    /**
     * Get the creation parameters of the type; none are reported.
     * @param typeNum - the index for the native type.
     * @return {@code null}.
     */
    @Override
    public String getTypeCreateParams(int typeNum) {
        return null;
    }

    /**
     * Get whether this data type is case sensitive.
     * @param typeNum - the index of the native type.
     */
    @Override
    public Boolean getTypeCaseSensitive(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).isCaseSensitive();
    }

    /**
     * Get whether this data type is unsigned.
     * @param typeNum - the index of the native type.
     * @return whether the type is for unsigned data.
     */
    @Override
    public Boolean getTypesUnsignedAttribute(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getUnsignedAttributes();
    }

    /**
     * Get whether this data type uses fixed precision and scale; always {@code false}.
     * @param typeNum - the index of the native type.
     * @return {@code false}.
     */
    @Override
    public Boolean getTypeFixedPrecScale(int typeNum) {
        return Boolean.FALSE;
    }

    /**
     * Get whether this data type is auto-incremented.
     * @return whether the type auto-increments.
     */
    @Override
    public Boolean getTypeAutoIncrement(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).isAutoIncrement();
    }

    /**
     * Get localized version of type name. Returns {@link #getNativeTypeName(int)}.
     */
    @Override
    public String getTypeLocalName(int typeNum) {
        return getNativeTypeName(typeNum);
    }

    /**
     * Get the minimum scale that is supported for this type.
     * @param typeNum - the index of the native type.
     * @return the minimum scale.
     */
    @Override
    public Integer getTypeMinScale(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getMinScale();
    }

    /**
     * Get the maximum scale that is supported for this type.
     * @param typeNum - the index of the native type.
     * @return the maximum scale.
     */
    @Override
    public Integer getTypeMaxScale(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getMaxScale();
    }

    /**
     * Get the value of NUM PREC RADIX for the type.
     * @param typeNum - the index of the native type.
     * @return the value for NUM PREC RADIX or {@code null}.
     */
    @Override
    public Integer getTypeNumPrecRadix(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getPrecisionRadix();
    }

    /**
     * Get the rank of this data type.
     */
    @Override
    public Integer getTypeRank(int typeNum) {
        return this.factory.getTypeFactory().getType(typeNum).getRank();
    }

    /**
     * Override from {@link AbstractNativeMetaData} to return the length when the field has no
     * precision.
     */
    @Override
    public Integer getColumnPrecision(MetaField field) {
        // A precision of 0 means none, so the length is reported instead.
        return field.getPrecision() == 0 ? field.getLength() : field.getPrecision();
    }

    /**
     * Override from {@link AbstractNativeMetaData} to return the scale for numeric and time types,
     * else null.
     */
    @Override
    public Integer getColumnScale(MetaField field) {
        // Only the listed SQL types report a scale, and all others give null.
        switch (field.getSqlType()) {
            case Types.TINYINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.DOUBLE:
            case 25:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return NumericValues.toInteger(field.getScale());
            default:
                return null;
        }
    }

    /**
     * Use the SQL type to return the literal prefix to be used to quote the given type.
     */
    @Override
    public String getLiteralPrefix(int typeNum) {
        int sql = getTypeSqlType(typeNum);
        SqlTypes st = SqlTypes.fromSqlType(sql);
        switch (sql) {
            // Date and time types get a typed prefix. Their closing quote comes from
            // getLiteralSuffix, which returns "'" for date-time types.
            case (Types.DATE):
                return "DATE '";

            case (Types.TIME):
            case (Types.TIME_WITH_TIMEZONE):
                return "TIME '";

            case (Types.TIMESTAMP):
            case (Types.TIMESTAMP_WITH_TIMEZONE):
                return "TIMESTAMP '";

            default:
                // Binary literals open with X' and close with the suffix's single quote.
                if (st.isBinary()) {
                    return "X'";
                }
                // No special prefix, so use the suffix: a quote for quoted types, else null.
                return getLiteralSuffix(typeNum);
        }
    }

    /**
     * Use the SQL type to return the literal suffix to be used to end the literal of that type.
     */
    @Override
    public String getLiteralSuffix(int typeNum) {
        SqlTypes st = SqlTypes.fromSqlType(getTypeSqlType(typeNum));
        // Quoted types end with a single quote, while numeric and other types have no suffix.
        if (st.isBinary() || st.isCharacter() || st.isDateTime() || st.isInterval()) {
            return "'";
        }
        return null;
    }

    /**
     * Get the expected version of the adapter.
     */
    @Override
    public abstract int getExpectedVersion();

    /**
     * Get the name of the row ID column.
     * @return the row ID column name, or null for none.
     */
    @Override
    public abstract String getRowIdColumnName();

    /**
     * Get the version of the database.
     * @return the native version for the database software.
     */
    @Override
    public abstract String getDatabaseVersion();

    /**
     * Get the version of the native adapter, which is the factory's build number.
     * @return the build number.
     */
    @Override
    public String getNativeAdapterVersion() {
        return this.factory.getBuildNumber();
    }

    /**
     * Set the REST action map. This method is not thread safe.
     * @param restMap - the new map to be set, or null to remove any existing map.
     */
    public void setRestActionMap(Map<Integer, List<RestAction>> restMap) {
        this.restActionMap = restMap;
    }

    /**
     * Get the configured REST actions for an HTTP call. This implementation returns the REST
     * action map. This method is not thread safe.
     * @param session - the REST session attempting the access.
     * @param request - the HTTP request.
     * @return the REST action map, or null for none.
     */
    public Map<Integer, List<RestAction>> getConfigRESTActionMap(RestSession session,
            HttpRequestBase request) {
        // The session and request are not used. Every call returns the stored map itself, not a
        // copy.
        return this.restActionMap;
    }

    /**
     * Get the metadata procedure names.
     * @return null.
     */
    public List<String> getMetadataProcedures() {
        return null;
    }

}
