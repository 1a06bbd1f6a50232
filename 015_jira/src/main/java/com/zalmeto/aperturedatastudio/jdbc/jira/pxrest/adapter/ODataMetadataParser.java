package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpGet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.ConversionUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Parser used for the OData interface.
 */
public class ODataMetadataParser {
    /**
     * Receives the base URI, version, REST syntax, paging configuration and packages during
     * parsing.
     */
    private MetaDatabase model;

    /**
     * Constructor.
     *
     * @param model The database metadata model to write to.
     */
    public ODataMetadataParser(MetaDatabase model) {
        this.model = model;
    }

    /**
     * Sniff test.
     *
     * @param req
     *            The request information.
     * @param configURI
     *            The URI to sniff.
     * @return True if the request was determined to be to an OData endpoint otherwise false.
     */
    boolean sniff(Request req, URI configURI) {
        // check the URL
        if (configURI == null || StringUtils.indexOfToken("http,https", configURI.getScheme(),
            ',') == -1) {
            // Only http and https schemes are probed; any other scheme is rejected before a
            // request is made.
            return false;
        }
        LogBuilder logBuilder = req.logBuilder;
        HttpGet method;
        try {
            // attempt to access the service
            URI uri = configURI;
            if (!configURI.getPath().endsWith("$metadata")) {
                if (configURI.getPath().endsWith("/")) {
                    uri = uri.resolve("$metadata");
                } else {
                    uri = uri.resolve(uri.getPath() + "/$metadata");
                }
            }
            if (logBuilder.isFineLoggable()) {
                logBuilder.startLogMessage();
                logBuilder.addLogPair("uri", uri.toString());
                logBuilder.log(Level.FINE, "ODataLoader.sniff");
            }
            method = new HttpGet(uri);
            method.setHeader(StringUtils.ACCEPT_HEADER);
            method.setHeader(StringUtils.ACCEPT_CHARSET_HEADER);
            // XML is requested, but the response is still checked for an error, an XML format and
            // a document before anything is parsed.
            ManagedResource response = req.doREST(method, RequestType.API, null, ResponseFormat.XML,
                "metadata");
            if (response.isError()) {
                return false;
            } else if (response.getFormat() != ResponseFormat.XML) {
                return false;
            } else if (response.getDocument() == null) {
                return false;
            }

            // get baseURI
            String path = method.getURI().toString();
            // strip up to $metadata
            model.setBaseURI(path.substring(0, path.length() - 9));
            // parse the document
            parseDocument(req, method.getURI(), response.getDocument());
            return true;
        } catch (Exception e) {
        }
        // Any exception while probing or parsing, including an ApiException from parseDocument,
        // means the endpoint is not treated as OData.
        return false;
    }

    /**
     * Parse an OData CSDL document.
     *
     * @param req
     *            The request information.
     * @param baseURI
     *            The base URI of the request.
     * @param root
     *            The response JSON document.
     */
    private void parseDocument(Request req, URI baseURI, JsonNode root) {
        // DataServices version attribute (2.0, 3.0, 4.0, etc)
        JsonNode node = getChild(root, "Edmx");

        // set REST syntax based on version.
        JsonNode child = getChild(node, "@Version");
        // Without a Version attribute the service is treated as version 2.0.
        String version = (child == null) ? "2.0" : child.asText();
        model.setDatabaseVersion(version);
        // Only versions starting with "4" select ODATA4; 2.0, 3.0 and anything else select ODATA2.
        model.setRestSyntax(version.startsWith("4") ? ApiType.ODATA4 : ApiType.ODATA2);
        LogBuilder logBuilder = req.logBuilder;
        if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("version", version);
            logBuilder.log(Level.FINE, "ODataLoader.execute");
        }

        // Get out DataServices fragment
        node = getChild(node, "DataServices");
        // DataServices must be an array; otherwise error 9808 names the missing element.
        if (node == null || !node.isArray()) {
            throw ApiException.create(9808,
                new Object[] { "DataServices" });
        }
        ArrayNode dataServices = (ArrayNode)node;

        // Paging uses the $skip and $top query parameters and the @nextLink response field.
        PaginationConfig.Builder pageBuilder = new PaginationConfig.Builder();
        pageBuilder.pagingType = 0;
        pageBuilder.skipParameter = "$skip";
        pageBuilder.nextLinkField = "@nextLink";
        pageBuilder.takeParameter = "$top";
        model.setPagingInfo(new RestPaging(pageBuilder));

