/*
 * Sends the sample HTTP request described by a SampleInfo, parses the reply into a ScanNode tree,
 * and picks the node that holds the table's rows. scanSampleURI drives the whole path. It resolves
 * a relative URI against the connection and rebuilds the query. It then sends the request with
 * accept headers and parses the response by content type. Next it follows a given or guessed slash
 * path down the tree, and attaches query, JSON body and map parameters to the chosen node as
 * fields. It also stores the HTTP status code and reason phrase in instance fields, which
 * getStatusCode and getMessage read back afterwards.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.CharArrayBuffer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ParameterUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContentType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContent;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.show.TimeFormatter;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.UrlCodec;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.SampleInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestClient;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestTable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Class to scan a sample URI
 *
 */
public class SampleScanner
{
    /**
     * Set by each scanSampleURI call once a response arrives, and overwritten by the next call;
     * before any scan they hold 0 and null, so one shared instance only reports its most recent
     * scan.
     */
    private int     statusCode;
    private String  reasonPhrase;

    /**
     * Child names never picked as the table's array by findSoleArrayName; the case-insensitive
     * ordering makes "Meta" or "LINKS" match too.
     */
    private static final Set<String> RESERVED_NAMES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    static {
        RESERVED_NAMES.add("meta");
        RESERVED_NAMES.add("metadata");
        RESERVED_NAMES.add("links");
    }

