package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.olingo.commons.api.edm.Edm;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ListNode;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine.ODataSqlSession;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.EntitySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.TraceLogger;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.EdmCache;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.PxOData2ChangeRequest;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter.PxOData4ChangeRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The session of an OData connection: its settings (the configuration options and the connection
 * options), its HTTP request, the EDMs of its services, and the rules a driver may change.
 * The connection option ServiceURL is the service root; ServiceList names services below it.
 */
public class ConnectionContext implements Session {
    public static final String SERVICE_URL = "ServiceURL";
    public static final String BATCH_UPDATE_CHUNK_SIZE = "BatchUpdateChunkSize";
    /** The data source's default chunk size. */
    static final int DEFAULT_BATCH_UPDATE_CHUNK_SIZE = 5;

    protected final ODataFactory factory;
    protected final PropertySet configOptions;
    protected final PropertySet options;
    protected final MetaInfo metaInfo;
    public final LogBuilder logBuilder;
    protected final TraceLogger traceLogger;
    /** Names the connection in error messages. */
    public final Object errorContext;
    public final Object errorSource;
    private final Map<String, Edm> edms = new HashMap<>();
    private ODataRequest request;
    private EntitySet changeSet;
    private int webServiceFetchCount;
    /** The SQL engine's session this session serves; null outside the engine. */
    private ODataSqlSession sqlSession;

    public ConnectionContext(ODataFactory factory, Environment environment, PropertySet configOptions,
                             PropertySet options, MetaInfo metaInfo) {
        this.factory = factory;
        this.configOptions = configOptions;
        this.options = options;
        this.metaInfo = metaInfo;
        this.logBuilder = new LogBuilder(environment.getLogger());
        this.traceLogger = new TraceLogger(environment.getLogger());
        this.errorContext = options.getString(SERVICE_URL);
        this.errorSource = errorContext;
    }

    public PropertySet getConfigOptions() {
        return configOptions;
    }

    public LogBuilder getLogBuilder() {
        return logBuilder;
    }

    public TypeFactory getTypeFactory() {
        return factory.getTypeFactory();
    }

    /** The session's HTTP request, opened on first use. */
    public ODataRequest getRequest() {
        if (request == null) {
            request = new ODataRequest(this);
        }
        return request;
    }

    @Override
    public void close() {
        if (request != null) {
            request.close();
            request = null;
        }
    }

    public String getBaseServiceUrl() {
        return options.getString(SERVICE_URL);
    }

