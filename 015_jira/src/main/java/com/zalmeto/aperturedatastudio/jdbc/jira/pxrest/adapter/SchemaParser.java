/*
 * Turns an OpenAPI or Swagger document into table metadata in a MetaDatabase. parse hands the
 * schema to a MetadataReader, then builds one JsonTable per path whose GET operation declares a
 * schema for its 200 response: path-level path parameters become parameter-only columns, and the
 * add methods walk the response schema recursively, with typeOf mapping JSON schema types and
 * formats to column type names. Tables are sorted by path length so a path ending in one /{param}
 * segment can fold into its parent's table when both have the same field signature. parse sets
 * schemaType and config, which the helpers read.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Errors;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.CompositeMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataReader;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ListTransform;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class SchemaParser {

    //--------------------------------------------------------------------------

    public SchemaParser(MetaDatabase restDb) {
        this.database = restDb;
    }

    //--------------------------------------------------------------------------

    public boolean parse(final RequestContext request, final ScannerConfig config,
                         final URI schemaUri, final JsonNode schema) {

        // config is kept for shapeOf, which renders fields to compare tables; schemaType is
        // reported in the Errors.create messages raised while walking the schema.
        this.config = config;
        this.schemaType = "OpenAPI";

        // OpenAPI 3 documents carry an "openapi" version field and Swagger 2 ones a "swagger"
        // field; with neither, parse returns false before touching the database. textField also
        // returns a number's text, so a numeric version is still found.
        String version = textField(schema, "openapi");
        if (version == null) {
            version = textField(schema, "swagger");
            this.schemaType = "Swagger";
        }
        if (version == null) {
            return false;
        }

        try {

            // parse it
            MetadataReader parser = new MetadataReader();
            // Runs before the paths check, so a document with a version but no "paths" object has
            // already been passed to the MetadataReader when false is returned.
            parser.read(request, database, schemaUri.toString(), schema, null);

        } catch (IOException e) {
            // The IOException is rethrown unchecked through Errors.wrap, so parse declares no
            // checked exception.
            throw Errors.wrap(e);
        }

        final ObjectNode paths = objectField(schema, "paths");
        if (paths == null) {
            return false;
        }

        final ArrayList<MetadataPackage> schemas = new ArrayList<>();
        // root is the package the tables go into; schemas is passed to getOrCreatePackage here and
        // installed with setPackages at the end.
        final MetaPackage root = database.getOrCreatePackage(schemas, true);

        this.database.setDatabaseVersion(version);
        final ArrayList<JsonTable> tables = new ArrayList<>();

        // Keyed by raw path and ordered by pathOrder, shorter paths first; collectTables relies on
        // that order.
        final Map<String,JsonTable> sorted = new TreeMap<>(pathOrder);

        Iterator<Map.Entry<String,JsonNode>> ii = paths.fields();
        while (ii.hasNext()) {

            final Map.Entry<String,JsonNode> entry = ii.next();
            final JsonNode methods = entry.getValue();
            // Only GET operations become tables; a path with just other methods is skipped.
            final ObjectNode get = objectField(methods, "get");
            if (get == null) {
                continue;
            }

            final ObjectNode results = objectField(get, "responses");
            // objectField tolerates a null parent, so a missing "responses" simply yields null
            // here and the path is skipped.
            final ObjectNode result200 = objectField(results, "200");
            if (result200 == null) {
                continue;
            }
            final ObjectNode resultFmtT = objectField(result200, "content");
            final ObjectNode resultFmtJ = objectField(resultFmtT, "application/json");
            // OpenAPI 3 nests the schema under content/application/json, Swagger 2 puts it
            // directly on the response. When "content" exists but has no "application/json" entry,
            // resultFmtJ is null, this lookup yields null and the path is skipped rather than
            // falling back to the Swagger form.
            final ObjectNode resultSchema = resultFmtT != null
                ? objectField(resultFmtJ, "schema")
                : objectField(result200, "schema");
            if (resultSchema == null) {
                continue;
            }

            final JsonTable table = new JsonTable(root);
            // toTableName strips slashes and brace segments, e.g. "/v3/sub/{targetId}" becomes
            // "v3sub".
            final String escapedId = toTableName(entry.getKey());
            table.setName(escapedId);
            // The raw path is kept as the table's single filter chain; collectTables later
            // prepends child paths to it.
            table.setPaths(new FilterChain[]{ new FilterChain(request.getFactory(), entry.getKey(), false) });

            // Reads parameters declared on the path item itself, not those inside the get
            // operation. Only those with in "path" become columns; query, header and other
            // locations are ignored.
            final ArrayNode parameters = arrayField(entry.getValue(), "parameters");
            if (parameters != null) {
                for (int ttt = 0 ; ttt < parameters.size() ;ttt += 1) {

                    final ObjectNode param = objectAt(parameters, ttt);

                    final String in = textField(param, "in");
                    if (in != null) {
                        switch (in) {

                            case "path":

                                final String type = typeOf(objectField(param, "schema"));
                                final RestField paramColumn = new RestField(table, type);

                                final String id = textField(param, "name");
                                paramColumn.setName(id);
                                paramColumn.setRequired(booleanField(param, "required"));

                                // A path parameter must have a value, and it stays parameter-only
                                // unless addProperties finds a response property with the same
                                // name and clears the flag.
                                paramColumn.setNullable(false);
                                paramColumn.setParameterOnly(true);
                                table.addField(paramColumn);

                                break;
                            default:
                        }
                    }
                }
            }

            // Parameter columns are added first so that addProperties can find and reuse them by
            // name.
            addResultSchema(table, resultSchema);

            // A table with no response fields and no path parameters is dropped. prepare runs
            // before collectTables, so shapes are taken from finished tables.
            if (table.getFieldCount() > 0) {
                table.prepare(request);
                sorted.put(entry.getKey(), table);
            }
        }
        // find sub-paths, e.g. v3/sub/{targetId} will be part of
        // v3/sub, with no separate entry.
        root.setTables(collectTables(sorted));

        this.database.setPackages(schemas);

        return true;
    }

    //--------------------------------------------------------------------------

    private String toTableName(final String input) {
        // convert path to sensible table name
        final int len = input.length();
        // The result can only be shorter than the input, so a buffer of the input's length
        // suffices; idx counts the characters kept.
        final char[] buff = new char[len];
        int idx = 0;
        boolean skip = false;
        for (int ttt = 0 ; ttt < len ;ttt += 1) {
            final char cc = input.charAt(ttt);
            // Characters from '{' to the next '}' are dropped together with the braces, and '/' is
            // always dropped, so "/pets/{id}/toys" gives "petstoys".
            switch (cc) {
                default:
                    if (!skip) {
                        buff[idx++] = cc;
                    }
                    break;
                case '{':
                    skip = true;
                    break;
                case '}':
                    skip = false;
                    break;
                case '/':
                    break;
            }
        }
        // When nothing is left, e.g. "/" or "/{id}", the name falls back to "T" followed by the
        // path's hash code, which may be negative. Different paths can give the same name, such as
        // "/a/b" and "/ab".
        return idx == 0
            ? "T" + input.hashCode()
            : new String(buff, 0, idx);
    }

    //--------------------------------------------------------------------------

    /** Adds construct for result which should support iteration */
    private void addResultSchema(final TableMetadata root,
                                 final ObjectNode schema) {

        // An empty or missing schema adds nothing, leaving the table with only its parameter
        // columns, if any.
        if (schema == null || schema.size() == 0) {
            return;
        }
        // The checks run in a fixed order and the first match wins: typed array with items, typed
        // object with properties, allOf, anyOf, oneOf, then untyped items; anything else raises
        // error 9813 with the schema type and the schema text.
        if ("array".equals(textField(schema, "type"))) {
            ObjectNode array = objectField(schema, "items");
            if (array != null) {
                // An array response contributes its item schema's columns straight to the table
                // rather than a list column.
                addItemSchema((CompositeMetadata) root, array);
                return;
            }
        }
        if ("object".equals(textField(schema, "type"))) {
            ObjectNode object = objectField(schema, "properties");
            if (object != null) {
                addProperties(root, object);
                return;
            }
        }
        ArrayNode array = arrayField(schema, "allOf");
        if (array != null) {
            addComposite("allOf", root, array);
            return;
        }
        array = arrayField(schema, "anyOf");
        if (array != null) {
            addComposite("anyOf", root, array);
            return;
        }
        array = arrayField(schema, "oneOf");
        if (array != null) {
            addComposite("oneOf", root, array);
            return;
        }
        final ObjectNode items = objectField(schema, "items");
        if (items != null) {
            addItemSchema((CompositeMetadata) root, items);
            return;
        }
        throw Errors.create(9813, new Object[]{schemaType, schema.toString()});
    }

    //--------------------------------------------------------------------------

    private void addItemSchema(final CompositeMetadata into,
                               final ObjectNode schema) {

        if (schema.size() == 0) {
            return;
        }

        // typeOf throws when the schema has no type and neither anyOf nor allOf. A typeless anyOf
        // schema comes back as "VarChar" and becomes one text column, while a typeless allOf comes
        // back as "object" and, lacking properties, reaches addComposite below.
        final String type = typeOf(schema);

        // An object item with properties spreads them into the container; one without properties
        // falls through to the composite checks and raises 9813 if none match.
        if ("object".equals(type)) {

            final ObjectNode object = objectField(schema, "properties");
            if (object != null) {
                addProperties(into, object);
                return;
            }

        } else if (type != null) {
            // A scalar item becomes one column with an empty name, e.g. items {"type":"string"}
            // gives a single unnamed VarChar column.
            final RestField value = new RestField(into, type);
            value.setName("");
            into.addField(value);
            return;
        }

        ArrayNode array = arrayField(schema, "allOf");
        if (array != null) {
            addComposite("allOf", into, array);
            return;
        }
        array = arrayField(schema, "anyOf");
        if (array != null) {
            addComposite("anyOf", into, array);
            return;
        }
        array = arrayField(schema, "oneOf");
        if (array != null) {
            addComposite("oneOf", into, array);
            return;
        }
        throw Errors.create(9813, new Object[]{schemaType, schema.toString()});
    }

    //--------------------------------------------------------------------------

    private void addProperties(final CompositeMetadata into,
                               final ObjectNode properties) {

        for (Iterator<Map.Entry<String,JsonNode>> ii = properties.fields(); ii.hasNext() ;) {

            final Map.Entry<String,JsonNode> property = ii.next();
            final String type = typeOf(property.getValue());
            // An earlier column of the same name, such as a path parameter, is looked up so the
            // response property can reuse it instead of adding a second one.
            final FieldMetadata existing = into.findField(property.getKey());
            final RestField extant = (existing instanceof RestField) ? (RestField) existing : null;
            // A RestField without a source path that also appears in the response is a real result
            // column, so it stops being parameter-only.
            if (extant != null && extant.getSourcePath() == null) {
                extant.setParameterOnly(false);
            }

            if ("object".equals(type)) {

                final ObjectNode object = objectField(property.getValue(), "properties");
                if (object == null) {
                    // An object with no declared properties has no fixed structure, so it becomes
                    // an opaque list whose content is turned into JSON text.
                    final MetaList list = new MetaList(into, ColumnType.LIST, 0);
                    list.setOpaque(true);
                    list.setTransform(ListTransform.JSONIFY, 0);
                    list.setName(property.getKey());
                    into.addField(list);
                    continue;

                } else {
                    // An object with properties becomes a nested UDT whose members are filled by
                    // recursing with the same rules.
                    final MetaList complex = new MetaList(into, ColumnType.UDT, 0);
                    complex.setName(property.getKey());
                    into.addField(complex);
                    addProperties(complex, object);
                    continue;
                }
            }

            if ("array".equals(type)) {

                final ObjectNode object = objectField(property.getValue(), "items");
                if (object == null) {
                    // Error 9814 reports an array property without an "items" object, whose
                    // element type therefore can't be known.
                    throw Errors.create(9814, new Object[]{schemaType, "array", "items",
                        property.getValue().toString()});
                }
                final MetaList list = new MetaList(into, ColumnType.LIST, 0);
                list.setName(property.getKey());
                into.addField(list);
                addArrayItems(list, object);
                continue;
            }

            // Scalars are added only when no RestField of this name exists, so a scalar repeated
            // across composite members yields one column, the first one seen.
            if (extant == null) {
                final RestField value = new RestField(into, type);
                value.setName(property.getKey());
                into.addField(value);
            }
        }
    }

    //--------------------------------------------------------------------------

    private void addArrayItems(final CompositeMetadata into,
                               final ObjectNode items) {

        // Called with the items schema of an array property; each member it adds has an empty
        // name, standing for the element itself.
        String type = typeOf(items);
        if (type == null && arrayField(items, "anyOf") != null) {
            type = "VarChar";
        }

        if (type == null) {
            throw new RuntimeException("array without type: " + items.toString());
        }

        // An object element with properties becomes one UDT element, an object without properties
        // an opaque list rendered as JSON, and any other type one scalar element.
        if ("object".equals(type)) {

            final ObjectNode object = objectField(items, "properties");
            if (object == null) {
                // treat array of objects as a column of json
                final MetaList list = new MetaList(into, ColumnType.LIST, 0);
                list.setName("");
                list.setTransform(ListTransform.JSONIFY, 0);
                list.setOpaque(true);
                into.addField(list);

            } else {
                // build inner structure
                final MetaList complex = new MetaList(into, ColumnType.UDT, 0);
                complex.setName("");
                into.addField(complex);
                addProperties(complex, object);
            }

        } else {
            final RestField single = new RestField(into, type);
            single.setName("");
            into.addField(single);
        }
    }

    //--------------------------------------------------------------------------

    private void addComposite(final String name,
                              final CompositeMetadata into,
                              final ArrayNode array) {
        /*
            // the easy: multiple objects
            "allOf": [
                {
                    "properties": {
                        "a" : { "type": "..." },
                        "b" : { "properties": { "v" : { "type": "..." }, "w" : { "type": "..." } } }
                    }
                },
                {
                    "properties": {
                        "a" : { "type": "..." },
                        "c" : { "properties": { "t" : { "type": "..." }, "w" : { "type": "..." } } }
                    }
                }
            ]

            // the harder: objects with their own composites
            "allOf": [
                {
                    "allOf": [
                        { "properties": { ... } },
                        { "properties": { ... } },
                    ]
                },
                { "properties": { ... } },
            ]
        */
        for (int ttt = 0; ttt < array.size() ;ttt += 1) {
            // allOf, anyOf and oneOf are handled alike: each non-empty member's properties are
            // merged into the same container. name only appears in the error raised for a member
            // with nothing usable.
            final JsonNode jColumn = array.get(ttt);
            if (jColumn == null || jColumn.size() == 0) {
                continue;
            }

            // A member typed "object" with properties is merged here; one with a type but no
            // properties still gets the untyped checks below.
            if (jColumn.isObject()) {
                if ("object".equals(textField(jColumn, "type"))) {
                    final ObjectNode object = objectField(jColumn, "properties");
                    if (object != null) {
                        addProperties(into, object);
                        continue;
                    }
                }
            }

            // Members are tried in order: properties, then nested allOf, anyOf or oneOf, each
            // recursing into the same container. A member matching none raises 9817 with the
            // schema type, the composite name and the member text.
            if (jColumn.path("properties").isObject()) {
                addProperties(into, objectField(jColumn, "properties"));
            } else if (jColumn.path("allOf").isArray()) {
                addComposite("allOf", into, (ArrayNode) jColumn.get("allOf"));
            } else if (jColumn.path("anyOf").isArray()) {
                addComposite("anyOf", into, (ArrayNode) jColumn.get("anyOf"));
            } else if (jColumn.path("oneOf").isArray()) {
                addComposite("oneOf", into, (ArrayNode) jColumn.get("oneOf"));
            } else {
                throw Errors.create(9817, new Object[]{schemaType, name, jColumn.toString()});
            }
        }
    }

    //--------------------------------------------------------------------------

    private String typeOf(final JsonNode parent) {

        // Maps a schema's type and format to a column type name, or returns "object" or "array"
        // for the caller to expand.
        String type = textField(parent, "type");
        final String format = textField(parent, "format");

        // A schema without a type is accepted only through composites: anyOf falls back to
        // "VarChar" and allOf counts as "object"; a oneOf alone is not, so it raises 9816.
        if (type == null) {
            if (arrayField(parent, "anyOf") != null) {
                return "VarChar";
            } else if (arrayField(parent, "allOf") != null) {
                return "object";
            }
        }

        if (type == null) {
            throw Errors.create(9816, new Object[]{schemaType, parent.toString()});
        }

        // An empty format counts as no format. Formats are compared without regard to case.
        final String f = CoreUtils.isNullOrEmpty(format) ? null : format;
        switch (type) {
            case "object":
                return type;
            case "boolean":
                return "Boolean";
            case "number":
                // For number, no format or "decimal" gives Decimal, "int" gives Integer, "float"
                // Float and "double" Double; any other format, such as "int64", breaks out and
                // raises 9815.
                if (f == null || "decimal".equalsIgnoreCase(f)) {
                    return "Decimal";
                } else if ("int".equalsIgnoreCase(f)) {
                    return "Integer";
                } else if ("float".equalsIgnoreCase(f)) {
                    return "Float";
                } else if ("double".equalsIgnoreCase(f)) {
                    return "Double";
                }
                break;
            case "string":
                if (f == null) {
                    return "VarChar";
                }
                // Date and date-time formats map to Date and Timestamp, binary ones to VarBinary
                // and uuid or guid to GUID; listed text formats and any unknown format fall back
                // to VarChar, so "string" never raises.
                switch (f.toLowerCase()) {
                    /*

                        "type": "string",
                        "format": "binary" | "byte" | "base64"
                        "format": "date-time" | "date"
                        "format": "password" | email"
                        "format": "uri" | "url"
                        "format": "uuid" | "guid" | "hostname" | "ipv4" | "ipv6"
                    */
                    case "date":
                        return "Date";
                    case "date-time":
                        return "Timestamp";
                    case "binary":
                    case "base64":
                    case "byte":
                        return "VarBinary";
                    case "uri":
                    case "url":
                    case "email":
                    case "hostname":
                    case "ipv4":
                    case "ipv6":
                    case "password":
                        return "VarChar";
                    case "uuid":
                    case "guid":
                        return "GUID";
                }
                return "VarChar";
            case "array":
                return type;
            case "integer":
                // For integer, no format or "int32" gives Integer and "int64" gives BigInt; other
                // formats, and unknown types such as "null", end in error 9815 with the schema
                // text.
                if (f == null || "int32".equalsIgnoreCase(f)) {
                    return "Integer";
                } else if ("int64".equalsIgnoreCase(f)) {
                    return "BigInt";
                }
                break;
            default:
                break;
        }
        throw Errors.create(9815, new Object[]{schemaType, parent.toString()});
    }

    //--------------------------------------------------------------------------

    static private ObjectNode objectField(final JsonNode parent,
                                          final String name) {
        // Returns null when the parent is null, the field is missing or it is not an object, so
        // lookups chain without checks, e.g. objectField(objectField(x, "a"), "b").
        final JsonNode jNode = parent == null ? null : parent.get(name);
        return jNode == null || !jNode.isObject()
            ? null
            : (ObjectNode) jNode;
    }

    //--------------------------------------------------------------------------

    static private ObjectNode objectAt(final JsonNode parent,
                                       final int index) {
        final JsonNode jNode = parent == null ? null : parent.get(index);
        return jNode == null || !jNode.isObject()
            ? null
            : (ObjectNode) jNode;
    }

    //--------------------------------------------------------------------------

    static private ArrayNode arrayField(final JsonNode parent,
                                        final String name) {
        final JsonNode jNode = parent == null ? null : parent.get(name);
        // An empty array counts as missing, so callers never receive a zero-length array and move
        // on to their next case.
        return jNode == null || !jNode.isArray() || jNode.size() == 0
            ? null
            : (ArrayNode) jNode;
    }

    //--------------------------------------------------------------------------

    static private String textField(final JsonNode parent,
                                    final String name) {
        final JsonNode jNode = parent == null ? null : parent.get(name);
        // Scalars of any kind are read as text, e.g. 3 gives "3"; objects, arrays and JSON null
        // give null.
        return jNode == null || jNode.isObject() || jNode.isArray() || jNode.isNull()
            ? null
            : jNode.asText();
    }

    static private Boolean booleanField(final JsonNode parent,
                                        final String name) {
        final JsonNode jNode = parent == null ? null : parent.get(name);
        // A missing field gives null, not false. Jackson's asBoolean reads true, the text "true"
        // and non-zero numbers as true, and JSON null as false.
        return jNode == null || jNode.isObject() || jNode.isArray()
            ? null
            : jNode.asBoolean();
    }

    //--------------------------------------------------------------------------

    private final MetaDatabase database;

    /**
     * Set by parse to "OpenAPI" or "Swagger" and passed as the first argument of each
     * Errors.create call here.
     */
    private String schemaType;

    /**
     * Set by parse; read by shapeOf when rendering fields.
     */
    private ScannerConfig config;

    //--------------------------------------------------------------------------

    private static class PathLengthComparator implements Comparator<String> {
        @Override
        public int compare(final String one, final String two) {
            // Shorter paths come first and equal lengths compare lexicographically, e.g. "/a" (2)
            // before "/a/{id}" (7), so a parent path precedes its one-segment children. Distinct
            // paths never compare equal, so no map entry is lost.
            int diff = one.length() - two.length();
            return diff == 0
                ? one.compareTo(two)
                : diff;
        }
    }
    private static final Comparator<String> pathOrder = new PathLengthComparator();

    //--------------------------------------------------------------------------

    private ArrayList<JsonTable> collectTables(final Map<String,JsonTable> input) {

        // finals keeps insertion order, which is the sorted path order, and holds only tables that
        // did not fold into another.
        final Map<String,JsonTable> finals = new LinkedHashMap<>();
        // Caches each table's shape string so it is rendered once even when compared against
        // several children.
        final Map<JsonTable,String> signature = new HashMap<>();

        // Consumes the input map: each pass takes the first, shortest remaining path and removes
        // it, so each parent candidate has already been decided when a child is examined.
        for ( ; !input.isEmpty() ; ) {
            final Map.Entry<String,JsonTable> entry = input.entrySet().iterator().next();
            final JsonTable child = entry.getValue();
            JsonTable parent = findParent(entry, finals, signature);
            if (parent == null) {
                finals.put(entry.getKey(), child);

            } else {
                // Each table starts with one filter chain, so childPaths[0] is the child's own
                // path; it goes in front of the parent's chains and the child table is discarded.
                // Example: parent ["/v3/sub"] absorbing "/v3/sub/{targetId}" ends with
                // ["/v3/sub/{targetId}", "/v3/sub"].
                final FilterChain[] childPaths = child.getPaths();
                final FilterChain[] parentPaths = parent.getPaths();
                final FilterChain[] newPaths = new FilterChain[parentPaths.length + 1];
                System.arraycopy(parentPaths, 0, newPaths, 1, parentPaths.length);
                newPaths[0] = childPaths[0];
                parent.setPaths(newPaths);
            }
            input.remove(entry.getKey());
        }

        final ArrayList<JsonTable> tables = new ArrayList<>(finals.size());
        for (JsonTable table : finals.values()) {
            tables.add(table);
        }
        return tables;
    }

    //--------------------------------------------------------------------------

    private JsonTable findParent(final Map.Entry<String,JsonTable> input,
                                 final Map<String,JsonTable> finals,
                                 final Map<JsonTable,String> signature) {

        final String path = input.getKey();
        // Matches paths whose last segment is a single brace placeholder, e.g.
        // "/v3/sub/{targetId}" but not "/v3/{a}/sub" or "/v3/sub{x}".
        final String idPattern = "^.*/\\{[^{}/]+\\}$";
        if (!path.matches(idPattern)) {
            return null;
        }
        // The parent key is everything before the last slash, "/v3/sub" in the example; it is
        // looked up among kept tables only, so a path whose parent itself folded away stays
        // standalone.
        final String parentPath = path.substring(0, path.lastIndexOf('/'));
        final JsonTable parent = finals.get(parentPath);

        return parent != null && sameShape(parent, input.getValue(), signature)
            ? parent
            : null;
    }

    //--------------------------------------------------------------------------

    private boolean sameShape(final JsonTable one,
                              final JsonTable two,
                              final Map<JsonTable,String> signatures) {

        // Shapes come from the cache when present; two tables match only when their rendered JSON
        // strings are identical.
        String oneShape = signatures.get(one);
        if (oneShape == null) {
            oneShape = shapeOf(one);
            signatures.put(one, oneShape);
        }
        String twoShape = signatures.get(two);
        if (twoShape == null) {
            twoShape = shapeOf(two);
            signatures.put(two, twoShape);
        }
        return oneShape.equals(twoShape);
    }

    //--------------------------------------------------------------------------

    private String shapeOf(final JsonTable table) {
        // render table into json for consistent representation
        final ObjectNode out = CoreUtils.JSON_MAPPER.createObjectNode();
        // Names are sorted first so the rendering doesn't depend on the order fields were added;
        // each field then writes itself into one JSON object using the scanner config.
        final String[] names = new String[table.getFieldCount()];
        for (int ttt = 0; ttt < table.getFieldCount(); ttt += 1) {
            names[ttt] = table.getField(ttt).getName();
        }
        Arrays.sort(names);
        for (String name2 : names) {
            ((JsonRenderable) table.findField(name2)).appendJson(out, config);
        }
        return out.toString();
    }
}