    /**
     * Scans the sample URI pointed to by the <code>SampleInfo</code>
     * @param connection        The current connection context
     * @return                  ScanResult with the sample data
     */
    public ScanResult scanSampleURI(ConnectionContext connection, SampleInfo sample,
                                                                                 RestTable table, ScanSettings settings) throws IOException {
        ResponseContent sampleResponse = null;
        try {
            // Prepare for sample call
            HttpMethod sampleHttpMethod = sample.getHttpMethod();
            URI sampleUri = sample.getUri();
            // A URI with no scheme is treated as relative: it is percent-decoded as UTF-8 (which
            // also turns '+' into a space) and resolved against the connection's service.
            if (sampleUri.getScheme() == null) {
                String rawURIStr = URLDecoder.decode(sampleUri.toString(), "UTF-8");
                sampleUri = connection.getAugmentedServiceName(rawURIStr, null);
            }

            // Call service
            String body = sample.getBody();
            // A null or empty body sends no entity. The URL goes through normalizeQuery so that
            // expanded parameters are sent, and hrb is reused later to decide between query and
            // body parameters.
            HttpRequestBase hrb = sampleHttpMethod.createRequest(normalizeQuery(sampleUri).toString(), CoreUtils.isNullOrEmpty(body) ? null : new StringEntity(body));
            // The connection must really be a RestClient, or this cast throws ClassCastException.
            RestResponse response = sendSampleRequest((RestClient) connection, sample, hrb);
            // Held outside the try body so the finally block can close it whatever fails after
            // this point.
            sampleResponse = response.getContent();

            this.statusCode = response.getStatusCode();
            this.reasonPhrase = response.getReasonPhrase();

            // Start logging sample
            ErrorContext errorContext = connection.errorContext;
            if (errorContext.isFineLoggable()) {
                errorContext.startLogMessage()
                        .addLogPair("sample", sampleResponse.toString())
                        .log(Level.FINE, "Scanner.scanSampleURI");
            }

            // Log start of scan
            if (errorContext.isConfigLoggable()) {
                errorContext.startLogMessage("Starting scan")
                        .addLogPair("format", connection.getConfigOptions().getString("SchemaFormat"))
                        .addLogPair("uri", sampleUri.toString())
                        .log(Level.CONFIG, "Scanner.scanSampleURI");
            }

            // Timing starts after the request, so the logged duration covers only parsing and path
            // resolution.
            long start = System.currentTimeMillis();

            // With a table, the tree is grown from that table's node; without one, parsing starts
            // from an unnamed root.
            ScanNode startNode = (table == null) ? new ScanNode("", settings) : new ScanNode(table, settings);

            ScanNode rootNode;
            // HTML is reduced to extracted text before parsing; all other content types parse the
            // raw response content.
            if (response.getContentType() == ResponseContentType.HTML) {
                String extractedText = new HtmlExtractor().extract(response);
                rootNode = new SampleParser().parse(new ResponseContent(extractedText), startNode);
            } else if (response.getContentType() == ResponseContentType.CSV) {
                rootNode = new SampleParser().parse(sampleResponse, startNode);
            } else if (response.getContentType() == ResponseContentType.XML) {
                rootNode = new SampleParser().parse(sampleResponse, startNode);
            } else {
                rootNode = new SampleParser().parse(sampleResponse, startNode);
            }

            // Find path (if any) to top-level array
            ScanResult retResult = new ScanResult("", rootNode, sample);

            ScanNode use = rootNode;
            StringBuilder path = new StringBuilder();
            // Attempt to guess array name if none provided
            if (sample.getJsonPath() == null) {
                if (use.isObject() && use.hasNested()) {
                    while (use.isObject() && use.hasNested()) {
                        ScanNode child = use.getSingleChild();
                        if (child.isArray() || child.isObject()) {
                            path.append('/').append(child.getName());
                            use = child;
                        } else {
                            break;
                        }
                    }
                }

                // The guess is stored back on the sample, so later scans of the same SampleInfo
                // reuse it; it stays null when zero or several candidate arrays exist.
                sample.setJsonPath(findSoleArrayName(use));
            }
            // Follow the JSON path
            if (sample.getJsonPath() != null) {
                // Empty segments, such as the one before a leading '/', are skipped. Each other
                // segment moves to a matching child; inside an array it looks in the first
                // element's children; if nothing matches, addChild creates the node, so the path
                // always resolves.
                for (String s : sample.getJsonPath().split("/")) {
                    if (s.isEmpty()) {
                        continue;
                    }
                    path.append('/').append(s);
                    ScanNode newUse = use.findChild(s);
                    if (newUse == null && use.isArray()) {
                        Collection<ScanNode> children = use.getChildren();
                        if (children != null && children.size() > 0) {
                            newUse = children.iterator().next().findChild(s);
                        }
                    }
                    if (newUse == null) {
                        use = use.addChild(s);
                    } else {
                        use = newUse;
                    }
                }
            }

            // Only a non-empty path replaces the default root result; path already holds any
            // guessed prefix plus the followed segments.
            if (path.length() > 0) {

                retResult = new ScanResult(path.toString(), use, sample);
            }

            // Add query/body parameters
            addScanParameters(retResult.getNode(), sampleUri, hrb, body, sample.getParameterMap());

            long dur = System.currentTimeMillis() - start;
            if (errorContext.isConfigLoggable()) {
                errorContext.startLogMessage("Scan complete")
                        .addLogPair("duration", TimeFormatter.duration(dur))
                        .addLogPair("path", retResult.getPath())
                        .log(Level.CONFIG, "Scanner.scanSampleURI");
            }

            return retResult;
        }
        catch (URISyntaxException e) {
            // URISyntaxException, for example from normalizeQuery, is rethrown as the driver's own
            // exception type.
            throw DriverExceptions.createException(e);
        }
        finally {
            // Closes the response content on success and on failure; it is still null if the
            // request itself threw.
            CoreUtils.closeQuietly(sampleResponse);
        }
    }

    /**
     * Returns the HTTP status code
     * @return          The HTTP status code
     */
    public int getStatusCode() {

        return this.statusCode;
    }

    /**
     * Returns the message in the status line of an <code>HttpResponse</code>.
     * @return          The status line message
     */
    public String getMessage() {

        return this.reasonPhrase;
    }

    // Send sample HTTP request
    protected RestResponse sendSampleRequest(RestClient connection, SampleInfo tinfo,
                                             HttpRequestBase method) {
        // The fixed accept headers go first, so a sample header with the same name replaces them,
        // because setHeader overwrites.
        method.setHeader(CoreUtils.ACCEPT_HEADER);
        method.setHeader(CoreUtils.ACCEPT_ENCODING_HEADER);
        if (tinfo.getHeaders() != null) {
            for (NameValuePair p : tinfo.getHeaders()) {
                method.setHeader(p.getName(), p.getValue());
            }
        }

        // Executed as a SELECT operation for error handling, asking for a STREAM_JSON response.
        RestResponse result = connection.executeRequest(method, ErrorOperation.SELECT, null,
                ResponseContentType.STREAM_JSON, "sampleURI");

        return result;
    }