    /**
     * The services to load: each entry of ServiceList below the service root and
     * ServiceRelativePath, or the service root alone when ServiceList is unset.
     */
    public List<String> getServiceUrlList(EdmCache repo) {
        String root = getBaseServiceUrl();
        if (root == null) {
            throw ErrorFactory.create(errorContext, null, 9942, SERVICE_URL);
        }
        String serviceList = configOptions.getString("ServiceList");
        List<String> urls = new ArrayList<>();
        if (serviceList == null || serviceList.trim().isEmpty()) {
            urls.add(root);
            return urls;
        }
        String base = trimSlashes(root) + "/";
        String relativePath = configOptions.getString("ServiceRelativePath");
        if (relativePath != null && !trimSlashes(relativePath).isEmpty()) {
            base += trimSlashes(relativePath) + "/";
        }
        for (String service : serviceList.split(",")) {
            if (!service.trim().isEmpty()) {
                urls.add(base + trimSlashes(service.trim()));
            }
        }
        return urls;
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    /** The last segment of the service's path, e.g. "v1.0" for https://host/v1.0/. */
    public String getPackageName(String serviceUrl, EdmCache repo) {
        String path = trimSlashes(serviceUrl);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether the service's metadata document is of OData 2. */
    public boolean isOData2(String serviceUrl) {
        return getRequest().isOData2(serviceUrl);
    }

    /** The OData 4 EDM of the service, read once. */
    public Edm getEdm(String serviceUrl) {
        return edms.computeIfAbsent(serviceUrl, url -> getRequest().loadEdm(url));
    }

    public org.apache.olingo.client.api.uri.URIBuilder getOData4URIBuilderForTable(ODataMetaObject table, boolean requireFilter) {
        return getRequest().getOData4URIBuilder(table.getServiceUrl()).appendEntitySetSegment(table.getName());
    }

    public void setSqlSession(ODataSqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    /** Sets the headers of the connection's authentication on a request. */
    void authorize(HttpRequestBase request) {
        if (sqlSession != null) {
            sqlSession.authorize(request);
        }
    }

    /** The property of the engine's column. */
    public PxoProperty getProperty(ColumnMetadata2 column) {
        return sqlSession.getProperty(column);
    }

    /** The value a comparison compares its column with. */
    public Object evaluate(FilterNode node) {
        return sqlSession.evaluate(node);
    }

    /** The values an IN list compares its column with. */
    public Object[] evaluateValues(ListNode node) {
        return sqlSession.evaluateValues(node);
    }

    /** Lets a driver add to a request before it is sent; the authentication headers are added here. */
    public void customizeRequest(org.apache.olingo.client.api.communication.request.ODataRequest request) {
        HttpGet headers = new HttpGet();
        authorize(headers);
        for (Header header : headers.getAllHeaders()) {
            request.addCustomHeader(header.getName(), header.getValue());
        }
    }

    /** The URI with its escapes decoded, for the log. */
    public String decodeUriForLog(URI uri) {
        try {
            return URLDecoder.decode(uri.toString(), "utf-8");
        } catch (UnsupportedEncodingException ignored) {
            return uri.toString();
        }
    }

    public boolean hasGeneratedKeys() {
        return configOptions.getBoolean("GeneratedKeys");
    }

    public int getMaxBinarySize() {
        return configOptions.getInteger("MaxBinarySize");
    }

    public int getBatchUpdateChunkSize() {
        Integer size = options.getInteger(BATCH_UPDATE_CHUNK_SIZE);
        return size == null ? DEFAULT_BATCH_UPDATE_CHUNK_SIZE : size;
    }

    public String getOData2ContentType() {
        return "application/json";
    }

    public String preferForCreateEntity() {
        return null;
    }

    public boolean disableExpandToMany() {
        return false;
    }

    public boolean requiresNavPropertyBindingOnChanges() {
        return false;
    }

    /** The name of a key property in the entity a create returns. */
    public String getCreateEntityKeyName(PxoProperty property) {
        return property.getName();
    }

    public int getOData2StringFilterFlags(PxoProperty property, org.apache.olingo.odata2.api.edm.EdmProperty edmProperty) {
        return getStringFilterableFlags(property);
    }

    public int getOData4StringFilterFlags(PxoProperty property, org.apache.olingo.commons.api.edm.EdmProperty edmProperty) {
        return getStringFilterableFlags(property);
    }

    /**
     * StringCollationMode NoMatch (2) allows no string filters, CaseMatch (1) the fixed set 963,
     * and Match keeps the property's own flags.
     */
    private int getStringFilterableFlags(PxoProperty property) {
        int collationMode = configOptions.getInteger("StringCollationMode");
        if (collationMode == 2) {
            return 0;
        } else if (collationMode == 1) {
            return 963;
        }
        return property.getStringFilterFlags();
    }

    public void addWebServiceFetchCount(int count) {
        webServiceFetchCount += count;
    }

    public int getWebServiceFetchCount() {
        return webServiceFetchCount;
    }

    public void logOperationChunk(Level level, EntitySet change, int offset, int count) {
        if (logBuilder.isLoggable(level)) {
            logBuilder.startLogMessage("Change chunk").addLogPair("table", change.getSourceName())
                .addLogPair("operation", change.operationType).addLogPair("offset", offset).addLogPair("rows", count);
            logBuilder.log(level, "ConnectionContext.logOperationChunk");
        }
    }

    /** The change being applied. */
    public EntitySet getChangeSet() {
        return changeSet;
    }

    /** Applies the change to its table and returns the rows the service accepted. */
    public int changeRows(EntitySet change) {
        this.changeSet = change;
        try {
            return createChangeRequest(((ODataMetaObject) change.table).isOData2(), traceLogger).changeRows();
        } finally {
            this.changeSet = null;
        }
    }

    protected AbstractChangeRequest createChangeRequest(boolean odata2, TraceLogger logger) {
        return odata2 ? new PxOData2ChangeRequest(this, logger) : new PxOData4ChangeRequest(this, logger);
    }
}
