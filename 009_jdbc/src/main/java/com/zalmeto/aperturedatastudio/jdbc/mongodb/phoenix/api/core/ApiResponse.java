/*
 * Wraps one HTTP response and turns its body into a JsonNode tree for the Phoenix client. The
 * constructor copies the status line and headers, takes the charset from Content-Type, works out a
 * retry delay from rate-limit headers, and sets a cache expiry from the ETag, the expiry headers
 * or the HTTPCacheTimeout option. parseBody detects the body format from the content type or URL
 * extension and matches it against the requested BodyType. It then either parses the cached body
 * at once or, in streaming mode, leaves it for getJson to parse later. When no mode fits, it
 * stores a PhoenixException for getException instead of throwing.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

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
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.JsonSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Provides access to the Phoenix REST API response.
 */
public class ApiResponse implements StatusLine {

    /**
     * Tree built by parseBody; for streaming responses it stays null until getJson parses the body
     * on demand and stores the result here.
     */
    private JsonNode parsedTree;

    private final ProtocolVersion protocolVersion;
    private final Charset charset;
    private final int statusCode;
    private final String reasonPhrase;
    /**
     * Milliseconds to wait before retrying, as computed by computeRetryDelay; 0 when no rate-limit
     * header applies.
     */
    private final long retryDelay;
    private final Header contentTypeHeader;
    private final Header[] headers;
    /** The mode activated by the response. */
    private BodyType resolvedMode;
    private long duration;
    /**
     * Cached response body; parseBody may replace it with an in-memory stream after converting XML
     * or CSV content to JSON.
     */
    private CachedResponseStream body;
    /**
     * True when the requested mode streams, and forced true for protobuf bodies; it makes getJson
     * parse lazily.
     */
    private boolean streaming;
    private boolean consumed = false;
    /**
     * Format inferred from the content type, URL extension or first byte; it may differ from
     * resolvedMode and is what getJson parses with.
     */
    private BodyType detectedMode;
    /**
     * Set by parseBody when the body cannot be delivered in the requested mode; null otherwise.
     */
    private PhoenixException exception = null;
    private final String etag;
    /**
     * Epoch milliseconds after which the response is stale; Long.MAX_VALUE whenever an ETag is
     * present.
     */
    private final long expiresAt;
    /**
     * True only when the expiry came from the HTTPCacheTimeout option rather than from response
     * headers.
     */
    private final boolean ttlBased;


    /**
     * Field order matters: contentTypeHeader must be set before parseCharset, and charset and body
     * before parseBody, because those helpers read the fields rather than taking arguments.
     */
    public ApiResponse(RestSession session,
                       HttpRequestBase request,
                       HttpResponse httpResponse,
                       CachedResponseStream body,
                       long duration,
                       BodyType bodyType)
            throws IOException {
        StatusLine statusLine = httpResponse.getStatusLine();
        this.protocolVersion = statusLine.getProtocolVersion();
        this.statusCode = statusLine.getStatusCode();
        this.reasonPhrase = statusLine.getReasonPhrase();
        this.headers = httpResponse.getAllHeaders();
        // A response without an entity has no content type, so the charset falls back to the
        // default and every content-type check fails.
        this.contentTypeHeader =
                httpResponse.getEntity() == null ? null : httpResponse.getEntity().getContentType();
        this.charset = parseCharset();
        this.retryDelay = computeRetryDelay(httpResponse);
        this.duration = duration;

        this.body = body;
        this.parsedTree = parseBody(session, request, httpResponse, bodyType);

        // Timeout in seconds, scaled to milliseconds below when used.
        int cacheTimeout = session.getOptions().getIntOption("HTTPCacheTimeout");
        Header etagHeader = httpResponse.getFirstHeader("etag");
        // With an ETag, expiry is disabled entirely: isExpired returns false as long as etag is
        // non-null.
        if(etagHeader!=null) {
            this.etag = etagHeader.getValue();
            this.expiresAt = Long.MAX_VALUE;
            this.ttlBased = false;
        } else {
            this.etag = null;
            long httpExpiry = CacheHeaders.parseExpiry(httpResponse);
            // A local TTL is used only when header parsing yields this marker value and a positive
            // timeout is configured; e.g. a timeout of 60 gives now + 60000 ms.
            if(httpExpiry==-9223372036854775807L && cacheTimeout>0) {
                this.ttlBased = true;
                this.expiresAt = System.currentTimeMillis() + (cacheTimeout * 1000);
            } else {
                this.ttlBased = false;
                this.expiresAt = httpExpiry;
            }
        }
    }

