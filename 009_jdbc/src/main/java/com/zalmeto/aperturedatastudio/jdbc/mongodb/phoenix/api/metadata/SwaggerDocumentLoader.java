package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.JsonStatusLine;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultWriter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.BodyType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.JsonStreamReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileLocator;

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

/**
 * A utility class for loading files or URLs and resolving $ref and $call swagger elements.
 */
public class SwaggerDocumentLoader
{
    private static final byte BOM_BYTE_FE = ((byte)0xFE);
    private static final byte BOM_BYTE_FF = ((byte)0xFF);

    /**
     * Load the given swagger file (either yaml or json).
     * 
     * @param fileLocation the swagger file location
     * @return the root swagger node
     * @throws IOException when we can't load the swagger file for some reason
     */
    public JsonNode loadSwagger(RestSession connection, String fileLocation) throws IOException {

        // The persistence store is used only when a session exists, cloud persistence is enabled
        // and no REST config URL is set. Every other case loads over REST or, without a session,
        // from a file, resource or URL.
        if(connection == null || !connection.isCloudDbPersistenceEnabled() || connection.getRESTConfigUrl() != null){
            return fetchViaRest(connection, fileLocation);
        }

        if(StringUtils.isEmpty(fileLocation)){
            throw new IOException("REST Config file name cannot be null when cloud persistence info is set");
        }


        try(InputStream is = connection.getFilePersistence().getInputStream(fileLocation)){
            final byte[] b = readStreamAsJsonBytes(is);
            return StringUtils.objectMapper.readTree(b);
        }
        catch (FileNotFoundException e) {
            // A missing persisted file is reported as error 9612.
            throw ExceptionFactory.newException(null, e, 9612);
        }
    }

    private JsonNode fetchViaRest(RestSession devApi, String actualUrl) throws IOException {
        if(devApi == null) {
            // We are loading the config without a live devapi
            return loadFromLocation(actualUrl);
        }

        final HttpGet get = new HttpGet(actualUrl);
        get.setHeader(StringUtils.commonHeader);
        get.setHeader(StringUtils.jsonHeader);
        ApiResponse response = null;
        try {
            response = devApi.doREST(get, RequestType.API, null, BodyType.STREAM_JSON, "readSwagger");
            final byte[] b = readStreamAsJsonBytes(response.getBody());
            return StringUtils.objectMapper.readTree(b);

        } catch (Exception exc) {
            // Required swagger escaping failed, maybe not JSON
            get.setHeader("Accept", "application/yaml;q=0.5,text/yaml;q=0.5,application/x-yaml;q=0.5,text/x-yaml;q=0.5,application/xml;q=0.3");
            get.setHeader(StringUtils.jsonHeader);

            return devApi.doREST(get, RequestType.API, null, BodyType.AUTO, "readSwagger").getJson();

        }
    }

    /**
     * Load a swagger file.
     * 
     * @param fileLocation the URL of the file
     * @return the json content
     * @throws IOException if there is a problem reading the URL or parsing the content
     */
    private JsonNode loadFromLocation(String fileLocation) throws IOException {
        InputStream in = null;
        try {
            // First check for Resource
            if (fileLocation.startsWith("res:")) {
                in = RestSession.getResourceStream(null, null, fileLocation);
            } else {
                // When the location is not an existing local file, it is treated as a URL. A
                // malformed one is reported through the catch below.
                File f = FileLocator.locate(fileLocation, null);
                if (f == null || !f.exists()) {
                    in = new URL(fileLocation).openStream();
                } else {
                    in = new FileInputStream(f);
                }
            }

            // hasJsonSignature relies on mark and reset, so a stream without mark support is
            // wrapped first.
            if (!in.markSupported()) {
                in = new BufferedInputStream(in);
            }

            // Only input that starts with '{', optionally after a byte-order mark, goes through
            // escaping and the object mapper. Everything else goes to JsonStreamReader.
            if (hasJsonSignature(in)) {
                // Try to escape the data, then read from a byte array
                final byte[] b = readStreamAsJsonBytes(in);
                return StringUtils.objectMapper.readTree(b);
            }

            return new JsonStreamReader().read(in);

        } catch (MalformedURLException e) {
            throw ExceptionFactory.malformedURLException(e, fileLocation);

        } finally {
            StringUtils.closeQuietly(in);
        }
    }