        // Maps each annotation @Target to the namespace in effect when it was read. The second
        // pass looks up "namespace.containerName" here to choose the package for a container.
        Map<String, String> entitySets = new HashMap<>();

        ArrayList<MetadataPackage> packages = new ArrayList<>();
        String defaultSchema = model.getDefaultSchema();

        // first build glossary and navigation map
        for (int i = 0; i < dataServices.size(); ++i) {
            node = getChild(dataServices.get(i), "Schema");
            if (node == null || !node.isArray()) {
                continue;
            }

            // walk through the schemas
            ArrayNode schemas = (ArrayNode)node;
            // Resets to the default schema for each DataServices element and carries over between
            // the schema entries that follow. An entry with @Namespace only updates it; tables and
            // annotations are read from entries without one.
            String namespace = defaultSchema;
            for (int j = 0; j < schemas.size(); ++j) {
                child = getChild(schemas.get(j), "@Namespace");
                if (child != null) {
                    namespace = child.asText();
                } else {
                    // annotations contain table navigation alias entity sets
                    child = getChild(schemas.get(j), "Annotations");
                    if (child != null) {
                        // annotations contain aliases for table navigation
                        child = getChild(child, "@Target");
                        if (child != null) {
                            // found table navigation for alias entity set.
                            entitySets.put(child.asText(), namespace);
                        }
                    }

                    // EntityType = base node for tables
                    child = getChild(schemas.get(j), "EntityType");
                    if (child == null || !child.isArray()) {
                        continue;
                    }

                    // create the table
                    ArrayNode entityTypes = (ArrayNode)child;
                    // The first @Name in the EntityType array names the table, and the properties
                    // of every element in that array go into the one table. A missing @Name raises
                    // error 9808.
                    JsonNode attName = findChild(entityTypes, "@Name");
                    if (attName == null) {
                        throw ApiException.create(9808,
                            new Object[] { "@Name" });
                    }
                    // create/lookup package with tables
                    MetaPackage pkg = model.getOrCreatePackage(packages, namespace, true);

                    String name = attName.asText();
                    JsonTable table = new JsonTable(pkg);
                    // The "type~" prefix is also used by parseEntityContainer when it looks tables
                    // up, so both must change together.
                    table.setName("type~" + name);

                    if (logBuilder.isFineLoggable()) {
                        logBuilder.startLogMessage();
                        logBuilder.addLogPair("schema", namespace);
                        logBuilder.addLogPair("type", name);
                        logBuilder.log(Level.FINE, "ODataLoader.schema");
                    }

                    // add columns
                    parseProperties(entityTypes, table);
                }
            }
        }

        // then parse entity containers to build table navigation
        for (int i = 0; i < dataServices.size(); ++i) {
            // Second pass: attach entity set aliases to the tables created above. Schema may be a
            // single object or an array here.
            node = getChild(dataServices.get(i), "Schema");
            if (node == null) {
                continue;
            }

            // retrieve current namespace
            String namespace;
            if (node.isArray()) {
                namespace = findChild((ArrayNode)node, "@Namespace").asText();
            } else {
                namespace = getChild(node, "@Namespace").asText();
            }
            if (node.isObject()) {
                parseEntityContainer(namespace, node, entitySets, packages, logBuilder);
            } else if (node.isArray()) {
                for (int j = 0; j < node.size(); ++j) {
                    parseEntityContainer(namespace, node.get(j), entitySets, packages, logBuilder);
                }
            }
        }