    public Header[] getAllHeaders() {
        return headers;
    }

    /**
     * Matches names case-insensitively and grows the array by one slot per hit; when nothing
     * matches, the shared empty array is returned.
     */
    public Header[] getHeadersByName(String name) {
        Header[] result = NO_HEADERS;
        for(Header header : headers) {
            if(header.getName().equalsIgnoreCase(name)) {
                result = Arrays.copyOf(result, result.length + 1);
                result[result.length - 1] = header;
            }
        }
        return result;
    }

    private static final Header[] NO_HEADERS = new Header[0];

    /**
     * Case-insensitive; returns the first matching header in response order, or null.
     */
    public Header getFirstHeader(String name) {
        for(Header header : headers) {
            if(header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    ApiResponse copy() {
        return new ApiResponse(this);
    }

    void rewind() {
        body.markCached();
    }

    void release() {
        body.release();
    }

    /**
     * Shares the parsed tree, headers, stored exception and cache metadata with the original; only
     * the body is duplicated through its copy method.
     */
    private ApiResponse(ApiResponse that) {
        this.parsedTree = that.parsedTree;
        this.protocolVersion = that.protocolVersion;
        this.charset = that.charset;
        this.statusCode = that.statusCode;
        this.reasonPhrase = that.reasonPhrase;
        this.headers = that.headers;
        this.retryDelay = that.retryDelay;
        this.contentTypeHeader = that.contentTypeHeader;
        this.resolvedMode = that.resolvedMode;
        this.duration = that.duration;
        this.body = that.body.copy();
        this.streaming = that.streaming;
        this.consumed = that.consumed;
        this.detectedMode = that.detectedMode;
        this.exception = that.exception;

        this.etag = that.etag;
        this.expiresAt = that.expiresAt;
        this.ttlBased = that.ttlBased;
    }

    /**
     * Single empty array node returned for empty or unusable bodies and shared by every instance,
     * so callers must not modify it.
     */
    private static final JsonNode EMPTY_NODE =
            StringUtils.JSON_MAPPER.getNodeFactory().arrayNode();

    /**
     * Parse HTTP response body according to requested body type.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @param requestedMode body type requested by the client
     * @throws IOException read error
     */
    protected JsonNode parseBody(RestSession session, HttpRequestBase request,
            HttpResponse response, BodyType requestedMode)
            throws IOException {
        // A null mode skips parsing entirely, leaving resolvedMode and detectedMode unset.
        if(requestedMode==null)
            return null;
        // Plain protobuf is always handled as a stream.
        if(requestedMode==BodyType.PROTOBUF)
            requestedMode = BodyType.STREAM_PROTOBUF;
        // Non-streaming requests with no cached bytes, and responses without entity content,
        // resolve to EMPTY and close the body.
        if((!requestedMode.isStreaming() && (this.body==null || this.body.getLength()==0))
                ||response.getEntity()==null
                ||response.getEntity().getContent()==null) {
            this.resolvedMode = BodyType.EMPTY;
            StringUtils.closeQuietly(this.body);
            return EMPTY_NODE;
        }
        // Only streaming requests reach this with an empty cache; the format is taken from the
        // request instead of being detected.
        if(this.body.getLength()==0) {
            this.detectedMode = requestedMode.getResolvedMode();
            streaming = requestedMode.isStreaming();
            return streaming?null:EMPTY_NODE;
        }

        // Detection order decides ties: form encoding is checked first, then HTML before XML and
        // JSON before protobuf and CSV; the URL is consulted only when no content type matched.
        if(URLEncodedUtils.isEncoded(response.getEntity())) {
            this.detectedMode = BodyType.MAP;
        } else if(isHtml()) {
            this.detectedMode = BodyType.HTML;
        } else if(isXml()) {
            this.detectedMode = BodyType.XML;
        } else if(isYaml()) {
            this.detectedMode = BodyType.YAML;
        } else if(isJSON()) {
            this.detectedMode = BodyType.JSON;
        } else if(isProtobuf()) {
            this.detectedMode = BodyType.PROTOBUF;
        } else if(isCsv()) {
            this.detectedMode = BodyType.CSV;
        } else {
            // Falls back to the URL's extension after dropping anything from "#?" and a trailing
            // ".gz"; e.g. a URL ending in data.json.gz gives "json" and selects JSON.
            String url = request.getURI().toString();
            int index = StringUtils.indexOf(url, "#?");
            if(index>-1)
                url = url.substring(0, index);
            if(url.endsWith(".gz"))
                url = url.substring(0, url.length()-3);
            switch(url.substring(url.lastIndexOf('.')+1)) {
            case "json":
            case "rest":
                this.detectedMode = BodyType.JSON;
                break;
            case "xml":
                this.detectedMode = BodyType.XML;
                break;
            case "yaml":
                this.detectedMode = BodyType.YAML;
                break;
            case "csv":
                this.detectedMode = BodyType.CSV;
                break;
            case "txt":
            case "text":
                this.detectedMode = BodyType.TEXT;
                break;
            default:
                // Unknown extension: text-like content types become TEXT, anything else EMPTY.
                if(isText()) {
                    this.detectedMode = BodyType.TEXT;
                } else {
                    this.detectedMode = BodyType.EMPTY;
                }
            }
        }

        streaming = requestedMode.isStreaming();
        // A null resolved mode means the caller wants no tree, so parsing stops after detection.
        BodyType mode = requestedMode.getResolvedMode();
        if(mode==null) {
            return null;
        } else if(mode==BodyType.AUTO) {
            // AUTO follows the detected format, except that CSV/TEXT and HTML use the session
            // factory's defaults, or STREAM_CSV and ERROR when there is no session.
            if(this.detectedMode==BodyType.CSV
                    || this.detectedMode==BodyType.TEXT) {
                mode = session==null
                        ?BodyType.STREAM_CSV
                                :session.getFactory().getDefaultTextMode();
            } else if(this.detectedMode==BodyType.HTML) {
                mode = session==null
                        ?BodyType.ERROR
                                :session.getFactory().getDefaultHtmlMode();
            } else {
                mode = this.detectedMode;
            }
        }

        // Each case applies only when the detected format is compatible with the requested one; a
        // mismatch breaks out to the conversion and error handling below.
        switch(mode) {
        case CSV:
            if(this.detectedMode==BodyType.CSV
            || this.detectedMode==BodyType.TEXT) {
                this.resolvedMode = BodyType.CSV;
                // When streaming, parsing is deferred to getJson.
                return streaming?null:new CsvParser().parse(this.body, charset);
            }
            break;
        case HTML:
            if(this.detectedMode==BodyType.HTML) {
                // With the HTML parser enabled the result is reported as XML; otherwise the raw
                // text comes back as a one-element array and the mode is TEXT.
                if(HtmlParser.isEnabled()) {
                    this.resolvedMode = BodyType.XML;
                    return HtmlParser.parseDocument(this.body);
                }
                this.resolvedMode = BodyType.TEXT;
                return readTextSample(this.body, 0, charset);
            }
            break;
        case EMPTY:
            // EMPTY matching EMPTY returns without setting resolvedMode.
            if(this.detectedMode==BodyType.EMPTY) {
                return EMPTY_NODE;
            }
            break;
        case JSON:
            if(this.detectedMode==BodyType.JSON) {
                this.resolvedMode = BodyType.JSON;
                if(!streaming) {
                    byte[] data = StringUtils.readBytes(this.body, null);
                    // An empty body yields null rather than an empty node.
                    if(data.length>0)
                        return StringUtils.JSON_MAPPER.readTree(data);
                }
                return null;
            }
            break;
        case PROTOBUF:
            if(this.detectedMode==BodyType.PROTOBUF) {
                this.resolvedMode = BodyType.PROTOBUF;
                // Protobuf bodies always stream, whatever the request asked for.
                streaming = true;
                return null;
            }
            break;
        case LINES:
            if(this.detectedMode==BodyType.CSV
            || this.detectedMode==BodyType.TEXT) {
                this.resolvedMode = BodyType.TEXT;
                return readLines();
            }
            break;
        case MAP:
            if(this.detectedMode==BodyType.MAP) {
                this.resolvedMode = BodyType.MAP;
                return parseFormBody();
            }
            break;
        case TEXT:
            if(this.detectedMode==BodyType.CSV
            || this.detectedMode==BodyType.TEXT) {
                this.resolvedMode = BodyType.TEXT;
                return streaming?null:readTextSample(this.body, 0, charset);
            }
            break;
        case XML:
            if(this.detectedMode==BodyType.XML) {
                this.resolvedMode = BodyType.XML;
                return streaming?null:parseXml(this.body);
            }
            break;
        case YAML:
            if(this.detectedMode==BodyType.YAML) {
                this.resolvedMode = BodyType.YAML;
                return streaming?null:parseYaml(this.body);
            }
            break;
        default:
            break;
        }
        // Fall through...

        this.resolvedMode = this.detectedMode;
        // Keeps any text already read so the error sample below can reuse it, since the stream is
        // consumed by then.
        String text = null;
        if(mode==BodyType.JSON
                &&!streaming        // Don't do this for streams!!
                &&detectedMode!=BodyType.JSON) {
            InputStreamReader reader = new InputStreamReader(body, charset);
            text = StringUtils.readString(reader, 0);
            reader.close();
            // Only text beginning with '{' is accepted as a JSON object; otherwise the text is
            // kept for the error message.
            if(!text.isEmpty() && text.charAt(0)=='{')
                return StringUtils.JSON_MAPPER.readTree(text);
        }

        if(mode==BodyType.JSON
                &&streaming
                &&detectedMode!=BodyType.JSON) {
            // For streamed text the first byte refines the guess: '[' or '{' means JSON, '<' means
            // XML, otherwise delimiter sniffing may mark it CSV.
            if(detectedMode==BodyType.TEXT) {
                byte firstbyte = this.body.getLength()==0
                        ?0:this.body.getBytes(1)[0];
                switch(firstbyte) {
                case '[':
                case '{':
                    this.detectedMode = BodyType.JSON;
                    break;
                case '<':
                    this.detectedMode = BodyType.XML;
                    break;
                default:
                    if(isDelimitedText(body))
                        this.detectedMode = BodyType.CSV;
                }
            }
            switch(detectedMode) {
            case HTML:
                // HTML is parsed immediately even in streaming mode.
                return HtmlParser.parseDocument(this.body);
            case XML:
                // Buffer the body in memory and continue as JSON
                body = new CachedResponseStream(
                        XmlConverter.readAll(body));
                // Because detectedMode is now JSON, getJson later parses the converted buffer as
                // JSON.
                this.detectedMode = BodyType.JSON;
                return null;
            case JSON:
                return null;
            case YAML:
                return parseYaml(this.body);
            default:
                break;
            }
        }

        // Streamed CSV requested as JSON is parsed in full, reserialised to JSON bytes and swapped
        // in as the body; the try block closes the original stream.
        if(mode.getResolvedMode()==BodyType.JSON
                && streaming) {
            if(detectedMode==BodyType.CSV) {
                // Convert stream to memory
                try(CachedResponseStream stream = this.body) {
                    byte[] data = JsonSerializer.toBytes(
                            new CsvParser().parse(this.body, charset));
                    this.body = new CachedResponseStream(data);
                    this.detectedMode = BodyType.JSON;
                }
                return null;
            }
        }

        // If we get to here, we have a mess.

        String method = request.getMethod()+' '+request.getURI().toString();
        try {
            if(text==null)
                text = readTextSample(this.body, 2048, charset).get(0).asText();
            else
                text = text.substring(0,Math.min(text.length(),2048));
        } catch(IOException e) {
            // If the body cannot be read, the exception message takes the place of the sample.
            text = e.getMessage();
        }
        // Stored, not thrown: callers must check getException. ERROR mode is reported as AUTO, and
        // a missing detected mode as ERROR.
        exception = ExceptionFactory.newException(
                9939,
                new Object[]{
                mode==BodyType.ERROR?BodyType.AUTO.toString():mode.toString(),
                detectedMode==null?BodyType.ERROR.toString():detectedMode.toString(),
                method,
                text});
        return EMPTY_NODE;
    }

    /**
     * Scans up to the first 1024 bytes and returns true if a comma, pipe, tab, colon or semicolon
     * occurs before any line break. For example, "a,b\n" gives true, while "abc\nd,e" gives false.
     */
    private static boolean isDelimitedText(CachedResponseStream stream) {
        byte[] bytes = stream.getBytes(1024);
        byte[] delim = ",|\t:;".getBytes(StandardCharsets.US_ASCII);
        for(byte b : bytes)
            if(b=='\n' || b=='\r')
                return false;
            else for(byte c : delim)
                if(c==b)
                    return true;
        return false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public PhoenixException getException() {
        return exception;
    }

    /**
     * Used by getJson for deferred parsing. HTML and YAML need their optional parsers; without
     * them they fall into the error branch, which quotes up to 1024 bytes of body.
     */
    private static JsonNode parseAs(CachedResponseStream response,
            Charset charset, BodyType type)
            throws IOException {
        if(type==BodyType.HTML && HtmlParser.isEnabled()) {
            return HtmlParser.parseDocument(response);
        } else if(type==BodyType.YAML && JsonStreamReader.isAvailable()) {
            return parseYaml(response);
        } else switch(type) {
        case CSV:
            return new CsvParser().parse(response, charset);
        case JSON:
            return StringUtils.JSON_MAPPER.readTree(response);
        case TEXT:
            return readTextSample(response, 0, charset);
        case XML:
            return parseXml(response);
        case HTML:
        case YAML:
            throw ExceptionFactory.newException(9611, new Object[]{type.toString(),
                    new String(response.getBytes(1024), charset)});
        default:
            throw ExceptionFactory.newException(9611, new Object[]{type.toString()});
        }

    }

    /**
     * These matchers compare the lowercased media type, without parameters, against a regex that
     * must match the whole string.
     */
    private boolean isText() { return matchesContentType(
            "text/.*|application/(javascript|rtf)"); }
    private boolean isCsv() { return matchesContentType(
            "text/csv"); }
    /**
     * Accepts application/json and variants with a prefix or suffix, e.g. application/vnd.api+json
     * or application/json-seq.
     */
    private boolean isJSON() { return matchesContentType(
            "application/([-+.0-9a-zA-Z]+[+-.])?json([+-.][-+.0-9a-zA-Z]+)?"); }
    private boolean isYaml() { return matchesContentType(
            "(application|text)/(x-)?yaml"); }
    private boolean isHtml() { return matchesContentType(
            "text/html"); }
    private boolean isXml() { return matchesContentType(
            "(application|text)/xml"); }
    private boolean isProtobuf() { return matchesContentType(
            "application/(x-)?protobuf"); }

    private boolean matchesContentType(String pattern) {
        String compare = getContentType();
        // No Content-Type header means no match.
        return compare!=null?compare.toLowerCase().matches(pattern):false;
    }

    /**
     * Returns only the media type of the first element; e.g. "text/csv; charset=UTF-8" gives
     * "text/csv".
     */
    public String getContentType() {
        if(this.contentTypeHeader!=null){
            HeaderElement[] elements = contentTypeHeader.getElements();
            if(elements.length>0)
                return elements[0].getName();
        }
        return null;
    }

    /**
     * An unknown or unsupported charset name is ignored, and the default charset is used instead.
     */
    private Charset parseCharset() {
        if(this.contentTypeHeader!=null){
            HeaderElement[] elements = this.contentTypeHeader.getElements();
            if(elements.length>0) {
                NameValuePair parameter = elements[0].getParameterByName("charset");
                if(parameter!=null) try {
                    return Charset.forName(parameter.getValue());
                } catch(Exception x) {
                }
            }
        }
        return StringUtils.DEFAULT_CHARSET;
    }

    /**
     * Checks Retry-After, then X-Ratelimit-Reset, then X-Rate-Limit-Time-Reset-Ms; the first
     * header present decides, even when its value yields 0.
     */
    private static long computeRetryDelay(HttpResponse response) {
        Header retryHeader = response.getFirstHeader("Retry-After");
        if(retryHeader!=null) {
            int secs = StringUtils.parseNumber(retryHeader.getValue());
            // A non-negative number is taken as seconds; any other value is tried as an HTTP date.
            if(secs>=0) {
                // Delays of an hour or more are discarded: 7200 gives 0, while 30 gives 30000 ms.
                if(secs<0 | secs>=3600)
                    secs = 0;
                return 1000L * secs;
            } else {
                Date retryDate = DateUtils.parseDate(retryHeader.getValue());
                if(retryDate==null)
                    return 0;
                // A date already in the past clamps to 0.
                return Math.max(0, retryDate.getTime() - System.currentTimeMillis());
            }
        }
        retryHeader = response.getFirstHeader("X-Ratelimit-Reset");
        if(retryHeader!=null) {
            // Read as epoch seconds; e.g. a reset five seconds ahead gives about 5000 ms.
            return Math.max(0, 1000L * StringUtils.parseNumber(retryHeader.getValue())
                    - System.currentTimeMillis());
        }
        retryHeader = response.getFirstHeader("X-Rate-Limit-Time-Reset-Ms");
        if(retryHeader!=null) {
            // This header is already in milliseconds and is returned as is.
            return StringUtils.parseNumber(retryHeader.getValue());
        }
        return 0;
    }

    /**
     * Parse the HTTP response body as data encoded in URL format.
     *
     * @return An object mapping each parameter name to its value.
     * @throws IOException read error
     */
    private JsonNode parseFormBody() throws IOException {
        // Decodes the whole body to text, then splits it into name=value pairs; for a repeated
        // name, put keeps the last value.
        List<NameValuePair> list = URLEncodedUtils.parse(
                StringUtils.toText(
                        StringUtils.readBytes(this.body, null)),
                StringUtils.DEFAULT_CHARSET);
        ObjectNode map = new ObjectNode(StringUtils.JSON_MAPPER.getNodeFactory());
        for(NameValuePair nvp : list) {
            map.put(nvp.getName(), nvp.getValue());
        }
        StringUtils.closeQuietly(this.body);
        return map;
    }

    /**
     * Wraps the text read from the stream, up to limit, in a one-element array; closing the reader
     * also closes the stream.
     */
    private static ArrayNode readTextSample(InputStream response,
            int limit, Charset charset) throws IOException {
        ArrayNode rows = StringUtils.JSON_MAPPER.createArrayNode();
        InputStreamReader reader = new InputStreamReader(response, charset);
        rows.add(StringUtils.readString(reader, limit));
        StringUtils.closeQuietly(reader);
        return rows;
    }

    /**
     * Parses the HTTP response body as line-delimited text.
     *
     * Line 1 represents the first data row in the output.
     *
     * @return A line-delimited JSON array of rows. Each row
     *         represents a line from the input, represented as a string.
     * @throws IOException read error
     */
    private ArrayNode readLines() throws IOException {
        // Skips blank and whitespace-only lines, but keeps the surrounding whitespace of the other
        // lines.
        ArrayNode rows = StringUtils.JSON_MAPPER.createArrayNode();
        try(BufferedReader br = new BufferedReader(
                new InputStreamReader(this.body, this.charset));) {
            String line;
            while((line=br.readLine())!=null){
                if(line.trim().length()>0)
                    rows.add(line);
            }
        }
        return rows;
    }

    /**
     * The input is closed even if reading fails.
     */
    private static JsonNode parseYaml(InputStream content) {
        try {
            return new JsonStreamReader().read(content);
        } finally {
            StringUtils.closeQuietly(content);
        }
    }

    /**
     * StAX and factory failures are rethrown as IOException, so callers only handle one exception
     * type.
     */
    private static JsonNode parseXml(InputStream content) throws IOException {
        try {
            return buildXmlTree(AbstractDataAdapter.newXMLInputFactoryInstance().createXMLStreamReader(content));
        } catch (XMLStreamException ex) {
            throw new IOException(ex);
        } catch (FactoryConfigurationError ex) {
            throw new IOException(ex);
        } finally {
            StringUtils.closeQuietly(content);
        }
    }

    private static JsonNode buildXmlTree(XMLStreamReader xsr) throws XMLStreamException {
        XmlNode top = new XmlNode();
        XmlNode node = top;
        loop: while(true) {
            switch(xsr.next()) {
            case XMLStreamConstants.START_ELEMENT:
                node = node.addChild(xsr.getPrefix(), xsr.getLocalName(), null);
                for(int i=0; i<xsr.getAttributeCount(); i++) {
                    // Attribute children take the enclosing element's namespace prefix.
                    node.addChild(xsr.getPrefix(),
                            '@'+xsr.getAttributeLocalName(i),
                            xsr.getAttributeValue(i));
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                node = node.parent;
                break;
            case XMLStreamConstants.CDATA:
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
                node.addChild(null, "#text", xsr.getText());
                break;
            case XMLStreamConstants.END_DOCUMENT:
                break loop;
            }
        }
        return top.toJsonNode();
    }

    public String getEtag() {
        return this.etag;
    }

    public boolean isTtlBased() {
        return this.ttlBased;
    }
    /**
     * Responses with an ETag never expire by time; other responses expire once time passes
     * expiresAt.
     */
    public boolean isExpired(long time) {
        return etag==null && expiresAt<time;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getLength() {
        return this.body.getLength();
    }

    public void logTo(LogBuilder log, boolean replay) {
        log.addSection("RAW");
        // A replay requests length -1 instead of the 200-byte sample used otherwise.
        int length = replay?-1:200;
        byte[] bytes = this.body.getBytes(length);
        log.addLogPair("raw",
                StringUtils.formatBytes(bytes, bytes.length));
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
        return duration;
    }

    public JsonNode getJson() {
        // Parses only once, for streaming responses, working on a copy of the body and using
        // detectedMode; the result is cached in parsedTree.
        if(streaming && parsedTree==null) try {
            parsedTree = parseAs(body.copy(), charset, detectedMode);
        } catch(IOException e) {
            // Wraps IO failures with ExceptionFactory.ioException, so callers do not handle
            // IOException.
            throw ExceptionFactory.ioException(e);
        }
        return parsedTree;
    }

    public BodyType getResolvedMode() {
        return this.resolvedMode;
    }

    public CachedResponseStream getBody() {
        return this.body;
    }

    public XMLStreamReader newXmlReader() throws XMLStreamException {
        // Reads straight from the live body stream, not from a copy.
        return AbstractDataAdapter.newXMLInputFactoryInstance().createXMLStreamReader(body);
    }

    public long getSize() {
        // Unlike getLength, this handles a null body and reports 0.
        return this.body==null?0:this.body.getLength();
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(protocolVersion);
        builder.append(' ');
        builder.append(statusCode);
        builder.append(' ');
        if(reasonPhrase!=null) {
            builder.append(reasonPhrase);
        }
        return builder.toString();
    }

    public void markConsumed() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public Charset getCharset() {
        return charset;
    }

}