    /**
     * Each row is a byte sequence that may begin a JSON object. Matching any row counts as a JSON
     * signature.
     */
    private static final byte[][] bomSignatures = new byte[][] {
        {   '{'   },
        { (byte)0xEF, (byte)0xBB, (byte)0xBF, '{' }, // UTF-8 BOM
        { 0x00, 0x00, BOM_BYTE_FE, BOM_BYTE_FF, 0x00, 0x00, 0x00, '{' }, // UTF-32, big-endian 
        { BOM_BYTE_FF, BOM_BYTE_FE, 0x00, 0x00, '{', 0x00, 0x00, 0x00 }, // UTF-32, little-endian 
        { 0x00, 0x00, (byte)0xFF, (byte)0xFE, 0x00, 0x00, '{', 0x00 }, // UTF-32, unusual-endian 
        { BOM_BYTE_FE, BOM_BYTE_FF, 0x00, 0x00, 0x00, '{', 0x00, 0x00 }, // UTF-32, unusual-endian 
        { BOM_BYTE_FE, BOM_BYTE_FF, 0x00, '{' },                   // UTF-16, big-endian 
        { BOM_BYTE_FF, BOM_BYTE_FE, '{', 0x00 },                   // UTF-16, little-endian 
    };

    /**
     * Check to see if the stream begins with a UTF8/16/32 signature followed by '{'.
     * 
     * @param in the input stream
     * @return true if a signature was found, otherwise false
     * @throws IOException if there is a problem reading ahead
     */
    private static boolean hasJsonSignature(InputStream in) throws IOException {
        // The longest signature below is 8 bytes, so marking 8 is enough. Reset then puts every
        // read byte back for the real parser.
        in.mark(8); // Read ahead enough markers to catch signatures
        final byte[] buf = StringUtils.readFully(in, new byte[8]);

        in.reset(); // Put the data back

        for (byte [] b : bomSignatures) {
            if (startsWith(buf, b)) {
                return true;
            }
        }

        return false;
    }

    private static final boolean startsWith(byte[] buf, byte[] match) {
        // A signature longer than the bytes read cannot match.
        if (match.length > buf.length) {
            return false;
        }

        for(int i = 0; i < match.length; i++) {
            if (buf[i] != match[i]) {
                return false;
            }
        }

        return true;
    }

    private static Charset charsetOf(InputStream in) throws IOException {
        in.mark(4);
        final byte[] buf = StringUtils.readFully(in, new byte[4]);
        in.reset();
        if (startsWith(buf, new byte[] { 0x00, 0x00, BOM_BYTE_FE, BOM_BYTE_FF }) || startsWith(buf, new byte[] { BOM_BYTE_FF, BOM_BYTE_FE, 0x00, 0x00 })) {
            return Charset.forName("UTF-32");
        }
        if (startsWith(buf, new byte[] { BOM_BYTE_FE, BOM_BYTE_FF }) || startsWith(buf, new byte[] { BOM_BYTE_FF, BOM_BYTE_FE })) {
            return StandardCharsets.UTF_16;
        }
        return StringUtils.charset;
    }

    /*
     * This method reads the input stream, decoded as UTF-16 or UTF-32 after such a byte order
     * mark and as UTF-8 otherwise, and escapes multi line strings.
     */
    static byte[] readStreamAsJsonBytes(InputStream in) throws IOException {
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        final Charset cs = charsetOf(in);
        // The writer must be closed, which flushes it, before toByteArray. Otherwise buffered
        // characters would be missing from the result.
        try(ByteArrayOutputStream out = new ByteArrayOutputStream()){
            // Closing the reader also closes the given input stream.
            try(InputStreamReader rdr = new InputStreamReader(in, cs);
                OutputStreamWriter wrtr = new OutputStreamWriter(out, StringUtils.charset)){

                escapeJsonControls(rdr, wrtr);
            }

            return out.toByteArray();
        }
    }