        // remove any packages with no navigation unless it is the default
        Iterator<MetadataPackage> it = packages.iterator();
        // Packages with no navigation are dropped unless they are the default schema. The default
        // schema is then requested with create set to true.
        while (it.hasNext()) {
            MetadataPackage pkg = it.next();
            if (pkg.getNavigationCount() == 0 && !pkg.getName().equals(defaultSchema)) {
                it.remove();
            }
        }
        model.getOrCreatePackage(packages, defaultSchema, true);
        model.setPackages(packages);
    }

    /**
     * Parse EntityContainers which contain the table navigation.
     *
     * @param namespace
     *            OData package namespace.
     * @param container
     *            OData 'EntityContainer' node.
     * @param entitySets
     *            Map of entity sets to references.
     * @param packages
     *            List of packages in the database.
     * @param logBuilder
     *            The object to log with.
     */
    private void parseEntityContainer(String namespace, JsonNode container, Map<String, String> entitySets,
        ArrayList<MetadataPackage> packages, LogBuilder logBuilder) {
        // A container is skipped if it has no EntityContainer array, or if its
        // "namespace.containerName" was not an annotation target in the first pass.
        JsonNode node = getChild(container, "EntityContainer");
        if (node == null || !node.isArray()) {
            return;
        }

        // walk each container schema
        ArrayNode containers = (ArrayNode)node;
        String containerName = findChild(containers, "@Name").asText();
        String packageName = entitySets.get(namespace + "." + containerName);
        if (packageName == null) {
            return;
        }

        // lookup the package
        MetaPackage pkg = model.getOrCreatePackage(packages, packageName, false);

        // walk each entity set
        for (int j = 0; j < containers.size(); ++j) {
            node = getChild(containers.get(j), "EntitySet");
            if (node == null) {
                continue;
            }

            // check for entity set. Create key/filter
            String typeName, alias;
            if (node.isArray()) {
                alias = findChild((ArrayNode)node, "@Name").asText();
                typeName = findChild((ArrayNode)node, "@EntityType").asText();
            } else {
                alias = getChild(node, "@Name").asText();
                typeName = getChild(node, "@EntityType").asText();
            }

            // process type in package including key.
            if (!typeName.startsWith(packageName + '.')) {
                continue;
            }
            String name = typeName.substring(packageName.length() + 1);
            JsonTable table = (JsonTable)pkg.findTable("type~" + name);
            // parseProperties adds a table to its package only when it has columns, so a type
            // without properties is skipped.
            if (table == null) {
                continue;
            }
            pkg.addNavigation(table, alias);
            if (logBuilder.isFineLoggable()) {
                logBuilder.startLogMessage();
                logBuilder.addLogPair("type", name);
                logBuilder.addLogPair("package", packageName);
                logBuilder.addLogPair("name", alias);
                logBuilder.log(Level.FINE, "ODataLoader.navigation");
            }

            // find the primary key
            String keyName = null;
            // Key index 0 is set by parseProperties on the primary key column only.
            for (FieldNode column : table.getFields()) {
                if (column.getKeyIndex() == 0) {
                    keyName = column.getIdentifier().getText();
                    break;
                }
            }

            // add filters to support navigation
            if (keyName == null) {
                table.setPaths(new FilterChain[] { new FilterChain(null, alias + " value", false) });
            } else {
                table.setPaths(new FilterChain[] { new FilterChain(null, alias + "({" + keyName + "})", true),
                    new FilterChain(null, alias + " value", false) });
            }
        }
    }

    /**
     * Parse properties (columns) for a table.
     *
     * @param node
     *            OData columns property or array.
     * @param table
     *            The table being processed.
     */
    private void parseProperties(JsonNode node, JsonTable table) {
        // parse out primary key name
        String primary = null;
        JsonNode temp = node.isArray() ? findChild((ArrayNode)node, "Key") : getChild(node, "Key");
        temp = getChild(temp, "PropertyRef");
        temp = getChild(temp, "@Name");
        if (temp != null) {
            primary = temp.asText();
        }

        ArrayList<FieldNode> cols = new ArrayList<>();
        for (int i = 0; i < node.size(); ++i) {
            // check for property array/object
            JsonNode property = getChild(node.get(i), "Property");
            // Only object-valued Property entries become columns; a Property given as an array is
            // skipped.
            if (property == null || !property.isObject()) {
                continue;
            }

            ObjectNode col = (ObjectNode)property;

            // get column attributes 'Name', 'Nullable', 'Precision', 'Scale', 'DefaultValue'
            String colName = getText(col, "@Name");
            String defaultValue = getText(col, "@DefaultValue");
            // A missing attribute reaches BooleanParser as "", because getText returns "" rather
            // than null.
            boolean isNullable = ConversionUtils.parseBoolean(getText(col, "@Nullable"));

            // Precision < 0 for fixed length fields.
            int precision = getColumnSize(col);
            int scale = getScale(col);
            // convert OData data types to ANSI.
            String colType = toSqlType(getText(col, "@Type"), precision, scale);

            // OData allows for a types with unknown length.
            // Use maximum size for given type.
            int len = Math.abs(precision);
            // Zero means no length was given. Binary types then get 0xFFFFFF (16777215) and all
            // others 0x7FFF (32767).
            if (len == 0) {
                if (colType.contains("Binary")) {
                    len = 0xFFFFFF;
                } else {
                    len = 0x7FFF;
                }
            }

            // create the actual column
            RestField column = new RestField(table, colName, StringUtils.substringBefore((CharSequence)colType, 0, '('),
                len, scale, null, null);
            // An empty default value is treated as no default.
            if (!StringUtils.isEmpty(defaultValue)) {
                column.setDefaultValue(defaultValue);
            }
            // set primary key and other properties
            if (colName.equals(primary)) {
                // The primary key always gets key index 0, which parseEntityContainer relies on.
                // It is forced unique and non-nullable whatever @Nullable says.
                column.setKeyIndex(0);
                column.setPrimaryKey(true);
                // all primary keys are also unique
                column.setUnique(true);
                column.setNullable(false);
            } else {
                column.setNullable(isNullable);
            }

            // append column to list.
            cols.add(column);
        }

        // if we have column(s), set in the table
        if (cols.size() > 0) {
            // A table without any columns is never added to its package.
            table.setFields(cols);
            table.getSchema().addTable(table);
        }
    }

    /**
     * Return the size of a type.
     *
     * @param node
     *            Column JSON node.
     * @return Formatted with '<0' indicating a fixed length field. '>0' indicating a max length field.
     */
    private int getColumnSize(ObjectNode node) {
        // attributes affecting precision: max length, fixed length, precision.
        Integer lenMax = getIntegerValue(node, "@MaxLength");
        Integer lenFixed = getIntegerValue(node, "@FixedLength");
        Integer precision = getIntegerValue(node, "@Precision");
        // Special format: Assume values >0 is maximum precision, values <0 is fixed length.
        int result = 0;
        // MaxLength wins over FixedLength, which wins over Precision. For example, FixedLength=10
        // alone gives -10, and MaxLength="max" gives Integer.MAX_VALUE.
        if (lenMax != null && lenMax > 0) {
            result = lenMax;
        }
        if (result == 0 && lenFixed != null && lenFixed > 0) {
            result = -lenFixed;
        }
        if (result == 0 && precision != null && precision > 0) {
            result = precision;
        }
        return result;
    }

    /**
     * Return the scale of an OData type.
     *
     * @param node
     *            AttributeNode.
     * @return Scale size.
     */
    private int getScale(ObjectNode node) {
        // test for attributes affecting scale
        Integer scale = getIntegerValue(node, "@Scale");
        // A missing or non-positive scale gives 0, because getIntegerValue returns null for values
        // <= 0.
        return (scale == null) ? 0 : scale;
    }

    /**
     * Convert an OData data type to ANSI/SQL.
     *
     * @param odataType
     *            The OData column type.
     * @param precision
     *            The column precision especially for binary/character types. Negative value is a fixed length.
     * @param scale
     *            The scale used for numeric types.
     * @return Textual representation of the SQL type.
     */
    private String toSqlType(String odataType, int precision, int scale) {
        // OData fixed size fields are indicated with negative precision.
        boolean fixedLen = precision < 0;
        // The sign has been kept in fixedLen; from here on precision is only the magnitude.
        precision = Math.abs(precision);

        // odataType comes from getText, which gives "" when the attribute is missing, so the
        // switch never sees null; "" falls to the default.
        switch (odataType) {
        case "Edm.Binary":
            // For example, 0 gives VarBinary, FixedLength 16 gives Binary(16), MaxLength 100 gives
            // VarBinary(100), and "max" gives LongVarBinary(2147483647).
            if (precision == 0) {
                // unknown length.
                return "VarBinary";
            } else if (precision < 0xFFFFFF) {
                // Binary if fixed length VarBinary otherwise.
                return ((fixedLen) ? "Binary(" : "VarBinary(") + precision + ')';
            }
            // standard "long" column
            return "LongVarBinary(" + precision + ')';

        case "Edm.Boolean":
            return "Boolean";

        case "Edm.Byte":
            return "TinyInt";

        case "Edm.DateTime":
            // Fractional-second precision is capped at 9; when no precision is given the result is
            // Timestamp(0).
            return "Timestamp(" + Math.min(9, precision) + ')';
        case "Edm.DateTimeOffset":
            return "TimestampWithTimezone(" + Math.min(9, precision) + ')';
        case "Edm.Date":
            return "Date";

        case "Edm.Decimal":
            // Without a precision this gives Decimal(0,s).
            return "Decimal(" + precision + ',' + Math.max(0, scale) + ')';
        case "Edm.Double":
            return "Double";
        case "Edm.Single":
            return "Float";

        case "Edm.Guid":
            return "Guid";

        case "Edm.Int16":
            return "SmallInt";
        case "Edm.Int32":
            return "Integer";
        case "Edm.Int64":
            return "BigInt";
        case "Edm.SByte":
            return "TinyInt";

        case "Edm.String":
            // Follows the same rules as Edm.Binary: Char for fixed length, VarChar up to 0xFFFFFF,
            // and LongVarChar beyond that.
            if (precision == 0) {
                // unknown length.
                return "VarChar";
            } else if (precision < 0xFFFFFF) {
                // Char if fixed length VarChar otherwise.
                return ((fixedLen) ? "Char(" : "VarChar(") + precision + ')';
            }
            // standard "long" column
            return "LongVarChar(" + precision + ')';

        case "Edm.Time":
            return "Time(" + Math.min(9, precision) + ')';
        case "Edm.TimeOfDay":
            return "Time(" + Math.min(9, precision) + ')';
        default:
            // any undetermined type.
            return "VarChar";
        }
    }

    /**
     * Get a child specific property.
     *
     * @param node
     *            Root node.
     * @param name
     *            Property name.
     * @return String value.
     */
    private static String getText(JsonNode node, String name) {
        node = getChild(node, name);
        if (node == null) {
            // A missing attribute gives "" rather than null.
            return "";
        }
        return node.asText();
    }

    /**
     * Get a child specific property.
     *
     * @param node
     *            Root node.
     * @param name
     *            Property name.
     * @return Integer value. Null if not specified or not positive.
     */
    private static Integer getIntegerValue(JsonNode node, String name) {
        node = getChild(node, name);
        if (node == null) {
            return null;
        }
        String temp = node.asText();
        // "max" maps to Integer.MAX_VALUE. Any result of StringUtils.toInt that is <= 0 gives
        // null.
        if ("max".equals(temp)) {
            return Integer.MAX_VALUE;
        }
        int result = StringUtils.toInt(temp);
        return ((result <= 0)) ? null : Integer.valueOf(result);
    }

    /**
     * Get a node by name.
     *
     * @param node
     *            The parent node.
     * @param name
     *            The node name.
     * @return The associated JsonNode object with a node name matching name.
     */
    private static JsonNode getChild(JsonNode node, String name) {
        // A null parent gives null, so lookups can be chained without checks in between.
        if (node == null) {
            return null;
        }

        // check for exact match.
        JsonNode result = node.get(name);
        // Without an exact match, a key ending in ":name" matches; the first match in field order
        // wins. Attribute names (leading '@') match only attribute keys and element names only
        // element keys, e.g. "@Version" matches "@edmx:Version" and "Edmx" matches "edmx:Edmx".
        if (result == null) {
            // check for namespace support
            boolean isAttribute = (name.charAt(0) == '@');
            String searchName = ':' + (isAttribute ? name.substring(1) : name);

            Iterator<Map.Entry<String, JsonNode>> children = node.fields();
            while (children.hasNext()) {
                Map.Entry<String, JsonNode> entry = children.next();
                // test attribute entries
                if (isAttribute == (entry.getKey().charAt(0) == '@')) {
                    // see if name matches
                    if (entry.getKey().endsWith(searchName)) {
                        return entry.getValue();
                    }
                }
            }
        }

        // return result
        return result;
    }

    /**
     * Find child within array.
     *
     * @param node
     *            Parent Array node.
     * @param name
     *            Name of child node.
     * @return the child node with name or null.
     */
    private static JsonNode findChild(ArrayNode node, String name) {
        // check for object nodes and find name.
        for (int i = 0; i < node.size(); ++i) {
            JsonNode child = node.get(i);

            // Non-object elements are skipped; the first object holding the name wins.
            if (!child.isObject()) {
                continue;
            }

            // check for child with name
            child = getChild(child, name);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
