/*
 * Wraps an Apache HttpClient response as a StatusLine, capturing the status, headers, charset,
 * retry delay and cache validity (ETag or expiry time) once, in the constructor. It then turns the
 * cached body into a Jackson JsonNode. The detected format comes from form encoding, then
 * Content-Type, then the URL extension, and is matched against the requested BodyFormat. For
 * "consumed" formats the body stream is left for the caller, and parsing waits until
 * getParsedBody. A format mismatch is stored as a PhoenixException for getError instead of being
 * thrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ByteConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResultResponse implements StatusLine  {
    /**
     * Stays null for consumed formats until getParsedBody parses a copy of the body and caches the
     * result here.
     */
    private JsonNode parsedBody;
    private final ProtocolVersion protocolVersion;
    private final Charset charset;
    private final int statusCode;
    private final String reasonPhrase;
    private final long retryDelay;
    private final Header contentTypeHeader;
    private final Header[] headers;
    /**
     * The format that was actually produced, which can differ from both the requested format and
     * detectedType.
     */
    private BodyFormat bodyType;
    private long duration;
    private CachedResponseStream body;
    private boolean bodyConsumed;
    private boolean marked = false;
    /**
     * The format guessed from headers or the URL. Consumed-JSON conversions may later rewrite it
     * to JSON.
     */
    private BodyFormat detectedType;
    private PhoenixException error = null;
    private final String eTag;
    /**
     * Holds Long.MAX_VALUE when an ETag is present, so time-based expiry never applies to ETag
     * responses.
     */
    private final long expiryTime;
    private final boolean hasCacheTimeout;

    /**
     * The order of steps matters: contentTypeHeader must be set before parseCharset, and charset
     * and body must be set before parseBody, because those methods read the fields.
     */
    public ResultResponse(AbstractPhoenixSession session, HttpRequestBase request, HttpResponse response,
            CachedResponseStream body, long duration, BodyFormat bodyFormat) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        this.protocolVersion = statusLine.getProtocolVersion();
        this.statusCode = statusLine.getStatusCode();
        this.reasonPhrase = statusLine.getReasonPhrase();
        this.headers = response.getAllHeaders();
        this.contentTypeHeader = response.getEntity() == null ? null : response.getEntity().getContentType();
        this.charset = parseCharset();
        this.retryDelay = computeRetryDelay(response);
        this.duration = duration;
        this.body = body;
        this.parsedBody = parseBody(session, request, response, bodyFormat);
        // The timeout is in seconds. For example, a value of 30 gives an expiry of now plus 30000
        // ms when the server supplied none.
        int cacheTimeout = session.getOptions().getInteger("HTTPCacheTimeout");
        Header etagHeader = response.getFirstHeader("etag");
        if (etagHeader == null) {
            long expiry = CacheHeaders.getExpiryTime(response);
            // No expiry given by the server: fall back to the configured cache timeout
            if (expiry == -9223372036854775807L && cacheTimeout > 0) {
                this.hasCacheTimeout = true;
                this.expiryTime = System.currentTimeMillis() + cacheTimeout * 1000;
            } else {
                this.hasCacheTimeout = false;
                this.expiryTime = expiry;
            }
            this.eTag = null;
        } else {
            // An ETag switches the cache to revalidation. isExpired then always returns false for
            // this response.
            this.hasCacheTimeout = false;
            this.eTag = etagHeader.getValue();
            this.expiryTime = Long.MAX_VALUE;
        }
    }

    public Header[] getAllHeaders() {
        return headers;
    }

    /**
     * Matches names case-insensitively and keeps header order. The array grows by one per match,
     * and the shared EMPTY_HEADERS is returned when nothing matches.
     */
    public Header[] getHeaders(String name) {
        Header[] result = EMPTY_HEADERS;
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                result = Arrays.copyOf(result, result.length + 1);
                result[result.length - 1] = header;
            }
        }

        return result;
    }

    private static final Header[] EMPTY_HEADERS = new Header[0];

    /**
     * Returns the first case-insensitive match, or null.
     */
    public Header getFirstHeader(String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    ResultResponse copy() {
        return new ResultResponse(this);
    }

    /**
     * Forwards to the body stream, as release does below.
     */
    void allocate() {
        body.allocate();
    }

    void release() {
        body.release();
    }

    /**
     * Shares the headers array, the parsed JsonNode and the error with the source. Only the body
     * stream is duplicated through CachedResponseStream.copy.
     */
    private ResultResponse(ResultResponse other) {
        this.parsedBody = other.parsedBody;
        this.protocolVersion = other.protocolVersion;
        this.charset = other.charset;
        this.statusCode = other.statusCode;
        this.reasonPhrase = other.reasonPhrase;
        this.headers = other.headers;
        this.retryDelay = other.retryDelay;
        this.contentTypeHeader = other.contentTypeHeader;
        this.bodyType = other.bodyType;
        this.duration = other.duration;
        this.body = other.body.copy();
        this.bodyConsumed = other.bodyConsumed;
        this.marked = other.marked;
        this.detectedType = other.detectedType;
        this.error = other.error;
        this.eTag = other.eTag;
        this.expiryTime = other.expiryTime;
        this.hasCacheTimeout = other.hasCacheTimeout;
    }

    /**
     * One shared empty array node, returned for every empty or failed parse.
     */
    private static final JsonNode EMPTY_ARRAY = StringUtils.OBJECT_MAPPER.getNodeFactory().arrayNode();

    protected JsonNode parseBody(AbstractPhoenixSession session, HttpRequestBase request, HttpResponse response, BodyFormat bodyFormat) throws IOException {
        // A null format means no parsing at all: bodyType and detectedType stay unset.
        if (bodyFormat == null) {
            return null;
        }

        // A requested PROTOBUF is always handled as a streamed, consumed body.
        if (bodyFormat == BodyFormat.PROTOBUF) {
            bodyFormat = BodyFormat.STREAM_PROTOBUF;
        }

        // Because && binds tighter than ||, this returns empty in two cases: a non-consumed format
        // has no body bytes, or the entity or its content is missing, whatever the format.
        if (!bodyFormat.isConsumed() && (this.body == null || this.body.getLength() == 0) || response.getEntity() == null || response.getEntity().getContent() == null) {
            this.bodyType = BodyFormat.EMPTY;
            StringUtils.closeQuietly(this.body);
            return EMPTY_ARRAY;
        }

        // Only a consumed format can reach here with zero bytes, so this returns null, and
        // detectedType is taken from the requested format.
        if (this.body.getLength() == 0) {
            detectedType = bodyFormat.getBodyType();
            this.bodyConsumed = bodyFormat.isConsumed();
            return this.bodyConsumed ? null : EMPTY_ARRAY;
        }

        // The first match wins: form encoding, then each Content-Type check in turn, and only then
        // the URL extension.
        if (URLEncodedUtils.isEncoded(response.getEntity())) {
            detectedType = BodyFormat.MAP;

        } else if (isHtmlType()) {
            detectedType = BodyFormat.HTML;

        } else if (isXmlType()) {
            detectedType = BodyFormat.XML;

        } else if (isYamlType()) {
            detectedType = BodyFormat.YAML;

        } else if (isJsonType()) {
            detectedType = BodyFormat.JSON;

        } else if (isProtobufType()) {
            detectedType = BodyFormat.PROTOBUF;

        } else if (isCsvType()) {
            detectedType = BodyFormat.CSV;

        } else {
            // Strips any fragment or query and a .gz suffix before reading the extension. For
            // example, "/data.json.gz?x=1" becomes "/data.json" and then "json", which gives JSON.
            // A path with no dot yields the whole path, which lands in the default case.
            String path = request.getURI().toString();
            int index = StringUtils.indexOfAny(path, "#?");
            if (index > -1) {
                path = path.substring(0, index);
            }

            if (path.endsWith(".gz")) {
                path = path.substring(0, path.length() - 3); // Remove .gz suffix
            }

            String extension = path.substring(path.lastIndexOf('.') + 1);
            switch (extension) {
                case "json":
                case "rest": detectedType = BodyFormat.JSON; break;
                case "xml": detectedType = BodyFormat.XML; break;
                case "yaml": detectedType = BodyFormat.YAML; break;
                case "csv": detectedType = BodyFormat.CSV; break;
                case "txt":
                case "text": detectedType = BodyFormat.TEXT; break;
                default:
                    // Unknown extensions fall back to TEXT only for text-like content types, and
                    // otherwise to EMPTY.
                    if (this.isText()) {
                        detectedType = BodyFormat.TEXT;
                    } else {
                        detectedType = BodyFormat.EMPTY;
                    }
                    break;
            }
        }

        bodyConsumed = bodyFormat.isConsumed();
        // A null data type means the caller only wanted format detection, so parsedBody stays
        // null.
        BodyFormat dataType = bodyFormat.getBodyType();
        if (dataType == null) {
            return null;
        }

        // AUTO resolves CSV and TEXT through the session's default text mode (STREAM_CSV without a
        // session) and HTML through its default HTML mode (ERROR without a session). Any other
        // type simply uses the detected type.
        if (dataType == BodyFormat.AUTO) {
            if (detectedType == BodyFormat.CSV || detectedType == BodyFormat.TEXT) {
                dataType = session == null ? BodyFormat.STREAM_CSV : session.getFactory().getDefaultTextMode();
            } else if (detectedType == BodyFormat.HTML) {
                dataType = session == null ? BodyFormat.ERROR : session.getFactory().getDefaultHtmlMode();
            } else {
                dataType = detectedType;
            }
        }

        // Each case parses only when the detected type fits the requested one. Otherwise it breaks
        // out to the conversion and error handling below.
        switch (dataType) {
            case HTML:
                if (detectedType == BodyFormat.HTML) {
                    // HTML is read as an XML tree when a parser is available. Otherwise the whole
                    // body becomes a one-element text array.
                    if (XmlParser.isXmlParserAvailable()) {
                        bodyType = BodyFormat.XML;
                        return XmlParser.parseStream(this.body);
                    } else {
                        // Try again with best guess
                        bodyType = BodyFormat.TEXT;
                        return readText(this.body, 0, charset);
                    }
                }
                break;

            case JSON:
                if (detectedType == BodyFormat.JSON) {
                    bodyType = BodyFormat.JSON;
                    if (!bodyConsumed) {
                        // Reads every byte of the body. An empty body gives a null tree rather
                        // than an error.
                        byte[] data = StringUtils.readBytes(body, null);
                        if (data.length > 0) {
                            return StringUtils.OBJECT_MAPPER.readTree(data);
                        }
                    }
                    return null;
                }
                break;

            case PROTOBUF:
                if (detectedType == BodyFormat.PROTOBUF) {
                    bodyType = BodyFormat.PROTOBUF;
                    // Protobuf is never parsed here: the caller decodes the stream, and
                    // getParsedBody later fails for this type.
                    bodyConsumed = true;
                    return null;
                }
                break;

            case CSV:
                if (detectedType == BodyFormat.CSV || detectedType == BodyFormat.TEXT) {
                    bodyType = BodyFormat.CSV;
                    return bodyConsumed ? null : new CsvParser().parse(body, charset);
                }
                break;

            case LINES:
                if (detectedType == BodyFormat.CSV || detectedType == BodyFormat.TEXT) {
                    bodyType = BodyFormat.TEXT;
                    // Returns one array element per non-blank line.
                    return readLines();
                }
                break;

            case MAP:
                if (detectedType == BodyFormat.MAP) {
                    bodyType = BodyFormat.MAP;
                    return parseFormBody();
                }
                break;

            case TEXT:
                if (detectedType == BodyFormat.CSV || detectedType == BodyFormat.TEXT) {
                    bodyType = BodyFormat.TEXT;
                    return bodyConsumed ? null : readText(this.body, 0, charset);
                }
                break;

            case XML:
                if (detectedType == BodyFormat.XML) {
                    this.bodyType = BodyFormat.XML;
                    return bodyConsumed ? null : parseXml(this.body);
                }
                break;

            case YAML:
                if (detectedType == BodyFormat.YAML) {
                    this.bodyType = BodyFormat.YAML;
                    return bodyConsumed ? null : parseYaml(this.body);
                }
                break;

            case EMPTY:
                if (detectedType == BodyFormat.EMPTY) {
                    // An EMPTY request paired with an EMPTY detection is the only case here that
                    // returns without touching the body.
                    return EMPTY_ARRAY;
                }
                break;
        }

        // From here on, the requested and detected types disagree, so bodyType reports what was
        // really received.
        this.bodyType = detectedType;
        String html = null;
        // Reading the whole string uses up the stream. The string is kept in html so the error
        // preview below can reuse it instead of rereading.
        if (dataType == BodyFormat.JSON && !bodyConsumed && detectedType != BodyFormat.JSON) {
            // We tried JSON but failed
            InputStreamReader reader = new InputStreamReader(this.body, charset);
            html = StringUtils.readString(reader, 0);
            reader.close();

            // The body may still be JSON if it starts with an object
            if (!html.isEmpty() && html.charAt(0) == '{') {
                return StringUtils.OBJECT_MAPPER.readTree(html);
            }
        }

        // Consumed JSON requests convert other formats in place, so the caller's JSON stream
        // reader still gets JSON.
        if (dataType == BodyFormat.JSON && bodyConsumed && detectedType != BodyFormat.JSON) {
            // Unlikely to guess JSON from text - but let's try
            if (detectedType == BodyFormat.TEXT) {
                // Peeks at the first byte only. For example, a body of "a,b\n1,2" starts with 'a',
                // and looksLikeCsv then finds ',' before '\n', so the body is taken as CSV.
                byte first = (this.body.getLength() == 0) ? 0 : this.body.getBytes(1)[0];
                switch (first) {
                    case '<': detectedType = BodyFormat.XML; break;
                    case '[': case '{': detectedType = BodyFormat.JSON; break;
                    default:
                        // Use some heuristics to see if this is really CSV
                        if (looksLikeCsv(this.body)) {
                            detectedType = BodyFormat.CSV;
                        }
                        break;
                }
            }

            // Any type not listed here, including unreclassified TEXT, CSV and EMPTY, drops
            // through to the CSV conversion or the error below.
            switch (detectedType) {
                case HTML:
                    // Try again with html string
                    return XmlParser.parseStream(this.body);

                case JSON:
                    // The body already looks like JSON, so it is left as a stream for the caller.
                    return null;

                case XML:
                    // Replaces the XML stream with equivalent JSON bytes, so later readers of
                    // getBodyStream see JSON.
                    final byte[] bytes = ByteUtils.xmlToJson(this.body);

                    // Replace the XML body with its JSON form
                    this.body = new CachedResponseStream(bytes);
                    detectedType = BodyFormat.JSON;
                    return null;

                case YAML:
                    // Parse the yaml body and convert it to JSON
                    return parseYaml(this.body);
            }
        }

        // Tests the requested type's body type, so any requested format that maps to JSON
        // qualifies. The try block closes the original CSV stream after this.body points at the
        // new JSON bytes.
        if (dataType.getBodyType() == BodyFormat.JSON && bodyConsumed && detectedType == BodyFormat.CSV) {
            try (CachedResponseStream csvBody = this.body) {
                JsonNode parsedCsv = new CsvParser().parse(body, charset);
                byte[] json = ByteConverter.toBytes(parsedCsv);
                this.body = new CachedResponseStream(json);
                detectedType = BodyFormat.JSON;
            }
            return null;
        }

        // Every remaining mismatch ends here. The error names the request method and URI.
        String url = request.getMethod() + ' ' + request.getURI().toString();
        String preview = "";
        try {
            // Previews at most 2048 characters, taken from the string already read or freshly from
            // the body. A read failure puts the exception message in its place.
            preview = (html == null) ? readText(this.body, 2048, charset).get(0).asText() : html.substring(0, Math.min(html.length(), 2048));

        } catch (IOException ex) {
            preview = ex.getMessage();
        }

        // Error 9939 takes four arguments: the requested type (ERROR is reported as AUTO), the
        // detected type, the request line and the preview. It is stored, not thrown, and an empty
        // array is returned.
        this.error = PhoenixErrorFactory.createErrorWithArgs(
                9939,
                new Object[]{
                        dataType == BodyFormat.ERROR ? BodyFormat.AUTO.toString() : dataType.toString(),
                        detectedType == null ? BodyFormat.ERROR.toString() :detectedType.toString(),
                        url,
                        preview});

        return EMPTY_ARRAY;
    }

    // Guesses CSV when a delimiter appears before the first line break
    private static boolean looksLikeCsv(CachedResponseStream body) {
        // Scans at most the first 1024 bytes. For example, "id;name\n" returns true at ';', while
        // "hello\nworld,x" returns false at '\n'.
        byte[] data = body.getBytes(1024);
        byte[] containers = ",|\t:;".getBytes(StandardCharsets.US_ASCII);
        for (byte ch : data) {
            if (ch == '\n' || ch == '\r') {
                return false; // Can't be CSV
            }

            for (byte cut : containers) {
                if (cut == ch) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isConsumed() {
        return bodyConsumed;
    }

    public PhoenixException getError() {
        return error;
    }

    /**
     * Used only by getParsedBody for bodies that were consumed. HTML and YAML need their optional
     * parsers, and without them error 9611 is thrown with up to 1024 bytes of the body. Types with
     * no case here throw 9611 with just the type name.
     */
    private static JsonNode parseBodyAs(CachedResponseStream body, Charset charset, BodyFormat oldType) throws IOException {
        if (oldType == BodyFormat.HTML && XmlParser.isXmlParserAvailable()) {
            return XmlParser.parseStream(body);

        } else if (oldType == BodyFormat.YAML && YamlJsonConverter.isYamlAvailable()) {
            return parseYaml(body);
        }

        switch (oldType) {
            case CSV:
                return new CsvParser().parse(body, charset);

            case HTML:
            case YAML:
                throw PhoenixErrorFactory.createErrorWithArgs(9611, new Object[]{oldType.toString(),
                        new String(body.getBytes(1024), charset)});

            case JSON:
                return StringUtils.OBJECT_MAPPER.readTree(body);

            case TEXT:
                return readText(body, 0, charset);

            case XML:
                return parseXml(body);

            default:
                throw PhoenixErrorFactory.createErrorWithArgs(9611, new Object[]{oldType.toString()});
        }
    }

    private boolean isText() {
        // Covers any text/ subtype plus JavaScript and RTF, and is used only when the URL
        // extension is unknown.
        return matchesContentType("text/.*|application/(javascript|rtf)");
    }

    private boolean isCsvType() {
        return matchesContentType("text/csv");
    }

    /**
     * Allows an optional prefix and suffix around "json". For example, "application/vnd.api+json"
     * matches through the prefix "vnd.api+".
     */
    private boolean isJsonType() {
        // Covers application/(x-)?gmt\+json
        return matchesContentType("application/([-+.0-9a-zA-Z]+[+-.])?json([+-.][-+.0-9a-zA-Z]+)?");
    }

    private boolean isYamlType() {
        return matchesContentType("(application|text)/(x-)?yaml");
    }

    private boolean isHtmlType() {
        return matchesContentType("text/html");
    }

    private boolean isXmlType() {
        return matchesContentType("(application|text)/xml");
    }

    private boolean isProtobufType() {
        return matchesContentType("application/(x-)?protobuf");
    }

    /**
     * The whole media type must match, after lowercasing and with parameters such as charset
     * removed. A missing Content-Type matches nothing.
     */
    private boolean matchesContentType(String pattern) {
        String lowerType = getContentType();
        return lowerType != null && lowerType.toLowerCase().matches(pattern);
    }

    /**
     * Returns only the media type. For example, "application/json; charset=utf-8" gives
     * "application/json".
     */
    public String getContentType() {
        if (contentTypeHeader != null) {
            HeaderElement[] elements = contentTypeHeader.getElements();
            if (elements.length > 0) {
                return elements[0].getName();
            }
        }
        return null;
    }

    /**
     * A missing, unknown or unsupported charset parameter falls back to UTF-8, because the
     * Charset.forName failure is swallowed.
     */
    private Charset parseCharset() {
        if (contentTypeHeader != null) {
            HeaderElement[] elements = contentTypeHeader.getElements();
            if (elements.length > 0) {
                NameValuePair pair = elements[0].getParameterByName("charset");
                if (pair != null) {
                    try {
                        return Charset.forName(pair.getValue());

                    } catch (Exception ignore) {
                        // Do nothing
                    }
                }
            }
        }

        // Fall back to the default charset
        return StringUtils.CHARSET_UTF_8;
    }

    /**
     * Parses the retry-after and rate-limit headers
     */
    private static long computeRetryDelay(HttpResponse response) {
        // Headers are checked in priority order: Retry-After, then X-Ratelimit-Reset, then
        // X-Rate-Limit-Time-Reset-Ms. The result is always in milliseconds.
        Header entry = response.getFirstHeader("Retry-After");
        if (entry != null) {
            int delay = StringUtils.toInt(entry.getValue());
            // A non-negative value counts as seconds, and values of 3600 or more become 0. For
            // example, "120" gives 120000 ms. A negative toInt result takes the HTTP-date branch,
            // measured from now and floored at 0.
            if (delay >= 0) {
                if (delay < 0 || delay >= 3600) {
                    delay = 0;
                }
                return 1000L * delay;

            } else {
                return Math.max(0, DateUtils.parseDate(entry.getValue()).getTime() - System.currentTimeMillis());
            }

        } else if ((entry = response.getFirstHeader("X-Ratelimit-Reset")) != null) {
            // Treats the value as epoch seconds and returns the time until then, floored at 0.
            return Math.max(0, 1000L * StringUtils.toInt(entry.getValue()) - System.currentTimeMillis());

        } else if ((entry = response.getFirstHeader("X-Rate-Limit-Time-Reset-Ms")) != null) {
            // Already in milliseconds, so it is returned as is.
            return StringUtils.toInt(entry.getValue());
        }

        return 0;
    }

    private JsonNode parseFormBody() throws IOException {
        // Always decodes the form as UTF-8, whatever the response charset. With a repeated name,
        // the last value wins because put overwrites.
        List<NameValuePair> pairs = URLEncodedUtils.parse(StringUtils.bytesToString(StringUtils.readBytes(body, null)), StringUtils.CHARSET_UTF_8);
        ObjectNode dest = new ObjectNode(StringUtils.OBJECT_MAPPER.getNodeFactory());
        for (NameValuePair pair : pairs) {
            dest.put(pair.getName(), pair.getValue());
        }
        StringUtils.closeQuietly(body);

        return dest;
    }

    /**
     * Wraps the text in a one-element array. Callers pass 0 for whole-body reads and 2048 for
     * previews.
     */
    private static ArrayNode readText(InputStream input, int maxSize, Charset charset) throws IOException {
        ArrayNode array = StringUtils.OBJECT_MAPPER.createArrayNode();
        InputStreamReader reader = new InputStreamReader(input, charset);
        array.add(StringUtils.readString(reader, maxSize));
        StringUtils.closeQuietly(reader);

        return array;
    }

    /**
     * Drops lines that are empty or only whitespace. Closing the reader also closes the body
     * stream.
     */
    private ArrayNode readLines() throws IOException {
        ArrayNode array = StringUtils.OBJECT_MAPPER.createArrayNode();
        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(body, charset))
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    array.add(line);
                }
            }
        }

        return array;
    }

    /**
     * Closes the stream even if conversion fails.
     */
    private static JsonNode parseYaml(InputStream is) {
        try {
            return new YamlJsonConverter().toJsonNode(is);

        } finally {
            StringUtils.closeQuietly(is);
        }
    }

    /**
     * Turns StAX parse and factory-configuration failures into IOException, so callers handle a
     * single exception type.
     */
    private static JsonNode parseXml(InputStream is) throws IOException {
        try {
            final XMLStreamReader xmlReader = AbstractPhoenixAdapter.newXMLInputFactoryInstance().createXMLStreamReader(is);

            return buildXmlTree(xmlReader);
        } catch (XMLStreamException ex) {
            throw new IOException(ex);

        } catch (FactoryConfigurationError ex) {
            throw new IOException(ex);

        } finally {
            StringUtils.closeQuietly(is);
        }
    }

    private static JsonNode buildXmlTree(XMLStreamReader xmlReader) throws XMLStreamException {
        XmlNode root = new XmlNode(); // Root
        XmlNode current = root;
        int event;
        while (true) {
            event = xmlReader.next();
            switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    current = current.addChild(xmlReader.getPrefix(), xmlReader.getLocalName(), null);
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                        current.addChild(xmlReader.getPrefix(), '@' + xmlReader.getAttributeLocalName(i), xmlReader.getAttributeValue(i));
                    }
                    break;

                case XMLStreamReader.END_ELEMENT:
                    current = current.parent;
                    break;

                case XMLStreamReader.CDATA:
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.SPACE: // Whitespace mixed with text appears as SPACE rather than CHARACTERS
                    current.addChild(null, "#text", xmlReader.getText());
                    break;

                case XMLStreamReader.END_DOCUMENT:
                    return root.toJson();
            }
        }
    }

    public String getETag() {
        return eTag;
    }

    public boolean hasCacheTimeout() {
        return hasCacheTimeout;
    }

    public boolean isExpired(long serverDate) {
        // Expired only when there is no ETag and the expiry time lies strictly before the given
        // server time.
        return this.eTag == null && expiryTime < serverDate;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getLength() {
        return body.getLength();
    }

    public void addRawToLog(AsyncLogger logger, boolean showCompleteRaw) {
            logger.addSection("RAW");
            // A length of -1 asks for the full body; otherwise only the first 200 bytes are
            // logged.
            byte[] buf = body.getBytes(showCompleteRaw ? -1 : 200);
            logger.addLogPair("raw", StringUtils.toDisplayString(buf, buf.length));
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public long getDuration() {
        return this.duration;
    }

    public JsonNode getParsedBody() {
        // Parses a copy of the body, so getBodyStream stays readable. The result is cached, and
        // I/O failures are rethrown as a Phoenix I/O error.
        if (bodyConsumed && parsedBody == null) {
            // The operation consumed the body so we'll need to post-parse it
            try {
                parsedBody = parseBodyAs(body.copy(), charset, detectedType);

            } catch (IOException ex) {
                throw PhoenixErrorFactory.createIoError(ex);
            }
        }

        return parsedBody;
    }

    public BodyFormat getBodyType() {
        return this.bodyType;
    }

    public CachedResponseStream getBodyStream() {
        return body;
    }

    public XMLStreamReader newXmlStreamReader() throws XMLStreamException {
        // Reads the body stream directly rather than a copy, so it shares the stream's read
        // position.
        return AbstractPhoenixAdapter.newXMLInputFactoryInstance().createXMLStreamReader(body);
    }

    public long getSize() {
        // Unlike getLength, this returns 0 instead of failing when there is no body.
        return this.body == null ? 0 : this.body.getLength();
    }

    public long getRetryDelay() {
        return this.retryDelay;
    }

    @Override
    public String toString() {
        // Produces text such as "HTTP/1.1 200 OK", and leaves out the reason phrase when it is
        // null.
        StringBuilder sb = new StringBuilder()
                .append(protocolVersion)
                .append(' ')
                .append(statusCode)
                .append(' ');

        if (reasonPhrase != null) {
            sb.append(reasonPhrase);
        }

        return sb.toString();
    }

    public void mark() {
        this.marked = true;
    }

    public boolean isMarked() {
        return marked;
    }

    public Charset getCharset() {
        return charset;
    }
}