    /**
     * Tracks whether the reader is inside a JSON string by toggling on each unescaped quote.
     * Inside a string, a raw newline or tab becomes the two-character escape, so "a<LF>b" is
     * written as "a\nb". Outside strings, they pass through unchanged.
     */
    private static void escapeJsonControls(Reader rdr, Writer wrtr) throws IOException {
        boolean escape = false;

        int c = rdr.read();
        while(c != -1) {
            switch(c) {
                // A backslash and the character after it are both written untouched. This means an
                // escaped quote never toggles the string state.
                case '\\' :
                    wrtr.write(c);
                    // Skip over the escaped char. It must not trigger any special action.
                    c = rdr.read();
                    break;
                case '\n' :
                    if (escape) {
                        wrtr.write('\\');
                        c = 'n'; // Must follow the \
                    }
                    break;
                // Carriage returns are removed everywhere, including inside strings, so CRLF line
                // endings become a single escaped \n.
                case '\r' :
                    // Carriage returns are dropped
                    c = rdr.read();
                    continue;
                case '\t' :
                    if (escape) {
                        wrtr.write('\\');
                        c = 't'; // Must follow the \
                    }
                    break;
                case '\"' :
                    escape = !escape;
                    break;
            }

            wrtr.write(c);
            c = rdr.read();
        }
    }


    /**
     * Resolve $ref and $call references in the swagger file, starting from the given JsonNode.
     * 
     * @param devApi the api for resolving files.
     * @param requestState the request state used when building service names for $call writers
     * @param location the URL of the given JsonNode. This is used to resolve relative URLs.
     * @param root the root JsonNode of the swagger file. This is required if any paths are expressed as 'local' ($ref='#...'), that the be resolved relative to it.
     * @param resultWriters a collection of ResultWriters to meanings for $call statements that are not java class names (could be NULL)
     * @return true if all $ref and $call were resolved, otherwise false
     * @throws IOException if there is an error when loading references via URL.
     */
    public boolean resolveRefs(RestSession devApi, AbstractNativeAdapter requestState, String location, JsonNode root, Map<String, Class<? extends ResultWriter>> resultWriters) throws IOException {
        // This stack of seen URL ref's is used to detect recursive references.
        final Stack<String> refStack = new Stack<>();
        return resolveNode(devApi, requestState, location, root, root, refStack, resultWriters);
    }