    // Add query/body parameters to scan node
    private void addScanParameters(ScanNode node, URI uri, HttpRequestBase form, String formBody,
                                   Map<String, String> headers) {

        // GET takes parameters from the URI query and POST from a JSON body; other methods add
        // neither. The map, which scanSampleURI fills from getParameterMap, is added in every case
        // and must not be null.
        if (form instanceof HttpGet) {
            addQueryParameters(node, uri);
        } else if (form instanceof HttpPost) {
            addBodyParameters(node, formBody);
        }
        if (!headers.isEmpty()) {
            addMapParameters(node, headers);
        }
    }

    /**
     * Adds query parameters to the ScanNode tree
     * @param node          The root node to add to
     * @param uri           The <code>URI</code> containing the query section
     */
    protected void addQueryParameters(ScanNode node, URI uri) {
        // Uses the raw query so that splitting on '&' and '=' happens before decoding, and an
        // encoded '&' inside a value is not split.
        String query = uri.getRawQuery();
        if (CoreUtils.isNullOrEmpty(query))
            return;

        for (String pair : CoreUtils.split((CharSequence) query, '&')) {
            int equal = pair.indexOf('=');
            // Pairs without '=' or with an empty name (equal == 0) are skipped.
            if (equal > 0) {
                String fieldName = UrlCodec.decode(pair.substring(0, equal));
                String name = fieldName;
                String value = UrlCodec.decode(pair.substring(equal + 1));
                // When the response already has a field with this name, the value's type is
                // detected: number first, then boolean, else VarChar of the value's length. The
                // parameter is renamed to name + "_param" if promoting the current type does not
                // give back the current type, or if either type is a LOB. For example, an existing
                // Integer "id" with value "abc" is renamed unless promote(Integer, VarChar)
                // returns Integer.
                if (node.findChild(fieldName) != null) {
                    ScanNode currentNode = node.findChild(fieldName);
                    DataType currentType = node.findChild(fieldName).resolveType();
                    TypeInfo newType = TypeDetector.detectNumber(value);
                    if (newType == null) {
                        newType = TypeDetector.detectBoolean(value);
                    }
                    if (newType == null) {
                        newType = new TypeInfo(DataType.VarChar, value.length(), 0);
                    }
                    // Renaming only happens when the found child's name equals fieldName exactly;
                    // name keeps the original parameter name either way.
                    if (currentNode.getName().equals(fieldName)) {
                        if (!currentType.name().equals(newType.dataType.name())) {
                            if (!currentType.equals(DataType.promote(currentType, newType.dataType))
                                    || newType.dataType.isLob() || currentType.isLob()) {
                                fieldName += "_param";
                            }
                        }
                    }
                }
                // The JSON type is chosen separately, in the same order of number, boolean, then
                // string. The last argument is false here, where addMapParameters passes true.
                JsonNodeType jsonType = TypeDetector.detectNumber(value) == null ? null : JsonNodeType.NUMBER;
                if (jsonType == null) {
                    jsonType = TypeDetector.detectBoolean(value) == null ? null : JsonNodeType.BOOLEAN;
                }
                if (jsonType == null) {
                    jsonType = JsonNodeType.STRING;
                }
                node.addField(fieldName, name, value, jsonType, false);
            }
        }
    }

    // Add body parameters to the ScanNode tree
    private void addBodyParameters(ScanNode node, String formBody) {
        // A null body, or one that is not valid JSON, adds no parameters and raises no error.
        if (formBody == null) {
            return;
        }

        JsonNode root = null;
        try {
            root = CoreUtils.OBJECT_MAPPER.readTree(formBody);
        }
        catch (IOException e) {
            return;
        }
        scanJsonNode(root, "", "", node);
    }

