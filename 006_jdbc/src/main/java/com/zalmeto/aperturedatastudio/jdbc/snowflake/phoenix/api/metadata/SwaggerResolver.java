/*
 * Loads an API description document as a Jackson tree and expands its "$ref" and "$call" nodes in
 * place. readTree picks the source: the session's file persistence, a REST GET through the
 * session, or, with no session, a "res:" resource, local file or URL. JSON text is re-encoded to
 * UTF-8 by readAsJsonBytes and writeJsonText, and anything not starting with '{' is converted from
 * YAML. resolveReferences walks the tree through resolveNode, merging each referenced or generated
 * object into the node that named it. A stack of canonical paths on the current chain catches
 * reference loops.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExecutionContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.HttpResponse2;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.BodyFormat;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.YamlJsonConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class SwaggerResolver {

    /**
     * Persistence is used only when cloud persistence is enabled and no REST config URL is set,
     * and then the location must be non-empty. A missing stored file becomes error 9612; other
     * IOExceptions propagate unchanged.
     */
    public JsonNode readTree(final AbstractPhoenixSession session, String location) throws IOException {
        // check for stored config
        if (session != null && session.isCloudDbPersistenceEnabled() && session.getRESTConfigUrl() == null) {
            if (StringUtils.isNullOrEmpty(location)) {
                throw new IOException("REST Config file name cannot be null when cloud persistence info is set");
            }
            try (InputStream is = session.getFilePersistence().getInputStream(location)) {
                byte[] jsonBytes = readAsJsonBytes(is);
                return StringUtils.OBJECT_MAPPER.readTree(jsonBytes);
            } catch (FileNotFoundException e) {
                throw PhoenixErrorFactory.createErrorWithCause(null, e, 9612);
            }
        } else { // remote file on web or local file
            return loadRemote(session, location);
        }
    }

    /**
     * With no session the location is read directly. Otherwise a JSON GET is tried first, and any
     * exception from it, including a parse failure, triggers a second GET of the same request with
     * a YAML-preferring Accept header and BodyFormat.AUTO. Errors from that second attempt
     * propagate.
     */
    private JsonNode loadRemote(AbstractPhoenixSession session, String location) throws IOException {
        if (session == null) {
            return loadFromLocation(location);
        }

        // GET JSON
        HttpGet request = new HttpGet(location);
        request.setHeader(StringUtils.JSON_ACCEPT_HEADER);
        request.setHeader(StringUtils.CONTENT_TYPE_HEADER);
        try {
            ResultResponse response = session.doREST(request, CommandType.API, null, BodyFormat.STREAM_JSON, "readSwagger");
            byte[] jsonBytes = readAsJsonBytes(response.getBodyStream());
            return StringUtils.OBJECT_MAPPER.readTree(jsonBytes);
        } catch (Exception e) {
            // GET YAML
            request.setHeader("Accept", "application/yaml;q=0.5,text/yaml;q=0.5,application/x-yaml;q=0.5,text/x-yaml;q=0.5,application/xml;q=0.3");
            request.setHeader(StringUtils.CONTENT_TYPE_HEADER);
            ResultResponse response = session.doREST(request, CommandType.API, null, BodyFormat.AUTO, "readSwagger");
            return response.getParsedBody();
        }
    }

    /**
     * "res:" locations come from the resource stream. Other locations are opened as a file when
     * they resolve to an existing path, and as a URL otherwise. The stream is always closed in the
     * finally block, and a malformed URL becomes a session error naming the location.
     */
    private JsonNode loadFromLocation(String location) throws IOException {
        InputStream is = null;
        try {
            if (location.startsWith("res:")) {
                is = AbstractPhoenixSession.getResourceStream(null, null, location);
            } else {
                File local = PathResolver.resolveFile(location, null);
                if (local != null && local.exists()) {
                    is = new FileInputStream(local);
                } else {
                    is = new URL(location).openStream();
                }
            }
            // isJsonStream peeks and then resets, so the stream must support mark; a
            // BufferedInputStream provides it.
            if (!is.markSupported()) {
                is = new BufferedInputStream(is);
            }
            // Only content whose first character is '{' counts as JSON. Leading whitespace or a
            // top-level array sends the input to the YAML converter.
            if (isJsonStream(is)) {
                byte[] jsonBytes = readAsJsonBytes(is);
                return StringUtils.OBJECT_MAPPER.readTree(jsonBytes);
            } else {
                return new YamlJsonConverter().toJsonNode(is);
            }
        } catch (MalformedURLException e) {
            throw PhoenixErrorFactory.createMalformedUrlError(e, location);
        } finally {
            StringUtils.closeQuietly(is);
        }
    }

    /**
     * Byte prefixes of a document that begins with '{' in UTF-8, with and without its BOM, and in
     * UTF-16 and UTF-32 byte orders. Negative values are the signed forms of bytes such as 0xEF
     * 0xBB 0xBF and 0xFE 0xFF. The longest pattern is 8 bytes, which fixes the peek size in
     * isJsonStream.
     */
    private static final byte[][] JSON_START_PATTERNS = {
            {'{'}, // utf-8
            {-17, -69, -65, '{'}, // utf-8 BOM
            {0, 0, -2, -1, 0, 0, 0, '{'}, // utf-32 BE: BOM, first 3 bytes are zero
            {-1, -2, 0, 0, '{', 0, 0, 0}, // utf-32 LE: BOM, first 3 bytes are zero
            {0, 0, -1, -2, 0, 0, '{', 0}, // utf-32 2134: BOM
            {-2, -1, 0, 0, 0, '{', 0, 0}, // utf-32 3412: BOM
            {-2, -1, 0, '{'}, // utf-16BE: BOM, first 2 bytes are zero
            {-1, -2, '{', 0}, // utf-16LE: BOM, first 2 bytes are zero
    };

    /**
     * Reads up to 8 bytes and resets, so the caller still reads the document from its first byte.
     * The stream must support mark.
     */
    private static boolean isJsonStream(InputStream is) throws IOException {
        is.mark(8);
        byte[] bytes = StringUtils.readInto(is, new byte[8]);
        is.reset();
        for (byte[] pattern : JSON_START_PATTERNS) {
            if (startsWith(bytes, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain prefix comparison. It returns false when the prefix is longer than the data, and an
     * empty prefix matches anything.
     */
    private static final boolean startsWith(byte[] data, byte[] prefix) {
        if (prefix.length > data.length)
            return false;
        for (int i = 0; i < prefix.length; ++i) {
            if (data[i] != prefix[i])
                return false;
        }
        return true;
    }
    /**
     * Despite the names, these two bytes also form the UTF-32 byte order marks checked below.
     */
    private static final byte UTF16_BOM_HIGH = (byte) 0xFE;
    private static final byte UTF16_BOM_LOW = (byte) 0xFF;

    /**
     * The 4-byte UTF-32 marks are tested first because the UTF-32 LE mark FF FE 00 00 begins with
     * the UTF-16 LE mark FF FE. For example, FF FE 00 00 yields UTF-32, while FF FE 7B 00 fails
     * both UTF-32 tests and yields UTF-16. Input without a mark falls back to UTF-8.
     */
    private static Charset detectCharset(InputStream is) throws IOException {
        is.mark(4);
        byte[] b = StringUtils.readInto(is, new byte[4]);
        is.reset();
        if (startsWith(b, new byte[]{0, 0, UTF16_BOM_HIGH, UTF16_BOM_LOW}) || startsWith(b, new byte[]{UTF16_BOM_LOW, UTF16_BOM_HIGH, 0, 0})) {
            return Charset.forName("UTF-32");
        }
        if (startsWith(b, new byte[]{UTF16_BOM_HIGH, UTF16_BOM_LOW}) || startsWith(b, new byte[]{UTF16_BOM_LOW, UTF16_BOM_HIGH})) {
            return StandardCharsets.UTF_16;
        }
        return StringUtils.UTF8_CHARSET;
    }

    /**
     * The input is decoded as UTF-16 or UTF-32 when it starts with such a byte order mark, and as
     * UTF-8 otherwise. Closing the reader also closes the given stream.
     */
    static byte[] readAsJsonBytes(InputStream is) throws IOException {
        // detectCharset needs mark and reset to leave the BOM in place for the decoder.
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        Charset charset = detectCharset(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Whatever the input charset, the output bytes are always UTF-8.
        try (Reader in = new InputStreamReader(is, charset); Writer out = new OutputStreamWriter(baos, StringUtils.UTF8_CHARSET)
        ) {
            writeJsonText(in, out);
        }
        return baos.toByteArray();
    }

    /**
     * Copies the text character by character, tracking whether it is inside a string literal by
     * toggling on each unescaped double quote. Raw line feeds and tabs inside strings become the
     * escapes \n and \t so the result parses as JSON. For example, the quoted text a, LF, b comes
     * out as a\nb. Outside strings, line feeds and tabs are copied as they are.
     */
    private static final void writeJsonText(Reader in, Writer out) throws IOException {
        boolean inString = false;

        for (int c = in.read(); c != -1; c = in.read()) {
            switch (c) {
                case ('\r'):
                    // Carriage returns are dropped everywhere, so CRLF becomes LF, and a lone CR
                    // inside a string disappears.
                    break; // skip, write LF and omit CR for \r\n

                case ('"'):
                    inString = !inString;
                    out.write('"');
                    break;

                case ('\n'):
                    if (inString) {
                        out.write('\\');
                        c = 'n';
                    }
                    out.write(c);
                    break;

                case ('\t'):
                    if (inString) {
                        out.write('\\');
                        c = 't';
                    }
                    out.write(c);
                    break;

                // The character after a backslash is written unexamined, so an escaped quote does
                // not toggle inString.
                case ('\\'):
                    // just copy escaped char
                    c = in.read();
                    out.write('\\');
                    out.write(c);
                    break;

                default:
                    out.write(c);
                    break;
            }
        }
    }

    /**
     * Entry point for resolution. It uses a fresh visited stack and the whole tree as both the
     * fragment source and the starting node, and it mutates the tree. It returns false when a
     * reference loop is found.
     */
    public boolean resolveReferences(AbstractPhoenixSession session, NativeMetadataAdapter nativeAdapter, String location, JsonNode swagger, Map<String, Class<? extends ResultWriter>> calls) throws IOException {
        return this.resolveNode(session, nativeAdapter, location, swagger, swagger, new Stack(), calls);
    }

    /**
     * doc is the tree that local fragments resolve against, and root is the node being processed.
     * The while loop keeps expanding the same object until it has neither a remote $ref nor a
     * resolvable $call, since merged content may bring new ones. Children are then processed
     * recursively. Each canonical path pushed here stays on the visited stack while the children
     * are handled and is popped afterwards, so siblings may share a target and only cycles fail.
     */
    private boolean resolveNode(AbstractPhoenixSession session, NativeMetadataAdapter nativeAdapter, String location, JsonNode doc, JsonNode root, Stack<String> visited, Map<String, Class<? extends ResultWriter>> calls) throws IOException {
        ObjectNode docNode = null;
        if (root != null) docNode = root.isObject() ? (ObjectNode) root : null;

        JsonNode ref = getRemoteRef(docNode);
        // $ref takes precedence; $call is considered only when no matching $ref is present.
        Class<? extends ResultWriter> call = ref == null ? getCallClass(docNode, session, calls) : null;
        String canonicalPath = null;;
        int pushed = 0;

        while (ref != null || call != null) {
            ObjectNode to = null;
            if (ref != null) {
                String refValue = ref.asText();
                int fragmentIdx = refValue.indexOf('#');

                if (fragmentIdx > 0) { // remote fragment: "location" + "#/path/to/fragment"
                    // new URL(location) needs an absolute URL; relative parts of the reference
                    // resolve against it.
                    URL base = new URL(location);
                    URL resolved = new URL(base, refValue.substring(0, fragmentIdx));
                    doc = loadRemote(session, resolved.toString());
                    canonicalPath = resolved.toString() + refValue;
                    to = findFragment(doc, refValue.substring(fragmentIdx + 2));
                } else if (fragmentIdx == 0) { // local fragment: "#/path/to/fragment"
                    // The substring skips the "#/" prefix, so "#/defs/Pet" looks up "defs/Pet" in
                    // the current doc.
                    canonicalPath = location + refValue;
                    to = findFragment(doc, refValue.substring(fragmentIdx + 2));
                } else { // remote file: "path/to/file"
                    URL base = new URL(location);
                    URL resolved = new URL(base, refValue);
                    doc = loadRemote(session, resolved.toString());
                    canonicalPath = resolved.toString();
                    // The whole loaded file is merged, so it must be a JSON object.
                    to = (ObjectNode) doc;
                }
                // A target already on the current chain means a cycle. The false result makes
                // every enclosing call return false as well.
                if (canonicalPath != null && visited.contains(canonicalPath)) return false; // fail - reference loop
                visited.push(canonicalPath);
                ++pushed;
                // $ref is removed before the merge so the next loop pass sees only a $ref brought
                // in by the target.
                docNode.remove("$ref");
            } else {
                // instantiate the call class, run it and parse its output as the node to merge
                StringWriter w = new StringWriter();
                try {
                    ResultWriter c = call.newInstance();
                    ExecutionContext ctx = new RestRequestor(session, nativeAdapter);
                    c.writeToContext(ctx);
                    c.writeToWriter(w);
                    byte[] data = w.toString().getBytes(StringUtils.UTF8_CHARSET);
                    w = null;
                    to = (ObjectNode) StringUtils.OBJECT_MAPPER.readValue(data, JsonNode.class);
                    data = null;
                    docNode.remove("$call");
                } catch (Exception e) {
                    throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null, e, 9954, new Object[]{docNode.get("$call").asText()});
                }
                docNode.remove("$call");
            }

            // copy properties one-by-one from "to" to "doc"
            if (to != null) {
                Iterator<Map.Entry<String, JsonNode>> itr = to.fields();
                Map.Entry<String, JsonNode> kvp = null;
                while (itr.hasNext()) {
                    kvp = itr.next();
                    docNode.set(kvp.getKey(), kvp.getValue().deepCopy());
                }
            }

            ref = getRemoteRef(docNode);
            call = ref == null ? getCallClass(docNode, session, calls) : null;
        }// end while

        // Arrays are not objects, so docNode is null for them and only their elements are
        // processed.
        if (root != null && root.isArray()) {
            for (int i = 0; i < root.size(); ++i) {
                if (!resolveNode(session, nativeAdapter, location, doc, root.get(i), visited, calls)) return false; // fail
            }
        } else if (docNode != null) {
            List<String> keySet = new LinkedList<>();
            //for recursive add/removes
            for (final Iterator<String> iter = docNode.fieldNames(); iter.hasNext();) {
                keySet.add(iter.next());
            }
            for (String key : keySet) {
                if (!resolveNode(session, nativeAdapter, location, doc, docNode.get(key), visited, calls)) return false; // fail
            }
        }

        // Pops only the entries this call pushed, leaving the caller's chain intact.
        for (; pushed > 0; --pushed) visited.pop();
        return true;
    }// end resolveNode

    // $ref values that start with a URL scheme or a local fragment
    private static final Pattern REF_PATTERN = Pattern.compile("^([a-z]{3,5}:|#).*");

    private JsonNode getRemoteRef(ObjectNode node) {
        JsonNode ref = node == null ? null : node.get("$ref");
        if (ref != null && ref.isTextual()) {
            return REF_PATTERN.matcher(ref.asText()).matches() ? ref : null; // remote -> not yaml property
        }
        return null;
    }

    /**
     * Without a session no call is resolved. A name listed in the configured map wins; otherwise
     * it is loaded as a class name. An unknown name, or a class that is not a ResultWriter, is
     * logged at CONFIG level and returns null, leaving $call as an ordinary property.
     */
    private Class<? extends ResultWriter> getCallClass(ObjectNode node, AbstractPhoenixSession session, Map<String, Class<? extends ResultWriter>> configCalls) {
        if (node == null || session == null) return null;
        JsonNode call = node.get("$call");
        if (call != null && call.isTextual()) {
            Class<? extends ResultWriter> result = configCalls == null ? null : configCalls.get(call.asText());
            if (result == null) { // look for class
                try {
                    result = forName(call.asText());
                } catch (ClassNotFoundException ex) {
                    if (session.logBuilder.isConfigLoggable()) {
                        session.logBuilder.startLogMessage("No class match")
                                .addLogPair("$call", call.asText())
                                .log(Level.CONFIG, "MetaSwagger.getCall", ex);
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Loads the class without initializing it. Classes that are not ResultWriter are reported as
     * ClassNotFoundException, so the caller handles both cases alike.
     */
    private static Class<ResultWriter> forName(String name) throws ClassNotFoundException {
        Class<?> cls = Class.forName(name, false, SwaggerResolver.class.getClassLoader());
        if (!ResultWriter.class.isAssignableFrom(cls)) {
            throw new ClassNotFoundException(name);
        }
        return (Class<ResultWriter>) cls.asSubclass(ResultWriter.class);
    }

    /**
     * Tries the pointer as given, then with its leading '#' toggled. For example, "defs/Pet" is
     * retried as "#defs/Pet". A target that is not an object fails the ObjectNode cast.
     */
    private ObjectNode findFragment(JsonNode doc, String pointer) {
        ObjectNode result = (ObjectNode) StringUtils.getNodeAt(doc, pointer);
        if (result == null) {
            if (pointer.startsWith("#")) {
                result = (ObjectNode) StringUtils.getNodeAt(doc, pointer.substring(1));
            } else {
                result = (ObjectNode) StringUtils.getNodeAt(doc, '#' + pointer);
            }
        }
        return result;
    }

    /**
     * The ExecutionContext handed to $call writers. It sends their HTTP requests through the
     * session, resolves property names with the session's service-name builder and routes their
     * logging to the session log.
     */
    private static final class RestRequestor implements ExecutionContext {

        private final AbstractPhoenixSession context;
        private final NativeMetadataAdapter config;

        private RestRequestor(AbstractPhoenixSession context, NativeMetadataAdapter config) {
            this.context = context;
            this.config = config;
        }

        /**
         * Overwrites the Accept, Content-Type and User-Agent headers before sending. The finally
         * block logs the URI on success and failure alike, adding the status code only when a
         * response arrived. Exceptions propagate unchanged.
         */
        @Override
        public final HttpResponse2 sendRequest(HttpRequestBase request) {
            ResultResponse response = null;
            // Captured before the headers are changed, for the log entry below.
            String logUri = request.toString();
            request.setHeader(StringUtils.JSON_ACCEPT_HEADER);
            request.setHeader(StringUtils.CONTENT_TYPE_HEADER);
            request.setHeader(StringUtils.USER_AGENT_HEADER);
            try {
                response = this.context.doREST(request, CommandType.API, null, BodyFormat.JSON, "Requestor");
            } catch (Exception ex) {
                throw ex;
            } finally { // log
                this.context.logBuilder.startLogMessage();
                this.context.logBuilder.addLogPair("uri", logUri);
                if (response != null) {
                    this.context.logBuilder.addLogPair("code", response.getStatusCode());
                }
                this.context.logBuilder.log(Level.CONFIG, "requestJSON");
            }
            return new RestResponseAdapter(response);
        }

        @Override
        public String resolveProperty(String propertyName) {
            try {
                // Builds the value from the session's service-name builder with this adapter's
                // config. A URISyntaxException becomes a session error.
                return this.context.getAugmentedServiceNameBuilder(propertyName, null, config).build().toString();
            } catch (URISyntaxException ex) {
                throw PhoenixErrorFactory.createUriSyntaxError(ex);
            }
        }

        @Override
        public void log(Level level, String message) {
            this.context.logBuilder.startLogMessage().addText(message).log(level, "MetaSwagger.requestor");
        }

        @Override
        public boolean isLoggable(Level level) {
            return this.context.logBuilder.isLoggable(level);
        }
    }

    /**
     * Presents a ResultResponse as an HttpResponse2 by delegating each method to it, with the body
     * exposed as the already parsed JSON tree.
     */
    private static class RestResponseAdapter implements HttpResponse2 {

        private final ResultResponse response;

        private RestResponseAdapter(ResultResponse response) {
            this.response = response;
        }

        @Override
        public final ProtocolVersion getProtocolVersion() {
            return response.getProtocolVersion();
        }

        @Override
        public final int getStatusCode() {
            return response.getStatusCode();
        }

        @Override
        public final String getReasonPhrase() {
            return response.getReasonPhrase();
        }

        @Override
        public JsonNode getJsonNode() {
            return response.getParsedBody();
        }
    }
}