    private boolean resolveNode(RestSession devApi, AbstractNativeAdapter requestState, String location, JsonNode root, JsonNode start, Stack<String> refs,
            Map<String, Class<? extends ResultWriter>> resultWriters) throws IOException {
        ObjectNode toMerge = null;
        if (start != null) {
            toMerge = start.isObject() ? ((ObjectNode)start) : null;
        }

        JsonNode ref = getRefTarget(toMerge);
        Class<? extends ResultWriter> call = ref == null ? findCallClass(toMerge, devApi, resultWriters) : null;

        String thisRef = null;
        int pushed = 0;
        // $ref takes priority, and a $call is only looked up when no $ref is present. The loop
        // runs until the merged content contains neither, because each merge can bring in a new
        // one.
        while(ref != null || call != null) {
            ObjectNode mergeNode = null;
            if (ref != null) {
                // $ref has priority over $call ...
                final String url = ref.asText();
                final int i = url.indexOf('#');
                if (i > 0) {
                    // The ref contains both a URL and a node location
                    final URL holder = new URL(location);
                    thisRef = new URL(holder, url.substring(0, i)).toString();

                    // root is replaced by the fetched document, and the child nodes below are
                    // resolved against it.
                    root = fetchViaRest(devApi, thisRef);
                    thisRef += url;
                    mergeNode = resolvePointer(root, url.substring(i + 2));

                } else if (i == 0) {
                    // The ref is just a node location
                    thisRef = location + url;
                    mergeNode = resolvePointer(root, url.substring(i + 2));

                } else {
                    // The ref is just a URL
                    final URL holder = new URL(location);
                    thisRef = new URL(holder, url).toString();

                    root = fetchViaRest(devApi, thisRef);
                    // This cast requires the fetched document to be a JSON object.
                    mergeNode = (ObjectNode)root;
                }

                if (thisRef != null && refs.contains(thisRef)) {
                    // Recursive refs are unresolvable as can never bottom out
                    return false;
                }
                refs.push(thisRef);
                pushed++;

                // Prevent recursion
                toMerge.remove("$ref");

            } else {
                // Invoke the $call writer class
                final StringWriter strOut = new StringWriter();

                try {
                    // The writer class needs an accessible no-argument constructor. Its output
                    // must be a JSON object, and any failure is raised as error 9954 naming the
                    // $call value.
                    final ResultWriter payloadWriter = call.newInstance();
                    payloadWriter.bind(new RestRequestor(devApi, requestState));
                    payloadWriter.write(strOut);

                    final byte[] b = strOut.toString().getBytes(StringUtils.charset);
                    mergeNode = (ObjectNode)StringUtils.objectMapper.readValue(b, JsonNode.class);

                    toMerge.remove("$call");
                    
                } catch (Exception e) {
                    throw ExceptionFactory.newException(null, e, 9954, toMerge.get("$call").asText());
                }
                
                toMerge.remove("$call");
            }

            if (mergeNode != null) {
                // Copy all the merge fields into the toMerge node
                for(Iterator<Map.Entry<String, JsonNode>> it = mergeNode.fields(); it.hasNext();) {
                    final Map.Entry<String, JsonNode> e = it.next();
                    toMerge.set(e.getKey(), e.getValue().deepCopy());
                }
            }

            // Now repeat these 2 as the merged content may also contain a $ref or $call statement
            ref = getRefTarget(toMerge);
            call = ref == null ? findCallClass(toMerge, devApi, resultWriters) : null;
        }

        // An array has no $ref or $call of its own, so only its elements are resolved. The first
        // unresolvable element stops the walk and returns false.
        if (start != null && start.isArray()) {
            for(int i = 0; i < start.size(); i++) {
                if(!resolveNode(devApi, requestState, location, root, start.get(i), refs, resultWriters)) {
                    return false;
                }
            }

        } else if (toMerge != null) {
            // Now expand any contained refs
            final List<String> childNames = new LinkedList<>();
            for(final Iterator<String> it = toMerge.fieldNames(); it.hasNext();) {
                childNames.add(it.next());
            }

            // Visit all children of this node
            for(final String name: childNames) {
                if (!resolveNode(devApi, requestState, location, root, toMerge.get(name), refs, resultWriters)) {
                    return false;
                }
            }
        }

        for (; pushed > 0; pushed--) refs.pop();
        return true;
    }

    /**
     * Matches only text that starts with 3 to 5 lowercase letters and a colon, such as "res:",
     * "http:" or "https:", or that starts with '#'. A bare relative path like "pet.json" is not
     * treated as a reference.
     */
    private static final Pattern refSchemePattern = Pattern.compile("^([a-z]{3,5}:|#).*");

    private JsonNode getRefTarget(ObjectNode node) {
        final JsonNode ref = node == null ? null : node.get("$ref");
        if (ref != null && ref.isTextual()) {
            // There is a $ref node
            // Is it a URL or #json-pointer?
            if(refSchemePattern.matcher(ref.asText()).matches()) {
                // Perform a replace of this object
                return ref;
            }
        }

        return null;
    }