    /**
     * Add all map-based parameters to the ScanNode tree
     * @param node          The root node to add to
     * @param map           The <code>Map</code> containing the parameters
     */
    protected void addMapParameters(ScanNode node, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The key serves as both field name and path, and values are typed only as number or
            // string, with no boolean check.
            node.addField(entry.getKey(), entry.getKey(), entry.getValue(),
                    TypeDetector.detectNumber(entry.getValue()) == null ? JsonNodeType.STRING : JsonNodeType.NUMBER, true);
        }
    }

    // Rebuild the URI query with expanded parameters
    protected URI normalizeQuery(URI uri) throws URISyntaxException {
        // A null URI passes through as null, and a URI without a query is returned unchanged.
        if (uri == null) {
            return null;
        }

        String query = uri.getRawQuery();
        if (query == null) {
            return uri;
        }
        // Existing parameters are cleared and re-added from the UTF-8 decoded pairs after
        // ParameterUtils.expand, so one pair can become several; URIBuilder encodes them again on
        // build.
        URIBuilder ub = new URIBuilder(uri).clearParameters();
        CharArrayBuffer buf = new CharArrayBuffer(query.length());
        buf.append(query);
        for (NameValuePair p : URLEncodedUtils.parse(buf, StandardCharsets.UTF_8, '&')) {
            for (NameValuePair q : ParameterUtils.expand(p)) {
                ub.addParameter(q.getName(), q.getValue());
            }
        }

        return ub.build();
    }

    // Add the values of a JSON tree as parameters
    protected void scanJsonNode(JsonNode node, String nodeName, String path, ScanNode scanNode) {
        // Leaves become fields; arrays and objects recurse. For body {"a":{"b":[1,2]}}, this adds
        // fields a_b_0 with path a/b[0] and a_b_1 with path a/b[1].
        if (node.isValueNode()) {
            scanNode.addField(nodeName, path, node.asText(), node.getNodeType(), false);
        }

        if (node.isArray()) {
            scanArrayNode((ArrayNode)node, nodeName, path, scanNode);
        }

        if (node.isObject()) {
            scanObjectNode((ObjectNode)node, nodeName, path, scanNode);
        }
    }

    private void scanArrayNode(ArrayNode node, String nodeName, String path, ScanNode scanNode) {
        // Iterate through array elements
        int count = node.size();
        for (int i = 0; i < count; i++) {
            JsonNode element = node.get(i);

            // A null name counts as empty, so a top-level array gives names "_0", "_1" and paths
            // "[0]", "[1]".
            String newName = (nodeName == null ? "" : nodeName) + "_" + i;
            String newPath = path + "[" + i + "]";

            scanJsonNode(element, newName, newPath, scanNode);
        }
    }

    private void scanObjectNode(ObjectNode node, String nodeName, String path, ScanNode scanNode) {
        // Iterate through member elements
        Iterator<Map.Entry<String,JsonNode>> iter = node.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> next = iter.next();
            String fieldName = next.getKey();
            JsonNode child = next.getValue();

            // At the top level nodeName and path are empty, so members keep their bare names with
            // no leading '_' or '/'.
            String newName = (CoreUtils.isNullOrEmpty(nodeName) ? "" : nodeName + '_') + fieldName;
            String newPath = (CoreUtils.isNullOrEmpty(path) ? "" : path + '/') + fieldName;

            scanJsonNode(child, newName, newPath, scanNode);
        }
    }

    /*
     * Find the name of the only array, if one exists
     */
    private String findSoleArrayName(ScanNode node) {
        // Candidates are children that are arrays, singletons and not parameters, excluding
        // reserved names. Exactly one gives "/name"; none or several give null, so no path is
        // followed.
        Collection<ScanNode> children = node.getChildren();
        List<String> arrays = new ArrayList<>();
        if (children != null) {
            for (ScanNode child : children) {
                if (RESERVED_NAMES.contains(child.getName())) {
                    continue;
                }

                if (child.isArray() && child.isSingleton() && !child.isParameter()) {
                    arrays.add(child.getName());
                }
            }
        }

        if (arrays.size() == 1) {
            return '/' + arrays.get(0);
        } else
            return null;
    }

}
