/*
 * Turns a JSON description of a REST resource into a table definition and keeps that definition in
 * step with JSON and XML forms. Keys starting with "#" are directives: read, insert, update and
 * delete endpoints, headers, paging, chunking and a POST body. Every other key becomes a column or
 * a nested group. The JSON constructor first scans fields into a column tree, then reads endpoint
 * specs, then picks key columns from path parameters and candidates. Endpoint specs stay pending
 * until a getter resolves them against the column tree. finishColumns ranks columns by name to
 * choose keys, or adds a ROWID column when no column qualifies.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.MetadataFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.Schema;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.TableBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.CollectionKind;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaGroup;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NodePath;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NormalizeMode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.TableType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.Endpoint;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr.PathSpec;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.types.SqlTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.FieldSpec;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.TypeSpec;
import com.zalmeto.aperturedatastudio.jdbc.autorest.util.FlagUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Acts as its own factory for columns and groups, so tree-building code elsewhere can create nodes
 * through the table.
 */
public class RestTable extends TableBase implements SampleSource {

    /**
     * Resolved read endpoints; stays null until a getter resolves pendingPaths.
     */
    private Endpoint[] pathArray;
    /**
     * Resolved write endpoints; resolvePaths fills all three together from insertSpec, updateSpec
     * and deleteSpec.
     */
    private Endpoint insertPath;
    private Endpoint updatePath;
    private Endpoint deletePath;
    private PagingInfo paging;
    /**
     * Extra request headers as name/value pairs; null when the definition has none.
     */
    private NameValuePair[] headers;
    /**
     * Raw #post entries kept so writeTo can emit them again; null when the table has no #post
     * body.
     */
    private LinkedHashMap<String, JsonNode> postFields = null;
    /**
     * Comma-separated candidate key column names, built by linkKeys or taken from #candidates or
     * the "kc" attribute.
     */
    private String candidateKeys = "";
    /**
     * Unresolved read path specs; getters set this to null after the first resolution, which marks
     * the endpoints as resolved.
     */
    private ArrayList<PathSpec> pendingPaths = null;
    private PathSpec insertSpec = null;
    private PathSpec updateSpec = null;
    private PathSpec deleteSpec = null;
    /**
     * Names of path parameters that identify a row; rankColumns gives these names the highest key
     * score.
     */
    private List<String> primaryKeys = new LinkedList<>();
    /**
     * Bit set holding FLAG_CHUNKED and FLAG_OMIT_WHEN_EMPTY; persisted as hex text.
     */
    private int formatting = 0;
    private String rowIdColumn = "";

    private static final int FLAG_CHUNKED = 0x01;
    private static final int FLAG_OMIT_WHEN_EMPTY = 0x02;