    private Class<? extends ResultWriter> findCallClass(ObjectNode node, RestSession devapi, Map<String, Class<? extends ResultWriter>> resultWriters) {
        // Without a live session, $call entries are left unresolved.
        if (node == null || devapi == null) {
            return null;
        }

        final JsonNode call = node.get("$call");
        if (call != null && call.isTextual()) {
            // Resolve to a class reference or a default case
            Class<? extends ResultWriter> callWriter = resultWriters == null ? null : resultWriters.get(call.asText());
            if (callWriter == null) {
                try {
                    // It is not a recognised declarable api meaning, so it might be a class
                    callWriter = loadClassByName(call.asText());

                } catch (ClassNotFoundException e) {
                    // An unmatched $call is only logged at CONFIG. findCallClass then returns
                    // null, and the $call field stays in the node.
                    if (devapi.logBuilder.isConfigLoggable()) {
                        devapi.logBuilder.startLogMessage("No class match").addLogPair("$call", call.asText()).log(Level.CONFIG, "MetaSwagger.getCall", e);
                    }
                }
            }

            return callWriter;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<ResultWriter> loadClassByName(String name) throws ClassNotFoundException {
        // The class is loaded without running its static initialiser. A class that is not a
        // ResultWriter is reported as not found.
        final Class<?> cls = Class.forName(name, false, SwaggerDocumentLoader.class.getClassLoader());
        if (!ResultWriter.class.isAssignableFrom(cls)) {
            throw new ClassNotFoundException(name);
        }
        return (Class<ResultWriter>)cls.asSubclass(ResultWriter.class);
    }

    /**
     * Looks the pointer up as given first, then with a leading '#' removed or added.
     */
    private ObjectNode resolvePointer(JsonNode node, String pointer) {
        ObjectNode relativeNode = (ObjectNode)StringUtils.findNode(node, pointer);
        if(relativeNode == null) {
            if(pointer.startsWith("#")) {
                relativeNode = (ObjectNode)StringUtils.findNode(node, pointer.substring(1));
            } else {
                relativeNode = (ObjectNode)StringUtils.findNode(node, '#' + pointer);
            }
        }

        return relativeNode;
    }


    /**
     * Lets $call writers issue requests through the session. Their property lookups resolve to
     * augmented service names built from the request state.
     */
    private static final class RestRequestor implements ApiContext {
        private final RestSession context;
        private final AbstractNativeAdapter requestState;

        private RestRequestor(RestSession context, AbstractNativeAdapter requestState) {
            this.context = context;
            this.requestState = requestState;
        }

        @Override
        public final JsonStatusLine forRequest(HttpRequestBase request) {
            ApiResponse resp = null;
            final String uri = request.toString();

            request.setHeader(StringUtils.commonHeader);
            request.setHeader(StringUtils.jsonHeader);
            request.setHeader(StringUtils.acceptHeader);
            try {
                resp = context.doREST(request, RequestType.API, null, BodyType.JSON, "Requestor"); 
            } catch(Exception e) {
                throw e;

            } finally {
                // The request is logged even when it fails, and the status code is added only when
                // a response exists.
                context.logBuilder.startLogMessage();
                context.logBuilder.addLogPair("uri", uri);
                if (resp != null) {
                    context.logBuilder.addLogPair("code", resp.getStatusCode());
                }
                context.logBuilder.log(Level.CONFIG, "requestJSON");
            }
            
            // resp is not null here, because any request failure is rethrown above.
            return new RestResponseWrapper(resp);
        }

        @Override
        public String getProperty(String propertyName) {
            // Build the augmented service name using the request state
            try {
                return context.getAugmentedServiceNameBuilder(propertyName, null, requestState).build().toString();
            } catch (URISyntaxException e) {
                throw ExceptionFactory.uriSyntaxException(e);
            }
        }

        @Override
        public void log(Level level, String text) {
            context.logBuilder.startLogMessage().addText(text).log(level, "MetaSwagger.requestor");
        }

        @Override
        public boolean isLoggable(Level level) {
            return context.logBuilder.isLoggable(level);
        }
    }


    /**
     * Exposes the response status and JSON body through JsonStatusLine by delegating every call.
     */
    private static class RestResponseWrapper implements JsonStatusLine {
        private final ApiResponse response;

        private RestResponseWrapper(ApiResponse response) {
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
        public JsonNode getJson() {
            return response.getJson();
        }
    }

}
