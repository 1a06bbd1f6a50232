/*
 * Adapts a REST service to the driver's SQL session, turning reads, row counts and row changes
 * into HTTP requests built from per-table metadata. When metadata is loaded, setMetaMap fixes the
 * OData type syntax, picks up auth definitions and may fetch a token. executeReader and changeRows
 * fetch a token and run a health check when none is held, before any request goes out. changeRows
 * asks the data page for a change plan and sends each planned row through doInsert, doUpdate or
 * doDelete. Those three build the URI from templates, prune and wrap the JSON body, add the
 * table's headers and send everything through executeRequest, which hands off to doREST.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.HandlerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Pair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthScheme;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.ChangePlan;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataBody;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataList;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataMap;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataObject;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataPage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataRow;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.CollectionNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;

public abstract class PxRestSession extends Request implements
        Directives, AuthInfoHolder, RequestExecutor {

    /**
     * Everything is passed to Request first. The inherited factory is then read to cache its type
     * factory as JsonDataType; type() uses it to resolve scalar column types.
     */
    public PxRestSession(DriverFactory driverFactory,
                         ConnectionInfo connectionInfo, PropertySet props,
                         PropertySet otherProps, DatabaseInfo databaseInfo) {
        super(driverFactory, connectionInfo, props, otherProps, databaseInfo);
        typeFactory = (JsonDataType) factory.getTypeFactory();
    }

    /** The configuration-wide paging of the loaded metadata, or null before it is loaded. */
    @Override
    public Paging getPaging() {
        MetaMap metaMap = getMetaMap();
        return metaMap == null ? null : ((MetaDatabase) metaMap.getDatabase()).getPagingInfo();
    }

    /**
     * metaMap must not be null, since its database is read straight after the superclass stores
     * it. ODATA2 sets type syntax 2 and ODATA4 sets 4; any other syntax leaves the current setting
     * alone. Auth definitions that setAuthInfo or setReauthInfo installed earlier win, because the
     * metadata values only fill fields that are still null.
     */
    @Override
    public void setMetaMap(MetaMap metaMap) {
        super.setMetaMap(metaMap);
        MetaDatabase rd = (MetaDatabase) metaMap.getDatabase();
        switch (rd.getRestSyntax()) {
            case ODATA2:
                this.setTypeSyntax(2);
                break;
            case ODATA4:
                this.setTypeSyntax(4);
                break;
        }
        if (authInfo == null) {
            authInfo = rd.getCustomAuthInfo();
        }
        if (authInfo != null) {
            // The auth model declared in the metadata is preferred; the session's own
            // authentication model is the fallback.
            AuthScheme auth = rd.getAuthModel();
            if (auth == null) {
                auth = getAuthenticationModel();
            }
            // A token is fetched here only for a CustomAuthenticator that has none, and a health
            // check follows at once so a bad token shows up at load time.
            if (auth instanceof CustomAuthenticator && auth.isTokenMissing()) {
                auth.acquireToken(this);
                doHealthCheck();
            }
        }
        if (reauthInfo == null) {
            reauthInfo = rd.getCustomReauthInfo();
        }
    }

    /**
     * Returning true goes with executeReader and changeRows, which each fetch a missing token
     * themselves before the first request.
     */
    @Override
    public boolean deferAuthentication() {
        return true;
    }

    @Override
    public String getNativeCommandText(QueryStatement statement) {
        return null;
    }

    /**
     * The token check runs on every read, so a token that has gone missing since setMetaMap is
     * fetched again before the query runs.
     */
    @Override
    public ResultCursor executeReader(QueryStatement statement, long timeout, boolean cacheResults) {
        if (getAuthenticationModel().isTokenMissing()) {
            getAuthenticationModel().acquireToken(this);
            doHealthCheck();
        }
        // The result set wraps the statement and this session, and the subclass's createReader
        // turns it into the cursor that is returned.
        RestResultSet rrs = new RestResultSet(statement, this);
        return createReader(statement, rrs);
    }

    /**
     * Subclasses decide how the result set's rows are exposed as a cursor.
     */
    protected abstract ResultCursor createReader(QueryStatement statement, RestResultSet rrss);

    @Override
    public int changeRows(ChangeSet changeSet) {
        if (getAuthenticationModel().isTokenMissing()) {
            getAuthenticationModel().acquireToken(this);
            doHealthCheck();
        }
        // A temporary data page is created only when none is active.
        boolean ownsDataPage = false;
        if (getDataPage() == null) {
            ownsDataPage = true;
            // The page borrows the change set's table so that createPlan can read its metadata;
            // the finally block clears it again, even when a request fails.
            DataPage page = new DataPage();
            page.setTable(changeSet.table);
            setDataPage(page);
        }
        // The plan holds parallel arrays indexed by planned row: operations (1 insert, 2 delete, 3
        // update), keyValues and bodies. It also carries the affected-row total that is returned.
        ChangePlan plan = getDataPage().createPlan(this, changeSet);
        JsonTable tbl = (JsonTable) changeSet.table.getTableMetadata();
        // The name is only used in error messages; operation 1 maps to INSERT, 2 to DELETE, 3 to
        // UPDATE, so 3 minus 1 gives index 2 and "UPDATE".
        String operation = (new String[]{"INSERT", "DELETE", "UPDATE", "UPSERT", "SELECT"})[changeSet.operation - 1];
        String tableName = changeSet.table.getSchema().getName() + '.' + changeSet.table.getName();
        String metadataName = changeSet.table.getTableMetadata().getName();
        try {
            // Rows are sent one request at a time in plan order. The first exception stops the
            // loop, so rows already sent stay applied.
            for (int i = 0; i < plan.operations.length; i++) {
                switch (plan.operations[i]) {
                    case 1:
                        // A table with no insert path configured fails with an ApiException naming
                        // the operation, the schema-qualified table, the "#insert" tag and the
                        // metadata name; the delete and update branches do the same with their own
                        // tags.
                        if (tbl.getInsertPath() == null) {
                            throw ApiException.withArgs(9825,
                                    new Object[]{operation, tableName, "#insert", metadataName});
                        }
                        doInsert(changeSet, plan.keyValues[i], plan.bodies[i], i);
                        break;
                    case 2:
                        if (tbl.getDeletePath() == null) {
                            throw ApiException.withArgs(9825,
                                    new Object[]{operation, tableName, "#delete", metadataName});
                        }
                        doDelete(changeSet, plan.keyValues[i], i);
                        break;
                    case 3:
                        if (tbl.getUpdatePath() == null) {
                            throw ApiException.withArgs(9825,
                                    new Object[]{operation, tableName, "#update", metadataName});
                        }
                        doUpdate(changeSet, plan.keyValues[i], plan.bodies[i], i);
                        break;
                    // Any operation code other than 1, 2 or 3 raises an ApiException and ends the
                    // loop.
                    default:
                        throw ApiException.forCode(9073);
                }
            }
        } finally {
            if (ownsDataPage) {
                setDataPage(null);
            }
        }
        // The count comes from the plan, not from the number of requests or their responses.
        return plan.affectedRows;
    }

    /**
     * Returns the data type of a field; scalar columns are resolved through
     * the type factory.
     */
    DataType type(FieldNode field) {
        // A complex field's type comes from its own type info. A scalar's type name is looked up in
        // the type factory and reduced to its base type.
        if (field.isComplex()) {
            return ((CollectionNode) field).typeInfo.getDataType();
        } else {
            return ((NumericPrecisionType) typeFactory.lookupType(((ColumnMeta) field).getTypeName())).getDataType();
        }
    }

    /**
     * Returns the number of rows in a table by querying
     * the table with a GET, and reading from the metadata pagination support.
     */
    @Override
    public long getTableRowCount(SqlSession database, MetadataEntity entity) {
        // -1 means the count could not be obtained cheaply. The caller gets it whenever paging is
        // missing or NONE, has no count path, or the response lacks the count node.
        JsonTable tbl = (JsonTable) entity.getTableMetadata();

        PaginationConfig pg = tbl.getPaging();
        if ((pg == null) || (pg.getType() == PaginationType.NONE)
                || (pg.getCountPath() == null)) {
            return -1;
        }
        // Only the last function of the table's path chain is used, and it must be a GET; any
        // other method gives -1 rather than sending a request that could have side effects.
        FilterChain[] funcs = tbl.getPaths();
        if (funcs == null || funcs.length == 0 || funcs[funcs.length - 1].getMethod() != HttpMethod.GET) {
            return -1;
        }

        RestRequest req;
        try {
            req = new RestRequest(HttpMethod.GET, this.getAugmentedServiceName(funcs[funcs.length - 1].getUriTemplate(), null));
        } catch (URISyntaxException e) {
            throw ApiException.wrap(e);
        }
        // Each paging style brings its own starting point: the configured start page for PAGE, the
        // configured start offset for OFFSET and none for TOKEN. Every branch passes 1 as the
        // fourth argument, and any other type gives -1 before anything is sent.
        switch (pg.getType()) {
            case PAGE:
                req.addParameters(RestResultSet.buildPaginationParams(pg,
                        pg.getStartPage(),
                        null, 1, null));
                break;
            case OFFSET:
                req.addParameters(RestResultSet.buildPaginationParams(pg,
                        null, pg.getStartOffset(), 1,
                        null));
                break;
            case TOKEN:
                req.addParameters(RestResultSet.buildPaginationParams(pg,
                        null, null, 1,
                        null));
                break;
            default:
                return -1;
        }
        HttpRequestBase httpReq = req.buildHttpRequest();
        // No response handler is passed, the body is read as streamed JSON, and the caller name
        // marks this request in logs.
        ManagedResource resp = this.executeRequest(httpReq, RequestType.SELECT,
                null, ResponseFormat.STREAM_JSON, "PxRESTSession.getTableRowCount");
        JsonNode root = resp.getJsonNode();
        if (root == null) {
            return -1;
        }
        // The count is read from the node at the configured count path; a response holding 42
        // there returns 42. Jackson's asLong turns a value that cannot be read as a number into 0.
        JsonNode countNode = StringUtils.findNode(root, pg.getCountPath());
        if (countNode == null) {
            return -1;
        } else {
            long rowCount = countNode.asLong();
            // The log message is built only when FINE is enabled, so the normal path pays nothing
            // for it.
            if (this.logBuilder.isLoggable(Level.FINE)) {
                this.logBuilder
                        .startLogMessage("COUNT(*) optimized")
                        .addLogPair(pg.getCountPath(), rowCount)
                        .log(
                                Level.FINE,
                                this.getClass().getName()
                                        + ".getTableRowCount");
            }
            return rowCount;
        }
    }

    /**
     * Adds empty containers to 'row' for the complex fields that it lacks and
     * that are not nullable or contain something that is not nullable.
     *
     * @param complex The complex metadata used to check 'row'.
     * @param row     The row that is completed if necessary.
     */
    void materialize(ComplexNode complex, DataRow row) {
        // Only fields absent from the row are considered; fields already present, even empty ones,
        // are left as they are.
        for (FieldNode fmd : complex.getFields()) {
            if (row.getElement(fmd.getName()) == null) {
                if (isAnythingNotNullable(fmd)) {
                    // Only auto-created collection fields get a container. A missing required
                    // scalar or a non-auto-created collection is not filled in here.
                    if (fmd.isCollection()) {
                        CollectionNode cmd = (CollectionNode) fmd;
                        if (cmd.isAutoCreated()) {
                            // The container follows the collection's value type: a List gets a
                            // DataList, a Map a DataMap, a UDT a DataObject. Any other type is
                            // taken as inconsistent metadata and raises a RuntimeException naming
                            // the type and field path.
                            switch (cmd.getValueType().getDataType()) {
                                case List:
                                    row.addElement(new DataList(fmd.getName()));
                                    break;
                                case Map:
                                    row.addElement(new DataMap(fmd.getName()));
                                    break;
                                case UDT:
                                    row.addElement(new DataObject(fmd.getName()));
                                    break;
                                default:
                                    throw new RuntimeException("What is a "
                                            + cmd.getValueType().getDataType() + " doing in "
                                            + fmd.getFieldPath().toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Says whether 'u' is not nullable or contains a part that is not
     * nullable.
     */
    boolean isAnythingNotNullable(MetadataNode u) {
        // A complex node's own nullability is checked only when it is not the root, so a table
        // root counts as non-nullable only through its fields. Example: a nullable object holding
        // a required insertable column still returns true through the recursion.
        if (u instanceof ComplexNode) {
            ComplexNode complexType = (ComplexNode) u;
            if ((complexType != complexType.getRoot())
                    && !((CollectionNode) u).isNullable()) {
                return true;
            }
            for (FieldNode cmd : complexType.getFields()) {
                if (isAnythingNotNullable(cmd)) {
                    return true;
                }
            }
            return false;
        } else if (!(((ColumnMeta) u).isNullable())
                && ((ColumnMeta) u).isInsertable()) {
            return true;
        }
        return false;
    }

    /**
     * Destructive!<br>
     * Removes from 'row' the values that are not to be sent.
     */
    boolean pruneRowOrUDT(ComplexNode complex, DataRow row, boolean isInsert) {
        // Despite its name, the flag ends true once any element is kept. Callers use that to drop
        // nested objects that prune down to nothing.
        boolean isAnythingNotNullable = false;
        String[] keys = row.getKeys();
        DataElement[] vals = row.getElements();
        String uKey;
        DataElement uVal;
        FieldNode field;
        for (int k = 0; k < keys.length; k++) {
            uKey = keys[k];
            uVal = vals[k];
            // Elements are matched to fields by the element's own name, and a null element or a
            // name with no matching field is removed from the row.
            field = uVal == null ? null : complex.findField(uVal.getName());
            if (field == null) {
                row.removeElement(uKey);
                continue;
            }
            // isInsert picks which flag governs: insertable for inserts, updatable for updates. A
            // field that fails it is removed whatever its type.
            if (!(isInsert ? field.isInsertable() : field.isUpdatable())) {
                row.removeElement(uKey);
                continue;
            }
            DataType targetType = type(field);
            DataType srcType = uVal.getDataType();
            boolean isKeeping = false;
            // A kept value must agree with the field's type: a list field needs a DataList, a map
            // field a DataMap or a UDT wrapping one, a UDT field a DataObject. Mismatches are
            // removed. Example: on insert, a row with a non-insertable id, a name and an empty
            // nested object keeps only name and returns true.
            switch (targetType) {
                case List:
                    if (srcType == DataType.List) {
                        isKeeping = pruneList((CollectionNode) field,
                                (DataList) uVal, isInsert);
                    }
                    break;
                case Map:
                    if (srcType == DataType.UDT) {
                        // Only the local variable is replaced by the unwrapped map. The row still
                        // holds the original element, and removal goes by uKey.
                        uVal = ((DataObject) uVal).unwrap();
                    }
                    if (uVal.getDataType() == DataType.Map) {
                        isKeeping = pruneMap((CollectionNode) field,
                                (DataMap) uVal, isInsert);
                    }
                    break;
                case UDT:
                    if (srcType == DataType.UDT) {
                        isKeeping = pruneRowOrUDT((CollectionNode) field,
                                (DataObject) uVal, isInsert);
                    }
                    break;
                default:
                    if (targetType.isScalar()) {
                        ColumnMeta column = (ColumnMeta) field;
                        if (isInsert ? column.isInsertable() : column.isUpdatable()) {
                            isKeeping = true;
                        } else {
                            isKeeping = false;
                        }
                    } else {
                        isKeeping = false;
                    }
            }
            if (isKeeping) {
                isAnythingNotNullable = true;
            } else {
                row.removeElement(uKey);
            }
        }
        return isAnythingNotNullable;
    }

    /**
     * Maps are kept as they are.
     */
    boolean pruneMap(CollectionNode field, DataMap uVal,
                     boolean isInsert) {
        return true;
    }

    /**
     * Destructive!<br>
     * Removes from the list the elements that are not to be sent.
     */
    boolean pruneList(CollectionNode field, DataList uVal,
                      boolean isInsert) {
        // A list with no child metadata is kept or dropped whole, based on the field's insert or
        // update flag.
        if (field.getChildCount() == 0) {
            return isInsert ? field.isInsertable() : field.isUpdatable();
        }
        DataElement oElem;
        boolean isAnythingNotNullable = false;
        // The first child's type is applied to every element, so all elements are pruned against
        // the same element metadata.
        DataType targetType = type(field.getChild(0));
        // Walk backwards so that removing an element keeps the remaining
        // indexes valid.
        for (int k = uVal.size() - 1; k >= 0; k--) {
            oElem = uVal.elementAt(k);
            // Null elements are skipped and stay in the list without affecting the result.
            if (oElem == null) {
                continue;
            }
            boolean isKeeping = false;
            switch (targetType) {
                case List:
                    if (oElem.getDataType() == DataType.List) {
                        isKeeping = pruneList((CollectionNode) field.getChild(0), (DataList) oElem, isInsert);
                    }
                    break;
                case Map:
                    if (oElem.getDataType() == DataType.UDT) {
                        oElem = ((DataObject) oElem).unwrap();
                    }
                    if (oElem.getDataType() == DataType.Map) {
                        isKeeping = pruneMap((CollectionNode) field.getChild(0),
                                (DataMap) oElem, isInsert);
                    }
                    break;
                case UDT:
                    if (oElem.getDataType() == DataType.UDT) {
                        isKeeping = pruneRowOrUDT((CollectionNode) field.getChild(0), (DataObject) oElem, isInsert);
                    }
                    break;
                default:
                    if (targetType.isScalar()) {
                        ColumnMeta column = (ColumnMeta) field.getChild(0);
                        if (isInsert ? column.isInsertable() : column.isUpdatable()) {
                            isKeeping = true;
                        } else {
                            isKeeping = false;
                        }
                    } else {
                        isKeeping = false;
                    }
                    break;
            }
            // An emptied list returns false, so pruneRowOrUDT then removes the list field itself.
            // Example: three objects where only the second has a sendable field leave one element
            // and return true.
            isAnythingNotNullable |= isKeeping;
            if (!isKeeping) {
                uVal.removeAt(k);
            }
        }
        return isAnythingNotNullable;
    }

    /**
     * Sends one inserted row. Key values that the service returns are written
     * back into the change set.
     *
     * @param changeSet        The change set whose values may be filled in.
     * @param primaryKeyValues The key values in declaration order.
     */
    private ManagedResource doInsert(ChangeSet changeSet, Object[] primaryKeyValues, DataBody body, int pidx) {
        MetadataEntity entity = changeSet.table;
        FilterChain func = ((JsonTable) entity.getTableMetadata()).getInsertPath();
        HttpRequestBase req;
        String uri;
        try {
            // Key values go into the template first. Any braces left are then filled from this
            // row's column values, so a template can mix key and non-key placeholders.
            uri = spliceKeyIntoURI(entity, primaryKeyValues, func.getUriTemplate());
            if (uri.indexOf('{') > -1) {
                uri = splicePathParamsIntoUri(changeSet.columns, changeSet.values[pidx], uri);
            }
            uri = this.getAugmentedServiceName(uri, null).toString();
        } catch (URISyntaxException e) {
            throw ApiException.wrap(e);
        }

        // Pruning has to come before materialize, so the empty containers added for required
        // nested fields are not stripped again and are sent.
        pruneRowOrUDT(entity.getTableMetadata(), body, true);
        materialize(entity.getTableMetadata(), body);

        // The body is nested under the function's JSON path. Example: path "data/items[]" gives
        // {"data":{"items":[ then the row JSON then ]}}.
        String jp = func.getJsonPath();
        StringBuilder sb = new StringBuilder();
        String closeBrackets = addJsonPath(jp, sb);
        body.writeJson(sb, false);
        sb.append(closeBrackets);
        ByteArrayEntity body2;
        body2 = new ByteArrayEntity(sb.toString().getBytes(StringUtils.CHARSET),
                ContentType.APPLICATION_JSON);
        req = func.getMethod().createRequest(uri, body2);
        updateHeaderParameters(entity, req);
        ManagedResource res = this.executeRequest(req, RequestType.INSERT, null,
                ResponseFormat.AUTO, "INSERT " + entity.getName());
        // The response is read under the same JSON path, made to end in "/", with "/" alone when
        // no path is set. Each column left null in this row is then looked up by name, so path
        // "data" and column "id" reads "data/id".
        JsonNode jn = res.getJsonNode();
        if (jp == null) {
            jp = "/";
        } else if (!jp.endsWith("/")) {
            jp = jp + "/";
        }
        for (int i = 0; i < changeSet.types.length; i++) {
            if (changeSet.values[pidx][i] == null) {
                String nv = StringUtils.asText(StringUtils.selectPath(null, jn, jp
                        + changeSet.columns[i].getName(), true), null);
                if (nv != null) {
                    // The value found is converted through the column and written into the change
                    // set, so the caller sees values the service generated, such as new keys.
                    changeSet.values[pidx][i] = changeSet.columns[i].convert(this, DataFactory.DEFAULT.create(nv));
                }
            }
        }
        return res;
    }

    /**
     * Each non-blank segment opens an object keyed by it, and a segment ending in "[]" also opens
     * an array. The matching closers are prepended, so they come back in reverse order. A null or
     * empty path adds nothing and returns "", and blank segments from leading or doubled slashes
     * are skipped.
     */
    private String addJsonPath(String jp, StringBuilder sb) {
        String closeBrackets = "";
        if (!StringUtils.isNullOrEmpty(jp)) {
            String[] elements = jp.split("/");
            for (String el : elements) {
                if (!StringUtils.isBlank(el)) {
                    sb.append("{\"");
                    if (el.endsWith("[]")) {
                        sb.append(el.substring(0, el.length() - 2)).append(
                                "\":[");
                        closeBrackets = "]}" + closeBrackets;
                    } else {
                        sb.append(el).append("\":");
                        closeBrackets = "}" + closeBrackets;
                    }
                }
            }
        }
        return closeBrackets;
    }

    /**
     * Sends one updated row.
     *
     * @param changeSet     The change set being applied.
     * @param providerValue The key values in declaration order.
     */
    private ManagedResource doUpdate(ChangeSet changeSet, Object[] providerValue, DataBody body, int pidx) {
        // The URI is built the same way as for inserts, from the update path's template, key
        // values and this row's column values.
        MetadataEntity entity = changeSet.table;
        FilterChain func = ((JsonTable) entity.getTableMetadata()).getUpdatePath();
        HttpRequestBase req;
        String uri;
        try {
            uri = spliceKeyIntoURI(entity, providerValue, func.getUriTemplate());
            if (uri.indexOf('{') > -1) {
                uri = splicePathParamsIntoUri(changeSet.columns, changeSet.values[pidx], uri);
            }
            uri = this.getAugmentedServiceName(uri, null).toString();
        } catch (URISyntaxException e) {
            throw ApiException.wrap(e);
        }
        // The return value is not used here.
        pruneRowOrUDT(entity.getTableMetadata(), body, false);

        String jp = func.getJsonPath();
        StringBuilder sb = new StringBuilder();
        String closeBrackets = addJsonPath(jp, sb);
        body.writeJson(sb, false);
        sb.append(closeBrackets);
        ByteArrayEntity body2;
        body2 = new ByteArrayEntity(sb.toString().getBytes(StringUtils.CHARSET),
                ContentType.APPLICATION_JSON);
        // The HTTP method is whatever the update path configures, so a PUT or PATCH comes from
        // metadata, not from this code.
        req = func.getMethod().createRequest(uri, body2);

        updateHeaderParameters(entity, req);

        // The response is returned without being inspected; unlike inserts, nothing is written
        // back into the change set.
        return this.executeRequest(req, RequestType.UPDATE, null,
                ResponseFormat.AUTO, "UPDATE " + entity.getName());
    }

    /**
     * Sends one deleted row.
     *
     * @param changeSet     The change set being applied.
     * @param providerValue The key values in declaration order.
     */
    private ManagedResource doDelete(ChangeSet changeSet, Object[] providerValue, int pidx) {
        MetadataEntity entity = changeSet.table;
        FilterChain func = ((JsonTable) entity.getTableMetadata()).getDeletePath();
        HttpRequestBase req;
        String uri;
        try {
            uri = spliceKeyIntoURI(entity, providerValue, func.getUriTemplate());
            if (uri.indexOf('{') > -1) {
                uri = splicePathParamsIntoUri(changeSet.columns, changeSet.values[pidx], uri);
            }
            uri = this.getAugmentedServiceName(uri, null).toString();
        } catch (URISyntaxException e) {
            throw ApiException.wrap(e);
        }

        // Deletes carry no body; the row is identified only through the URI built above.
        req = func.getMethod().createRequest(uri, null);

        updateHeaderParameters(entity, req);

        return this.executeRequest(req, RequestType.DELETE, null,
                ResponseFormat.AUTO, "DELETE " + entity.getName());
    }

    void updateHeaderParameters(MetadataEntity entity, HttpRequestBase img) {
        // Copies the headers configured for the table onto the request.
        NameValuePair[] nvs = ((JsonTable) entity.getTableMetadata()).getHeaders();
        if (nvs != null) {
            for (NameValuePair nv : nvs) {
                img.setHeader(nv.getName(), nv.getValue());
            }
        }
    }

    private String spliceKeyIntoURI(MetadataEntity entity,
                                    Object[] providerValue, String uriTemplate) {
        ColumnMetadata cmd;
        int index;
        // Non-generated key columns are placed by key index, and the array grows as needed. Key
        // indexes 0 and 2 give length 3 with slot 1 null.
        ColumnMetadata[] pks = new ColumnMetadata[1];
        for (ColumnMetadata c : entity.getColumns()) {
            index = c.getKeyIndex();
            if (index > -1 && !c.isGenerated()) {
                if (index >= pks.length) {
                    pks = Arrays.copyOf(pks, index + 1);
                }
                pks[index] = c;
            }
        }
        String key;
        // providerValue is read in key order, so value i fills the placeholder of the key column
        // with key index i.
        for (int i = 0; i < providerValue.length; i++) {
            cmd = pks[i];
            key = '{' + cmd.getColumnPath().getLeafName() + '}';
            index = uriTemplate.indexOf(key);
            if (index == -1) {
                // Fall back to the placeholder without "/*".
                key = key.replace("/*", "");
                index = uriTemplate.indexOf(key);
            }
            if (index == -1) {
                // Fall back to the source column's name.
                key = '{' + cmd.getSourceColumn().getName() + '}';
                index = uriTemplate.indexOf(key);
            }
            if (index == -1) {
                // Fall back to the column's own name.
                key = '{' + cmd.getName() + '}';
                index = uriTemplate.indexOf(key);
            }
            // Only the first occurrence is replaced, using the value's string form. A key with no
            // matching placeholder leaves the template unchanged.
            if (index != -1) {
                uriTemplate = uriTemplate.substring(0, index)
                        + providerValue[i]
                        + uriTemplate.substring(index + key.length());
            }
        }
        return uriTemplate;
    }

    private String splicePathParamsIntoUri(ColumnMetadata[] params, Object[] providerValues,
                                           String uriTemplate) {
        String name, value;
        // Placeholders are scanned left to right as brace pairs, and each takes the value of the
        // first parameter whose leaf name matches and whose value is not null.
        int i = uriTemplate.indexOf('{');
        int j = uriTemplate.indexOf('}', i + 1);
        while (i > -1 && j > -1) {
            name = uriTemplate.substring(i + 1, j);
            for (int k = 0; k < params.length; k++) {
                if (params[k].getColumnPath().getLeafName().equals(name) && providerValues[k] != null) {
                    value = providerValues[k].toString();
                    // replace substitutes every occurrence of this placeholder. j is then moved by
                    // the length difference so the scan resumes after the value: "/a/{x}/b" with x
                    // = "12" gives "/a/12/b" and j goes from 5 to 4.
                    uriTemplate = uriTemplate.replace('{' + name + '}', value);
                    j = j - name.length() - 2 + value.length();
                    break;
                }
            }
            // A placeholder with no matching non-null value stays in the URI, and the scan moves
            // past it.
            i = uriTemplate.indexOf('{', j + 1);
            j = uriTemplate.indexOf('}', i + 1);
        }
        return uriTemplate;
    }

    /**
     * One resolver is shared by every session in the JVM and is returned by getPathSelector for
     * all of them.
     */
    private static final QueryParameterResolver pathSelector = new QueryParameterResolver();

    /**
     * Returns the shared path selector.
     */
    @Override
    public QueryParameterResolver getPathSelector() {
        return pathSelector;
    }

    /**
     * Returns the REST configuration location as a URI, escaping the part of
     * a jar URL before '!' when it contains spaces.
     */
    public URI getRESTConfigUri() {
        // toURI fails for URLs holding characters a URI forbids, such as spaces. Only a jar URL
        // with a space before the '!' separator gets a second attempt.
        URL config = this.getRESTConfigUrl();
        URI configUri = null;
        try {
            configUri = config.toURI();
        } catch (URISyntaxException e) {
            String extForm = config.toExternalForm();
            if (extForm.startsWith("jar:")) {
                int spctIdx = extForm.indexOf(' ');
                int bangIdx = extForm.indexOf('!');
                if (bangIdx > -1 && spctIdx != -1 && spctIdx < bangIdx) {
                    char ch;
                    StringBuilder sb = new StringBuilder();
                    // Only the outer part before '!' is percent-encoded, turning '%' into %25, '+'
                    // into %2B and space into %20; the entry part is appended unchanged. Example:
                    // jar:file:/my dir/a.jar!/x.rest becomes jar:file:/my%20dir/a.jar!/x.rest.
                    for (int i = 0; i < bangIdx; i++) {
                        ch = extForm.charAt(i);
                        switch (ch) {
                            case '%':
                                sb.append("%25");
                                break;
                            case '+':
                                sb.append("%2B");
                                break;
                            case ' ':
                                sb.append("%20");
                                break;
                            default:
                                sb.append(ch);
                        }
                    }
                    sb.append(extForm.substring(bangIdx));
                    try {
                        return new URI(sb.toString());
                    } catch (URISyntaxException e1) {
                        // the original error is reported below
                    }
                }
            }
            // When the rebuilt string still fails, or the URL does not qualify, the first
            // URISyntaxException is the one wrapped and thrown.
            throw ApiException.wrap(e);
        }
        return configUri;
    }

    static protected final String USER_REST_PATH = "USER.rest";
    /**
     * Held for the session's lifetime: set through setAuthInfo, or filled from the metadata's
     * custom auth info on setMetaMap while it is still null.
     */
    private AuthDefinition authInfo;
    /**
     * Filled the same way as authInfo, from the metadata's custom reauth info when nothing was set
     * before.
     */
    private AuthDefinition reauthInfo;
    private final JsonDataType typeFactory;

    /**
     * A new ScannerConfig built from this session is returned on each call, so callers do not
     * share one instance.
     */
    public ScannerConfig getScanSettings()  {
        return new ScannerConfig(this);
    }

    @Override
    public void setAuthInfo(AuthDefinition definition) {
        this.authInfo = definition;
    }

    @Override
    public AuthDefinition getAuthInfo() {
        return authInfo;
    }

    @Override
    public void setReauthInfo(AuthDefinition definition) {
        this.reauthInfo = definition;
    }

    @Override
    public AuthDefinition getReauthInfo() {
        return reauthInfo;
    }

    /**
     * Override this method to specify a custom ResponseHandler class.
     */
    @Override
    public ResponseHandler createParseResponse(Pair request, HandlerConfig config) {
        return new PagingResponseHandler(request, config);
    }

    @Override
    public ManagedResource executeRequest(
            HttpRequestBase request,
            RequestType operation,
            ResponseHandler responseHandler,
            ResponseFormat format,
            String callerName) {

        return doREST(request, operation, responseHandler, format, callerName);
    }
}