    /**
     * Accepts "JSON" or "JSON(n)" in any case with surrounding blanks; group 1 holds the digits of
     * n when present.
     */
    static final Pattern JSON_TYPE_PATTERN = Pattern.compile("^\\s*JSON(?:\\(([0-9]+)\\))?\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "#" followed by a non-digit, so "#path" is a directive, while "#" alone or "#1" is
     * scanned as an ordinary field.
     */
    static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^#[^0-9].*");

    /**
     * New tables are updatable by default.
     */
    public RestTable(Schema container) {
        super(container);
        setUpdatable(true);
    }

    /**
     * Derives a labelled table from another one: only the paging, the pending read paths (the same
     * list object, not a copy) and the table type carry over.
     */
    public RestTable(Schema container, String label, RestTable table) {
        this(container);
        setName(label);
        this.paging = table.paging;
        this.pendingPaths = table.pendingPaths;
        setTableType(table.getTableType());
    }

    /**
     * Order matters here: scanFields collects explicitly flagged keys and the first candidate
     * column, readPaths sets the specs, linkIdentity moves path parameter columns to the front of
     * keys, and only then does linkKeys number key positions in that order.
     */
    public RestTable(Schema container, String field, JsonNode value, PagingInfo paging) {
        super(container);
        splitLabel(field);
        LinkedHashSet<MetaElement> keys = new LinkedHashSet<>();
        LinkedHashSet<MetaElement> candiates = new LinkedHashSet<>();
        LinkedList<PendingItem> pending = new LinkedList<>();

        scanFields(this, value, keys, candiates, pending);
        readPaths(container.getFactory(), value);
        linkIdentity(keys);
        linkKeys(keys, candiates);
        // Pending column adjustments collected during the scan are applied only when an insert or
        // update endpoint exists.
        if (this.insertSpec != null || this.updateSpec != null) {
            for (PendingItem item : pending) {
                item.apply();
            }
        }
        setUpdatable(true);
        // An explicit #sendonlyupdated wins; without it, only updates sent with PATCH send just
        // the changed columns.
        Boolean sibling = readBoolean(value, "#sendonlyupdated", null);
        if (sibling == null) {
            setSendOnlyUpdated(this.updateSpec != null &&
                    this.updateSpec.method == HttpMethod.PATCH);
        } else {
            setSendOnlyUpdated(sibling);
        }
        if ("VIEW".equalsIgnoreCase(JsonUtil.getString(value, "#type"))) {
            setTableType(TableType.VIEW);
        }
        String candidates_txt = JsonUtil.getString(value, "#candidates");
        // A missing or empty #candidates keeps the list linkKeys just built.
        this.candidateKeys = CoreUtils.isEmpty(candidates_txt) ? this.candidateKeys : candidates_txt;
        this.headers = readHeaders(value);
        // This assignment replaces the whole bit set, clearing FLAG_OMIT_WHEN_EMPTY, so it must
        // run before the omit flag is set below.
        this.formatting = readBoolean(value, "#chunked", Boolean.valueOf(false)) ? FLAG_CHUNKED : 0;
        this.paging = new PagingInfo(paging, value);
        // The POST body is considered only when scanning produced columns; without #post the table
        // omits itself when empty.
        if (!getChildren().isEmpty()) {
            JsonNode post = JsonUtil.getNode(value, "#post");
            if (post != null) {
                this.postFields = new LinkedHashMap<>();
                flattenFields((String) null, post);
            } else {
                setOmitWhenEmpty(true);
            }
        }
    }

    /**
     * Chooses which endpoint's parameters identify a row, in priority order: update, delete, any
     * identity read path, then insert. The first spec whose query string has no placeholders wins.
     * Does nothing when there are no read paths.
     */
    private void linkIdentity(Collection<MetaElement> keys) {
        if (pendingPaths == null) {
            return;
        }
        if (linkToPath(updateSpec, keys) || linkToPath(deleteSpec, keys)) {
            return;
        }
        for (PathSpec path : pendingPaths) {
            if (path.identity && linkToPath(path, keys)) {
                return;
            }
        }
        linkToPath(insertSpec, keys);
    }

    /**
     * Rebuilds keys so that columns named by the path parameters come first, followed by the
     * previous keys. Because keys is a set, a column already in hold is not added twice. Every
     * parameter name goes into primaryKeys, even one with no matching column. Returns false
     * without changes for a null spec or one with placeholders in its query.
     */
    private boolean linkToPath(PathSpec path, Collection<MetaElement> keys) {
        if (path != null && !hasPathParameters(path.resource)) {
            LinkedHashSet<MetaElement> hold = new LinkedHashSet<>(keys);
            keys.clear();
            for (String pp : path.parameters) {
                this.primaryKeys.add(pp);
                MetaElement keyColumn = findColumn(this, pp);
                if (keyColumn != null) {
                    keys.add(keyColumn);
                }
            }
            keys.addAll(hold);
            return true;
        }
        return false;
    }

    /**
     * Looks only at the text after the first "?": "items/{id}" gives false, and "items/{id}?x={y}"
     * gives true.
     */
    private boolean hasPathParameters(String resource) {
        String[] chunks = resource.split("\\?", 2);
        return (chunks.length == 2) && (chunks[1].indexOf('{') != -1);
    }

    /**
     * Splits "name<label>" into a name and a label, with backslash escaping the next character in
     * either part. For example "orders<Open \> items>" gives name "orders" and label "Open >
     * items". Without label text the raw input, escapes included, becomes the name. A trailing
     * lone backslash is kept as an ordinary character.
     */
    private void splitLabel(String name) {
        final StringBuilder escaped = new StringBuilder(name.length());
        final StringBuilder quoted = new StringBuilder(name.length());
        boolean not_in_quote = true;

        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c == '\\' && i < name.length() - 1) {
                if (not_in_quote) {
                    escaped.append(name.charAt(++i));
                } else {
                    quoted.append(name.charAt(++i));
                }
            } else if (c == '<' && not_in_quote) {
                not_in_quote = false;
            } else if (c == '>' && !not_in_quote) {
                not_in_quote = true;
            } else if (not_in_quote) {
                escaped.append(c);
            } else {
                quoted.append(c);
            }
        }
        if (quoted.length() > 0) {
            this.name = escaped.toString();
            label = quoted.toString();
        } else {
            this.name = name;
        }
    }

    /**
     * Returns null when #headers is missing, not an object or empty; otherwise one pair per field,
     * in the object's field order, with the value read as text.
     */
    static NameValuePair[] readHeaders(JsonNode value) {
        JsonNode headers = value.get("#headers");
        if (headers != null && headers.isObject() && headers.size() != 0) {
            NameValuePair[] array = new NameValuePair[headers.size()];
            int index = 0;
            Iterator<String> it = headers.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                array[index++] = new BasicNameValuePair(key, CoreUtils.getText(headers, key));
            }
            return array;
        }
        return null;
    }

    /**
     * Column factory used by newNativeColumn and newColumn.
     */
    public MetaColumn createColumn(MetaContainer parent, String name) {
        return new MetaColumn(parent, name);
    }

    /**
     * Group factory used by newGroup.
     */
    public ComplexColumn createGroup(MetaContainer parent, CollectionKind kind, int level) {
        return new ComplexColumn(parent, kind, level);
    }

    /**
     * Writes the table back as one JSON entry whose key is the table name. The key carries a
     * schema prefix unless the schema is the database default, and a "<label>" suffix with ">"
     * escaped so splitLabel can read it back.
     */
    public void writeTo(ObjectNode value, ScanSettings settings) {
        RestDatabase database = (RestDatabase) container.getDatabase();
        ObjectNode obj = CoreUtils.MAPPER.createObjectNode();
        StringBuilder name = new StringBuilder();

        if (!container.getName().equals(database.getDefaultSchema())) {
            name.append(container.getName()).append('.');
        }

        name.append(getName());
        if (getLabel() != null) {
            name.append('<').append(getLabel().replace(">", "\\>")).append('>');
        }

        value.set(name.toString(), obj);
        ArrayNode pathArray = CoreUtils.MAPPER.createArrayNode();

        obj.set("#path", pathArray);
        // getPaths resolves pending specs on its first call, which also fills insertPath,
        // updatePath and deletePath before they are checked below.
        for (Endpoint path : getPaths()) {
            pathArray.add(path.toString());
        }

        if (insertPath != null) {
            // The method passed here is the same default that readPaths substitutes when an insert
            // spec parses as GET; update and delete below follow the same pattern.
            obj.put("#insert", insertPath.format(HttpMethod.POST));
        }

        if (updatePath != null) {
            obj.put("#update", updatePath.format(HttpMethod.PUT));
        }

        if (deletePath != null) {
            obj.put("#delete", deletePath.format(HttpMethod.DELETE));
        }
        if (candidateKeys != null) {
        }
        // A rowid key column is emitted as a fixed synthetic definition rather than through its
        // own writer.
        if (!rowIdColumn.isEmpty()) {
            obj.put(rowIdColumn, "VarChar(32)=rowid(),#key");
        }
        // PATCH already implies send-only-updated when the JSON is read back, so the flag is
        // written only for other update methods.
        if (isSendOnlyUpdated() && updatePath != null && !updatePath.getMethod().equals(HttpMethod.PATCH)) {
            obj.put("#sendonlyupdated", true);
        }
        if (postFields != null) {
            ObjectNode fields = CoreUtils.MAPPER.createObjectNode();
            obj.set("#post", fields);

            for (Map.Entry<String, JsonNode> entry : postFields.entrySet()) {
                fields.set(entry.getKey(), entry.getValue());
            }
        }

        if (getTableType() == TableType.VIEW) {
            obj.put("#type", "VIEW");
        }
        if (isChunked()) {
            obj.put("#chunked", true);
        }

        // Paging is written relative to the database-level paging, so it can be inherited again
        // when read back.
        if (getPaging() != null) {
            ((PagingInfo) getPaging()).writeTo(obj, database.getPagingInfo());
        }

        if (headers != null && headers.length > 0) {
            ObjectNode headersNode = CoreUtils.MAPPER.createObjectNode();
            obj.set("#headers", headersNode);
            for (NameValuePair header : headers) {
                headersNode.put(header.getName(), header.getValue());
            }
        }

        // Each top-level column writes its own definition; the cast requires every column to
        // implement LinkWriter.
        for (MetaNode elem : getColumns()) {
            LinkWriter lw = (LinkWriter) elem;
            lw.writeTo(obj, settings);
        }
    }

    /**
     * A delete endpoint alone does not make the table writable here.
     */
    public boolean hasWriteOperations() {
        return insertPath != null
                || updatePath != null;
    }

    /**
     * Sets or clears only the chunked bit; for example, formatting 0x02 with chunked true becomes
     * 0x03.
     */
    public void setChunked(boolean chunked) {
        formatting = (formatting & ~(FLAG_CHUNKED))
                | (chunked ? FLAG_CHUNKED : 0x00);
    }

    public boolean isChunked() {
        return (formatting & FLAG_CHUNKED) != 0;
    }

    /**
     * Sets or clears only the omit-when-empty bit, leaving the chunked bit unchanged.
     */
    public void setOmitWhenEmpty(boolean omit) {
        formatting = (formatting & ~(FLAG_OMIT_WHEN_EMPTY))
                | (omit ? FLAG_OMIT_WHEN_EMPTY : 0x00);
    }

    public boolean isOmitWhenEmpty() {
        return (formatting & FLAG_OMIT_WHEN_EMPTY) != 0;
    }

    /**
     * A missing key yields defaultValue, which may be null. Any text other than exactly "true"
     * yields false, so "TRUE" or "yes" count as false.
     */
    private Boolean readBoolean(JsonNode value, String key, Boolean defaultValue) {
        String text = JsonUtil.getString(value, key);
        if (text == null) {
            return defaultValue;
        }
        return "true".equals(text);
    }

    public void setHeaders(NameValuePair[] headers) {
        this.headers = headers;
    }

    public NameValuePair[] getHeaders() {
        return headers;
    }

    /**
     * Falls back to the first candidate when no key was flagged. Appends candidate names to
     * candidateKeys and trims the trailing comma: candidates a and b give "a,b". Keys get
     * positions 0, 1, ... in iteration order and become non-nullable. Only a single key is also
     * marked unique and primary.
     */
    private void linkKeys(Collection<MetaElement> keys, Collection<MetaElement> candidates) {
        if (keys == null) {
            keys = candidates;
        } else if (keys.isEmpty() && !candidates.isEmpty()) {
            keys.add(candidates.iterator().next());
        }

        for (MetaElement elem : candidates) {
            candidateKeys = candidateKeys.concat(elem.getName() + ',');
        }

        if (!candidateKeys.isEmpty()) {
            candidateKeys = candidateKeys.substring(0, candidateKeys.length() - 1);
        }

        int position = -1;
        final boolean pk = keys.size() == 1;
        for (MetaElement key : keys) {
            ++position;
            key.setKeyPosition(position);
            key.setNullable(false);
            key.setUnique(pk);
            key.setPrimaryKey(pk);
            key.setFlags(key.getFlags() | 1 | 0x40);
        }
        // A lone key whose value expression is rowid() is remembered so writeTo emits it as the
        // rowid column.
        if (pk) {
            final MetaColumn col = (MetaColumn) keys.iterator().next();
            if ("rowid()".equalsIgnoreCase(col.getValueExpression())) {
                rowIdColumn = col.getName();
            }
        }
    }

    /**
     * Runs after the column tree is complete. rankColumns gathers columns that already have key
     * positions and scores the rest. Candidates are then queued best first. With no candidate but
     * some columns, a ROWID key column is created. When no column had a key position, linkKeys
     * makes the best candidate the single primary key.
     */
    public void finishColumns() {
        LinkedList<MetaElement> idsEndingWithId = new LinkedList<>();
        // Reverse order puts the highest score first, so values() yields the strongest candidate
        // first.
        SortedMap<Integer, MetaColumn> candidates = new TreeMap<>(Collections.reverseOrder());
        LinkedList<MetaElement> phoenixCols = new LinkedList<>();

        rankColumns(this, phoenixCols, idsEndingWithId, candidates, 1);

        if (idsEndingWithId != null) {
            idsEndingWithId.addAll(candidates.values());
        }

        int n = phoenixCols.size();

        if (idsEndingWithId != null && idsEndingWithId.isEmpty() && !getColumns().isEmpty()) {
            // The new column is named ROWID, or ROWID_1, ROWID_2 and so on if taken, with length
            // 32 and key position 0.
            MetaElement rowid = getRoot().newColumn(this, DataType.VarChar.name());
            final String unique = uniqueName("ROWID");
            rowid.setPrimaryKey(true);
            rowIdColumn = unique;
            rowid.setName(unique);
            rowid.setLength(32);
            rowid.setKeyPosition(0);
            idsEndingWithId.add(rowid);
        }
        // phoenixCols is empty here, so linkKeys adds just the first, best-ranked candidate and n
        // becomes 1.
        if (n == 0 && !idsEndingWithId.isEmpty()) {
            linkKeys(phoenixCols, idsEndingWithId);
            n = phoenixCols.size();
        }

        // Writable, non-required virtual columns with a default and no key position are appended
        // to the key after the existing positions.
        for (MetaNode elem : getChildren()) {
            if (elem.isColumn()) {
                if (!elem.isWritable() || elem.isRequired()) {
                    continue;
                }
                MetaColumn col = (MetaColumn) elem;
                if (col.getKeyPosition() == -1 && col.isVirtual() && col.getDefaultValue() != null) {
                    col.setKeyPosition(n++);
                    col.setNullable(false);
                }
            }
        }
    }

    /**
     * Checks top-level columns only and ignores case. If "ROWID" and "ROWID_1" exist, the first
     * retry finds ROWID_1 taken, the index moves to 2, and "ROWID_2" is returned.
     */
    private String uniqueName(String name) {
        boolean missing = false;
        for (MetaNode elem : getColumns()) {
            if (elem.getName().equalsIgnoreCase(name)) {
                missing = true;
                break;
            }
        }
        if (!missing) {
            return name;
        }
        int index = 1;
        String result = name;
        while (missing) {
            missing = false;
            result = name + '_' + index;
            for (MetaNode elem : getColumns()) {
                if (elem.getName().equalsIgnoreCase(result)) {
                    ++index;
                    missing = true;
                    break;
                }
            }
        }
        return result;
    }

    public String getRowIdColumn() {
        return rowIdColumn;
    }

    /**
     * Counts top-level columns that have a key position and are not virtual.
     */
    public int countDataColumns() {
        int n = 0;
        for (MetaNode elem : getColumns()) {
            if (elem.getKeyPosition() < 0 || elem.isVirtual()) {
                continue;
            }
            ++n;
        }

        return n;
    }

    public String getCandidateKeys() {
        return candidateKeys;
    }

    /**
     * #path may be a single string or a non-empty array; an empty array leaves pendingPaths
     * unchanged. Write specs are never identity paths. A write spec that parses with method GET is
     * switched to POST, PUT or DELETE respectively.
     */
    private void readPaths(MetadataFactory factory, JsonNode value) {
        JsonNode path = JsonUtil.getNode(value, "#path");
        if (path != null) {
            if (path.isTextual()) {
                pendingPaths = new ArrayList<>(1);
                pendingPaths.add(Endpoint.parse(factory, path.asText(), true));
            } else if (path.isArray() && path.size() > 0) {
                pendingPaths = new ArrayList<>(path.size());
                for (int i = 0; i < path.size(); ++i) {
                    pendingPaths.add(Endpoint.parse(factory, path.get(i).asText(), true));
                }
            }
        }
        JsonNode insert = JsonUtil.getNode(value, "#insert");
        if (insert != null && insert.isTextual()) {
            insertSpec = Endpoint.parse(factory, insert.asText(), true);
            insertSpec.identity = false;
            if (insertSpec.method == HttpMethod.GET) {
                insertSpec.method = HttpMethod.POST;
            }
        }

        JsonNode update = JsonUtil.getNode(value, "#update");
        if (update != null && update.isTextual()) {
            updateSpec = Endpoint.parse(factory, update.asText(), true);
            updateSpec.identity = false;
            if (updateSpec.method == HttpMethod.GET) {
                updateSpec.method = HttpMethod.PUT;
            }
        }

        JsonNode delete = JsonUtil.getNode(value, "#delete");
        if (delete != null && delete.isTextual()) {
            deleteSpec = Endpoint.parse(factory, delete.asText(), true);
            deleteSpec.identity = false;
            if (deleteSpec.method == HttpMethod.GET) {
                deleteSpec.method = HttpMethod.DELETE;
            }
        }
    }

    /**
     * Called only after the getters check that pendingPaths is non-null. Each resolved spec is
     * wrapped in an Endpoint.
     */
    private void resolvePaths() {
        pathArray = new Endpoint[pendingPaths.size()];
        for (int i = 0; i < pathArray.length; ++i) {
            pathArray[i] = new Endpoint(resolvePath(this, pendingPaths.get(i)));
        }
        if (insertSpec != null) {
            insertPath = new Endpoint(resolvePath(this, insertSpec));
        }
        if (updateSpec != null) {
            updatePath = new Endpoint(resolvePath(this, updateSpec));
        }
        if (deleteSpec != null) {
            deletePath = new Endpoint(resolvePath(this, deleteSpec));
        }
    }

    /**
     * Binds each path parameter to its column and applies any ":query" or ",default" suffix to it.
     * Sets flag bit 1 on the column. Rewrites the placeholder to the column's full path when they
     * differ, so "{id}" for a column at "order/id" becomes "{order/id}". Modifies and returns the
     * spec passed in.
     */
    private static PathSpec resolvePath(RestTable cont, PathSpec path) {
        if (path.parameters.isEmpty()) {
            return path;
        }
        for (String pp : path.parameters) {
            MetaElement keyColumn = findColumn(cont, pp);
            if (keyColumn != null) {
                applyColumnSpec(keyColumn, pp);
                keyColumn.setFlags(keyColumn.getFlags() | 1);
                if (!keyColumn.getPath().toPathString().equals(path.resource)) {
                    path.resource = path.resource.replace('{' + pp + '}', '{' + keyColumn.getPath().toPathString() + '}');
                }
            }
        }
        return path;
    }

    /**
     * Reparses each endpoint from its text and clears pathArray, so the next getter resolves the
     * new specs. Null or empty input leaves pendingPaths as it was.
     */
    public void setPaths(Endpoint[] paths) {
        pathArray = null;
        if (paths != null && paths.length > 0) {
            pendingPaths = new ArrayList<>(paths.length);
            for (Endpoint path : paths) {
                pendingPaths.add(Endpoint.parse(context, path.toString(), true));
            }
        }
    }

    /**
     * Resolves lazily on first access; afterwards pendingPaths is null and the cached array is
     * returned.
     */
    @Override
    public Endpoint[] getPaths() {
        if (pathArray == null && pendingPaths != null) {
            resolvePaths();
            pendingPaths = null;
        }
        return pathArray;
    }

    public void setPrimaryKeys(List<String> primaryKeys) {
        this.primaryKeys = primaryKeys;
    }

    @Override
    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Write endpoint getters trigger the same lazy resolution, so they work even if getPaths was
     * never called.
     */
    public Endpoint getInsertPath() {
        if (pathArray == null && pendingPaths != null) {
            resolvePaths();
            pendingPaths = null;
        }
        return insertPath;
    }

    public Endpoint getUpdatePath() {
        if (pathArray == null && pendingPaths != null) {
            resolvePaths();
            pendingPaths = null;
        }
        return updatePath;
    }

    public Endpoint getDeletePath() {
        if (pathArray == null && pendingPaths != null) {
            resolvePaths();
            pendingPaths = null;
        }
        return deletePath;
    }

    @Override
    public Paging getPaging() {
        return paging;
    }

    @Override
    public int getPageSize() {
        return paging == null ? 0 : paging.getPageSize();
    }

    /**
     * Strips ",default" and then ":query" suffixes, so "customer/id:eq,0" looks up "customer/id".
     * It tries three lookups in turn. First, a NodePath from the root for names with "/", ignoring
     * placeholders and parse errors. Next, a walk from parent through each segment, where a column
     * must be the last segment. Last, a column with exactly that name anywhere below parent, used
     * only if unique. Returns null when nothing matches or the match is a group.
     */
    protected static MetaElement findColumn(MetaContainer parent, String name) {
        MetaNode keyColumn = null;
        String colName = name;
        int comma = colName.indexOf(',');
        if (comma > -1) {
            colName = colName.substring(0, comma);
        }
        int colon = colName.indexOf(':');
        if (colon > -1) {
            colName = colName.substring(0, colon);
        }
        if (colName.indexOf('/') > -1) {
            try {
                keyColumn = NodePath.parse(colName).resolve(parent.getRoot(), false);
                if (keyColumn != null && keyColumn.isPlaceholder()) {
                    keyColumn = null;
                }
            } catch (IllegalArgumentException ex) {
                // expected exception
            }
        }
        if (keyColumn == null) {
            MetaContainer hold = parent;
            String[] chunks = CoreUtils.split(colName, '/');
            for (int ii = 0; ii < chunks.length; ++ii) {
                keyColumn = hold.findChild(chunks[ii]);
                if (keyColumn == null) {
                    break;
                }
                if (keyColumn.isColumn()) {
                    if (ii != chunks.length - 1) {
                        keyColumn = null;
                    }
                    break;
                }
                hold = (MetaContainer) keyColumn;
            }
        }
        if (keyColumn == null || keyColumn.isPlaceholder()) {
            List<MetaNode> columns = new LinkedList<>();
            collectColumns(parent, colName, columns);
            if (columns.size() == 1 && columns.get(0).isColumn()) {
                keyColumn = columns.get(0);
            }
        }
        if (keyColumn == null || !keyColumn.isColumn()) {
            return null;
        }
        return (MetaElement) keyColumn;
    }

    /**
     * The text after the first comma is the default and the text between the colon and that comma
     * is the query. For example "id:gt,10" sets query "gt" and default "10". Empty parts are
     * skipped. The node must be a MetaColumn.
     */
    protected static void applyColumnSpec(MetaNode keyColumn, String name) {
        MetaColumn col = (MetaColumn) keyColumn;
        String def = null;
        String query = null;
        int comma = name.indexOf(',');
        if (comma > -1) {
            def = name.substring(comma + 1);
            name = name.substring(0, comma);
        }
        int colon = name.indexOf(':');
        if (colon > -1) {
            query = name.substring(colon + 1);
        }
        if (!CoreUtils.isEmpty(query)) {
            col.setQuerySpec(query);
        }
        if (!CoreUtils.isEmpty(def)) {
            col.setDefaultSpec(def);
        }
    }

    /**
     * Depth-first, case-sensitive search; every non-column child is treated as a container.
     */
    private static void collectColumns(MetaContainer container, String name, List<MetaNode> found) {
        for (MetaNode elem : container.getChildren()) {
            if (elem.isColumn()) {
                if (name.equals(elem.getName())) {
                    found.add(elem);
                }
            } else {
                collectColumns((MetaContainer) elem, name, found);
            }
        }
    }

    /**
     * Recurses only into UDT groups and carries ord through the recursion, so every column gets a
     * distinct ordinal. Scores are id 6900, uuid/guid 4900, url/uri 2900, names ending "id" 5900
     * if they start with the table name and 3900 otherwise, and 1900 for the rest. A name found in
     * primaryKeys scores 7900. Subtracting ord lets earlier columns win ties. In table "order",
     * "orderId" at ord 3 scores 5897.
     */
    private int rankColumns(MetaContainer parent, List<MetaElement> colRef, List<MetaElement> candKeysRef, SortedMap<Integer, MetaColumn> candsRef, int ord) {

        for (MetaNode elem : parent.getChildren()) {
            if (!elem.isColumn()) {
                ComplexColumn g = (ComplexColumn) elem;
                if (g.kind == CollectionKind.UDT) {
                    ord = rankColumns(g, colRef, candKeysRef, candsRef, ord);
                }
            } else {
                MetaColumn c = (MetaColumn) elem;
                // Columns that already hold a key position are collected for finishColumns.
                if (colRef != null && c.getKeyPosition() >= 0 && !c.isVirtual()) {
                    colRef.add(c);
                }
                // Virtual or computed columns are not ranked but still advance ord.
                if (candKeysRef != null && !c.isVirtual() && !c.isComputed()) {
                    int level = 1900;
                    boolean bypass = false;
                    // next are to look for collection row discriminators
                    final String cname = c.getName().toLowerCase();

                    switch (cname) {
                        case "id":
                            level = 6900;
                            bypass = true;
                            break;
                        case "uuid":
                        case "guid":
                            level = 4900;
                            bypass = true;
                            break;
                        case "url":
                        case "uri":
                            level = 2900;
                            bypass = true;
                            break;
                    }

                    // bypass stops id, uuid and guid, which also end in "id", from being rescored
                    // here.
                    if (cname.endsWith("id") && !bypass) {
                        if (cname.startsWith(this.name.toLowerCase())) {
                            level = 5900;
                        } else {
                            level = 3900;
                        }
                    }

                    // The lookup uses the lowercased name, so it matches only entries stored in
                    // lower case.
                    if (primaryKeys.contains(cname)) {
                        level = 7900;
                    }

                    candsRef.put(level - ord, c);
                }
                ++ord;
            }
        }
        return ord;
    }

    /**
     * Walks the #post body and stores every entry in postFields. Each scalar leaf becomes a
     * hidden, nullable column named by its path, holding the literal value and an "eq" filter.
     * Booleans map to BOOLEAN, numbers to INTEGER and all else to VARCHAR. Array elements are
     * flattened under a "[0]" suffix, so {"items":[{"n":1}]} yields column "items[0]/n" of type
     * INTEGER. Empty containers add nothing.
     */
    protected void flattenFields(String prefix, JsonNode value)
    {
        if (container == null || value == null) {
            return;
        }
        // Each call sets the flag from its own object with true as default, so the last object
        // visited decides the final value.
        setOmitWhenEmpty(readBoolean(value, "#omitwhenempty", Boolean.valueOf(true)));
        Iterator<Map.Entry<String, JsonNode>> it = value.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            postFields.put(field.getKey(), field.getValue());
            // The flag entry is still stored in postFields for writeTo, but it never becomes a
            // column.
            if (field.getKey().equalsIgnoreCase("#omitwhenempty")) {
                continue;
            }
            String fieldName = field.getKey();
            if (!CoreUtils.isEmpty(prefix)) {
                fieldName = prefix + '/' + fieldName;
            }
            JsonNode child = field.getValue();
            if (child.isContainerNode()) {
                int size = child.size();
                if (size > 0) {
                    if (child.isArray()) {
                        fieldName += "[0]";
                        for (int i = 0; i < size; i++) {
                            flattenFields(fieldName, child.get(i));
                        }
                    } else {
                        flattenFields(fieldName, child);
                    }
                }
            } else if (child.isValueNode()) {
                SqlTypeInfo type = SqlTypeInfo.forSqlType(Types.VARCHAR);
                if (child.isBoolean()) {
                    type = SqlTypeInfo.forSqlType(Types.BOOLEAN);
                }
                if (child.isNumber()) {
                    type = SqlTypeInfo.forSqlType(Types.INTEGER);
                }
                MetaColumn col = new MetaColumn(this, fieldName, type.getTypeName(), 0L, 0, child, null);
                col.applyLabel(fieldName);
                col.setDefault(null);
                col.setNullable(true);
                col.setHidden(true);
                col.setValueText(child.asText());
                col.addFilter("eq", fieldName);
                addChild(col);
            }
        }
    }

    /**
     * Builds the column tree from one JSON object, dispatching on each field's classified kind.
     * keys receives columns flagged as primary keys. candidates receives only the first scalar
     * column met while it is still empty, so UDT recursion shares it but list rows do not. pending
     * collects adjustments applied later by the constructor.
     */
    protected void scanFields(MetaContainer parent, JsonNode value,
            Collection<MetaElement> keys,
            Collection<MetaElement> candidates, LinkedList<PendingItem> pending) {
        Iterator<Map.Entry<String, JsonNode>> it = value.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            String fieldName = field.getKey();
            JsonNode fieldValue = field.getValue();

            // skip our internal #directives - "#path", "#insert", "#update", "#delete", etc.
            if (DIRECTIVE_PATTERN.matcher(fieldName).matches()) {
                continue;
            }
            final FieldSpec info = classifyField(fieldName, fieldValue);
            final TypeSpec spec = info.getSpec();

            final String omitWhenEmpty = JsonUtil.getString(fieldValue, "#omitwhenempty");
            switch (spec.kind) {
                case List:
                    ComplexColumn g = new ComplexColumn(parent, CollectionKind.LIST, spec.depth);
                    g.setName(info.getName());
                    g.applyLabel(info.getLabel());
                    parent.addChild(g);
                    if (FlagUtil.isTrue(omitWhenEmpty)) {
                        g.setSkipWhenEmpty(true);
                    }
                    int root = -1;
                    // countDataFields gives 0 for scalar values and arrays, since only object
                    // nodes have field names.
                    int fields = countDataFields(fieldValue);
                    if (fields == 0) {
                        // A "JSON" or "JSON(n)" type makes a fixed-size list; otherwise the list
                        // holds a single unnamed item column.
                        int size = parseArrayLength(spec, fieldValue);
                        if (size >= 0) {
                            g.setFixedSize(size);
                        } else {
                            if (spec.depth > 0) {
                                g.setNormalization(NormalizeMode.FLATTEN, spec.depth);
                            }
                            FieldSpec itemInfo = classifyField("", fieldValue);
                            MetaColumn col = new MetaColumn(g, "",
                                    itemInfo.getSpec().kind.name(),
                                    fieldValue, pending,
                                    itemInfo.getSpec());
                            if (itemInfo.getLabel() != null) {
                                col.applyLabel(itemInfo.getLabel());
                            }
                            g.addChild(col);
                        }
                    } else if (fields == 1 && isWrapperObject(fieldValue)) {
                        scanFields(g, fieldValue, null, null, pending);
                    } else {
                        // Otherwise each list row is an unnamed UDT; key flags inside still count,
                        // but its columns are never candidates.
                        ComplexColumn group = new ComplexColumn(g, CollectionKind.UDT, 0);
                        group.setName("");
                        g.addChild(group);
                        scanFields(group, fieldValue, keys, null, pending);
                    }
                    PendingItem.register(pending, g, fieldValue, spec);
                    break;

                case UDT:
                    ComplexColumn v = new ComplexColumn(parent, CollectionKind.UDT, 0);
                    v.setName(info.getName());
                    v.applyLabel(info.getLabel());
                    if (FlagUtil.isTrue(omitWhenEmpty)) {
                        v.setSkipWhenEmpty(true);
                    }
                    parent.addChild(v);
                    scanFields(v, fieldValue, keys, candidates, pending);
                    break;

                case Map:
                    ComplexColumn m = new ComplexColumn(parent, CollectionKind.MAP, 0);
                    m.setName(info.getName());
                    m.applyLabel(info.getLabel());

                    if (FlagUtil.isTrue(omitWhenEmpty)) {
                        m.setSkipWhenEmpty(true);
                    }
                    parent.addChild(m);

                    // The map key column takes its type, label and default from the value spec of
                    // the field name.
                    final TypeSpec mapKeySpec = info.getValueSpec();
                    MetaColumn mapKey = new MetaColumn(m, "", mapKeySpec.kind.name(), null, pending, mapKeySpec);
                    mapKey.applyLabel(info.getValueLabel());
                    mapKey.setNullable(false);
                    mapKey.setDefault(info.getValueDefault());
                    m.addChild(mapKey);

                    int nfields = countDataFields(fieldValue);
                    TypeSpec firstValueType = getFirstValueType(fieldValue);
                    // Several fields, or a first value without fixed length, need a UDT value
                    // group; otherwise the value is a VarChar(255) column.
                    if (nfields > 1 || (firstValueType != null && !firstValueType.hasFixedLength)) {
                        ComplexColumn c = new ComplexColumn(m, CollectionKind.UDT, 0);
                        c.setName("");
                        m.addChild(c);
                        scanFields(c, fieldValue, null, null, pending);
                    } else {
                        m.addChild(new MetaColumn(m, "", DataType.VarChar.name(), 255L, 0, null, pending));
                    }
                    break;

                default:
                    MetaColumn col = new MetaColumn(parent, info.getName(), spec.kind.name(), fieldValue, pending, spec);
                    col.applyLabel(info.getLabel());
                    col.setDefault(spec.defaultValue);
                    col.setScale(spec.scale);
                    col.setNullable(spec.nullable);

                    parent.addChild(col);
                    // Only scalar columns can be keys or candidates.
                    if (keys != null && (spec.primaryKey)) {
                        keys.add(col);
                    }
                    if (candidates != null && candidates.isEmpty()) {
                        candidates.add(col);
                    }
                    break;
            }
        }
    }

    /**
     * A fixed length on the spec wins. Otherwise the text of an object's "#type", or the value's
     * own text, is matched: "JSON" gives 0, "JSON(8)" gives 8, and anything else gives -1. The
     * pattern has one group, so a null group 1 is what marks the plain form. Digits beyond int
     * range make parseInt throw.
     */
    static int parseArrayLength(TypeSpec spec, JsonNode src) {
        if (spec.hasFixedLength) {
            return (int) spec.fixedLength;
        }
        final String text = src.isObject() ? src.path("#type").asText() : src.asText();
        final Matcher matcher = RestTable.JSON_TYPE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return -1;
        } else if (matcher.groupCount() == 0 || matcher.group(1) == null) {
            return 0;
        } else {
            return Integer.parseInt(matcher.group(1));
        }
    }

    /**
     * Returns null for non-object values or objects with only directive fields.
     */
    protected TypeSpec getFirstValueType(JsonNode value) {
        if (value.isObject()) {
            final Map.Entry<String, JsonNode> nvp = firstDataField(value);
            if (nvp == null) {
                return null;
            } else {
                return classifyField("", nvp.getValue()).getSpec();
            }
        } else {
            return null;
        }
    }

    /**
     * Counts field names that do not start with "#"; returns 0 for non-object nodes.
     */
    private int countDataFields(JsonNode fieldValue) {
        int N = 0;
        for (Iterator<String> it = fieldValue.fieldNames(); it.hasNext();) {
            if (!it.next().startsWith("#")) {
                ++N;
            }
        }
        return N;
    }

    /**
     * Returns the first entry whose key does not start with "#", or null if there is none.
     */
    private Map.Entry<String, JsonNode> firstDataField(JsonNode fieldValue) {
        for (Iterator<Map.Entry<String, JsonNode>> it = fieldValue.fields(); it.hasNext();) {
            final Map.Entry<String, JsonNode> nvp = it.next();
            if (!nvp.getKey().startsWith("#")) {
                return nvp;
            }
        }
        return null;
    }

    /**
     * An object with no data fields counts as a wrapper, as does one whose first data field's name
     * is array-style or a special key.
     */
    private boolean isWrapperObject(JsonNode fieldValue) {
        final Map.Entry<String, JsonNode> nvp = firstDataField(fieldValue);

        if (nvp == null) {
            return true;
        }

        final FieldSpec spec = new FieldSpec(nvp.getKey());

        return spec.isArray() || spec.isSpecialKey();
    }

    /**
     * Checks run in order. Array-style or special names are classified by name alone. Next come
     * null values, then text resolved as a type string. Objects are decided by lookahead: any data
     * field means OBJECT_SPEC, else a textual "#type" is resolved. Numbers, booleans, arrays and
     * objects whose "#type" is not text fall through to NULL_SPEC.
     */
    private FieldSpec classifyField(String fieldName, JsonNode fieldValue) {
        FieldSpec result = new FieldSpec(fieldName);

        if (result.isArray() || result.isSpecialKey()) {
            return result;
        } else if (fieldValue.isNull()) {
            result.setSpec(TypeSpec.NULL_SPEC);
            return result;
        } else if (fieldValue.isTextual()) {
            result.setSpec(ValueTypeResolver.resolve(fieldValue.asText(), fieldName, this));
            return result;
        } else if (fieldValue.isObject()) {

            // now we have to do some lookahead
            boolean found = false;
            JsonNode type = null;

            // The loop stops at the first data field, so a "#type" after it is never read, which
            // is fine since the result is then OBJECT_SPEC anyway.
            for (Iterator<String> it = fieldValue.fieldNames(); it.hasNext() && !found;) {
                final String name = it.next();
                if (name.equalsIgnoreCase("#type")) {
                    // cache #type so we don't have to search through the fields again
                    type = fieldValue.get(name);
                    if (!type.isTextual()) {
                        type = null;
                    }
                } else if (!name.startsWith("#")) {
                    found = true;
                }
            }

            if (found) {
                result.setSpec(TypeSpec.OBJECT_SPEC);
                return result;
            } else if (type != null) {
                result.setSpec(ValueTypeResolver.resolve(type.asText(), fieldName, this));
                return result;
            }
        }

        result.setSpec(TypeSpec.NULL_SPEC);
        return result;
    }

    /**
     * Reads back what persistNativeAttributes writes. Numbered attributes paths1, paths2, ... are
     * read until the first gap, each with an optional identityPathN flag. Single attributes hold
     * the write specs, candidate keys, primary keys, headers, formatting and paging. The base
     * class loads its own attributes last.
     */
    @Override
    protected void loadNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
        int ord = 1;

        String path;
        while ((path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "paths" + ord)) != null) {
            PathSpec ph = Endpoint.parse(context, path, true);
            String ip = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "identityPath" + ord);
            ph.identity = FlagUtil.toBoolean(ip);
            if (ord == 1) {
                pendingPaths = new ArrayList<>();
            }
            pendingPaths.add(ph);
            ++ord;
        }

        path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsi");
        if (path != null) {
            insertSpec = Endpoint.parse(context, path, true);
        }

        path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsu");
        if (path != null) {
            updateSpec = Endpoint.parse(context, path, true);
        }

        path = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsd");
        if (path != null) {
            deleteSpec = Endpoint.parse(context, path, true);
        }

        candidateKeys = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "kc");
        String compoundKey = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pk");
        if (compoundKey != null) {
            // The attribute holds a list's toString form, so "[id, code]" becomes ["id", "code"].
            // Arrays.asList returns a fixed-size list, which does not support add.
            primaryKeys = Arrays.asList(compoundKey.substring(1, compoundKey.length() - 1).split(", "));
        }
        ord = 0;
        String headers;
        List<NameValuePair> hl = new ArrayList<>();
        // Headers are stored as header1, header2, ... in "name=value" form and split at the first
        // "=", so values may contain "=" but names may not.
        while ((headers = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "header" + (++ord))) != null) {
            int pos = headers.indexOf('=');
            hl.add(new BasicNameValuePair(headers.substring(0, pos), headers.substring(pos + 1)));
        }
        if (hl.isEmpty()) {
            this.headers = null;
        } else {
            this.headers = hl.toArray(new NameValuePair[hl.size()]);
        }
        String formattingHexString = reader.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "formatting");
        // Formatting is stored as hex text; a missing attribute resets the flags to 0.
        formatting = CoreUtils.isEmpty(formattingHexString) ? 0 : Integer.parseInt(formattingHexString, 16);
        final Paging.Definition ph = Paging.read(reader);
        if (ph == null) {
            paging = null;
        } else {
            paging = new PagingInfo(ph);
        }
        super.loadNativeAttributes(reader);
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        super.persistNativeAttributes(writer);
        if (getPaths() != null) {
            for (int ord = 1; ord <= getPaths().length; ++ord) {
                writeAttributeIfSet(writer, "paths" + ord, getPaths()[ord - 1].toString());
                if (getPaths()[ord - 1].isIdentity()) {
                    writeAttributeIfSet(writer, "identityPath" + ord, "true");
                }
            }
        }
        if (insertPath != null) {
            writeAttributeIfSet(writer, "pathsi", insertPath.toString());
        }
        if (updatePath != null) {
            writeAttributeIfSet(writer, "pathsu", updatePath.toString());
        }
        if (deletePath != null) {
            writeAttributeIfSet(writer, "pathsd", deletePath.toString());
        }
        if (candidateKeys != null) {
            writeAttributeIfSet(writer, "kc", candidateKeys);
        }
        if (primaryKeys != null && !primaryKeys.isEmpty()) {
            writeAttributeIfSet(writer, "pk", primaryKeys.toString());
        }
        if (headers != null) {
            int ordh = 0;
            for (NameValuePair h : headers) {
                writeAttributeIfSet(writer, "header" + (++ordh), h.getName() + '=' + h.getValue());
            }
        }
        if (formatting != 0) {
            writeAttributeIfSet(writer, "formatting", Integer.toHexString(formatting));
        }
        if (paging != null) {
            paging.persist(writer);
        }
    }

    /**
     * Null or empty values produce no attribute, and loading treats a missing attribute as unset.
     */
    private void writeAttributeIfSet(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        if (!CoreUtils.isEmpty(value)) {
            writer.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, value);
        }
    }

    /**
     * Lists, for each read path, the columns bound to its parameters. In aggressive mode, required
     * top-level children missing from every list are added to each list. If no list exists, they
     * are added as one extra list of their own.
     */
    @Override
    public List<List<MetaNode>> getPathColumnSets(MetadataFactory context, boolean aggressive) {
        Endpoint[] paths = getPaths();
        List<List<MetaNode>> result;

        if (paths == null) {
            return Collections.emptyList();
        }

        result = collectPathColumns(context, paths);

        if (aggressive) {
            // add any interesting column if missing in any path list

            Set<MetaNode> pathCols = new HashSet<>();
            List<MetaNode> unreachable = null;
            for (List<MetaNode> pathAll : result) {
                pathCols.addAll(pathAll);
            }
            for (MetaNode elem : getChildren()) {
                if (elem.isRequired() && !pathCols.contains(elem)) {
                    if (result.isEmpty()) {
                        if (unreachable == null) {
                            unreachable = new ArrayList<>();
                        }
                        unreachable.add(elem);
                    } else {
                        for (List<MetaNode> pathAll : result) {
                            pathAll.add(elem);
                        }
                    }
                }
            }
            if (unreachable != null) {
                result.add(unreachable);
            }
        }
        return result;
    }

    private List<List<MetaNode>> collectPathColumns(MetadataFactory context, Endpoint[] paths) {
        List<List<MetaNode>> result = new ArrayList<>();

        for (Endpoint path : paths) {
            PathSpec keys = Endpoint.parse(context, path.getPathText(), true);

            if (keys.parameters.isEmpty()) {
                return new ArrayList<>();
            }
            List<MetaNode> resultz = new ArrayList<>();
            for (String key : keys.parameters) {
                if (!key.endsWith("/*")) {
                    key = key + "/*";
                }
                MetaNode keyColumn = NodePath.parse(key).resolve(this, true);
                if (keyColumn != null) {
                    resultz.add(keyColumn);
                }
            }
            if (keys.parameters.size() == resultz.size()) {
                result.add(resultz);
            }
        }
        return result;
    }

    /**
     * Delegates to createGroup.
     */
    @Override
    public MetaGroup newGroup(MetaContainer parent, CollectionKind kind, int level) {
        return createGroup(parent, kind, level);
    }

    /**
     * Delegates to createColumn, the same factory used by newColumn.
     */
    @Override
    public NativeColumn newNativeColumn(MetaContainer parent, String name) {
        return createColumn(parent, name);
    }

    @Override
    public MetaElement newColumn(MetaContainer parent, String name) {
        return createColumn(parent, name);
    }
}
