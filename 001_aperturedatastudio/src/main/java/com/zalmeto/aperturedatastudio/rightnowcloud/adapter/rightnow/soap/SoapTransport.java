/*
 * Builds SOAP request envelopes with a StAX writer into one shared byte buffer, posts them through
 * Apache HttpClient, and turns each reply into either a positioned StAX reader or a byte array cut
 * out of a multipart MTOM response. A caller first calls beginEnvelope and writes the operation's
 * body elements into the writer it returns. It then calls invoke, which closes the envelope, sends
 * it through postRequest and, for XML replies, checks the envelope, header and body before
 * returning. The buffer holds the request until the response is read into it, and the state field
 * records which one it holds so the optional file logging can name the file and decompress it. A
 * session token and a wait time taken from each response header are stored on the connection
 * settings and read back when the next request header is written.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowConnectionSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BlobBuffer;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.DebugLogBuilder;
import com.zalmeto.aperturedatastudio.rightnowutil.ByteSearcher;
import com.zalmeto.aperturedatastudio.rightnowutil.ByteUtils;
import com.zalmeto.aperturedatastudio.rightnowutil.CallStatistics;
import com.zalmeto.aperturedatastudio.rightnowutil.JvmInfo;
import com.zalmeto.aperturedatastudio.rightnowutil.MessageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * Contains the logic for invoking a SOAP call:
 * <ol>
 * <li>Create a StAX stream writer for the request and a reader for the response
 * <li>Post the request and handle plain, compressed and MTOM responses
 * </ol>
 * When soap logging is enabled the SOAP messages are also written to files
 * so that the SOAP envelopes can be inspected.
 */
public class SoapTransport {

    private static String revision = "$Revision$";


    private static final String XML_CONTENT_TYPE = "text/xml;charset=UTF-8";

    private static final String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";

    private static final String MULTIPART_RELATED_TYPE = "multipart/related";

    /**
     * Public constant; within this class nothing reads it.
     */
    public static final int MAX_RETRY_DELAY = 1000;

    public static final int MAX_MESSAGE_BYTES = 500000;

    /**
     * Factories come from the adapter so that requests and responses use the adapter's StAX
     * configuration; one of each serves every call made by this transport.
     */
    public final XMLOutputFactory xmlOutputFactory =
            AbstractCloudAdapter.newXmlOutputFactory();

    final XMLInputFactory xmlInputFactory =
            AbstractCloudAdapter.newXmlInputFactory();

    final Logger logger;

    final RightNowErrorFactory context;

    /**
     * Sent both as the User-Agent HTTP header and as the AppID element of the ClientInfoHeader.
     */
    private String appId;

    // buffer holds either the request or the response
    private final BlobBuffer buffer = new BlobBuffer(16384);

    // offset of the masked password in the request buffer; the real
    // password is copied there after the request has been logged
    private int passwordOffset = -1;

    // asterisks of the password's length, written in place of the password
    // when soap logging is enabled
    private String maskedPassword;

    /**
     * Moves from UNKNOWN (set in beginEnvelope and right after execute) to REQUEST while sending,
     * then to COMPRESSED_RESPONSE or UNCOMPRESSED_RESPONSE once the Content-Encoding is known.
     * writeBufferAsSoapFile, readResponseSnippet and the MTOM path decide from it whether to
     * gunzip the buffer.
     */
    ResponseState state = ResponseState.UNKNOWN;

    /**
     * Created in beginEnvelope over the buffer's output stream and closed in invoke, so a writer
     * belongs to exactly one request.
     */
    private XMLStreamWriter xmlWriter;

    public CallStatistics stats = new CallStatistics();

    /**
     * Incremented once per postRequest, including calls that end in an error, and reported as
     * WSCallCount in the CONFIG logs.
     */
    private int callCount;

    final DebugLogBuilder debugLog = new DebugLogBuilder();

    /**
     * Built once in the constructor and shared by every call; postRequest changes its timeout
     * parameters before each execute.
     */
    final DefaultHttpClient httpClient;

    private ServiceOperation operation;

    /**
     * A fresh random UUID for every envelope, set in writeSoapHeader; it names the request and
     * response log files, so each pair shares one id.
     */
    private String messageId;

    URI endpointUri;

    String endpointText;

    static final int BUFFER_SIZE = 1024;

    // limit the length of the HTTP error message

    static final int MAX_LOG_LENGTH = 500;

    private boolean mtomEnabled;

    /**
     * Decides which of getXmlReader and getMtomData may be called after a request; exactly one of
     * them succeeds after a completed postRequest.
     */
    private boolean mtomResponse = false;

    private boolean returnRawResults;

    private XMLStreamReader xmlReader;

    /**
     * Holds the payload copied out of an MTOM response; it is set to null for plain XML responses.
     */
    private byte[] mtomData;

    // 'application/xop+xml'
    private static final byte[] APP_XOP_XML_BYTES = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 120, 111,
            112, 43, 120, 109, 108
    };

    // '--'
    private static final byte[] DASHES_BYTES = {45, 45};

    // 'content-type: '
    private static final byte[] CONTENT_TYPE_HEADER_BYTES = {
            99, 111, 110, 116, 101, 110, 116, 45, 116, 121, 112, 101, 58, 32
    };

    // '\r\n'
    private static final byte[] CRLF_BYTES = {13, 10};

    // '\r\n\r\n'
    private static final byte[] DOUBLE_CRLF_BYTES = {13, 10, 13, 10};

    private static final String BOUNDARY_PREFIX = "boundary=";

    /**
     * Together with the three fields below, starts at -1 and is only read or written through the
     * public accessors in this class.
     */
    private int nextRequestAfter = -1;

    private int backoffMillis = -1;

    private int readTimeout = -1;

    private int connectTimeout = -1;

    /**
     * @param context
     * @param settings
     * @throws SchemaException if the endpoint URL is invalid or the HTTP
     * client cannot be created.
     */
    public SoapTransport(
            RightNowErrorFactory context,
            RightNowConnectionSettings settings)
            throws SchemaException {
        // The logger comes from the error factory, so transport logs go to the same logger as that
        // factory.
        this.context = context;
        this.logger = context.logger;
        this.appId = settings.getSoapAppId();

        httpClient = createHttpClient(context, settings);

        String proxyHost = settings.getProxyHost();
        int proxyPort = settings.getProxyPort();

        // A proxy is configured only when the host is non-empty and the port is non-zero; a port
        // of 0 disables the proxy even if a host is given.
        if ((proxyHost != null) &&
                (proxyHost.length() != 0) &&
                (proxyPort != 0)) {

            String userName = settings.getProxyUser();
            String password = settings.getProxyPassword();

            // Proxy authentication is registered only when both user name and password are
            // non-empty. Otherwise the proxy is used without credentials.
            if ((userName != null) && (userName.length() != 0) &&
                    (password != null) && (password.length() != 0)) {
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(proxyHost, proxyPort),
                        new UsernamePasswordCredentials(userName, password));
            }

            // The parameter name is HttpClient's default-proxy route setting, so every request
            // from this client goes through the proxy.
            HttpHost proxy = new HttpHost(
                    proxyHost, proxyPort);
            httpClient.getParams().setParameter(
                    "http.route.default-proxy", proxy);
        }

        // the login url is used for all SOAP transactions
        endpointText = settings.getLoginUrl();
        try {
            endpointUri = new URI(endpointText);
        } catch (URISyntaxException e) {
            // A malformed login URL fails here, so a transport object never exists without a
            // usable endpoint URI.
            throw ErrorFactory.create(40, e);
        }

        // masked password with one character per byte of the escaped UTF-8 password
        char[] buffer = new char[escapedUtf8(settings.getPassword()).length];
        // Example: a password a&b escapes to a&amp;b, which is 7 bytes, so the mask is 7
        // asterisks. A password é is 2 bytes in UTF-8, so its mask is 2 asterisks. The mask length
        // has to match the bytes copied over it in postRequest.
        Arrays.fill(buffer, '*');
        maskedPassword = new String(buffer);

        mtomEnabled = settings.isMtomSupport();
        returnRawResults = settings.isReturnRawResults();
    }

    /**
     * Creates the shared client with a connect timeout and a read timeout of 180000 ms (three
     * minutes) each. On Java 1.8 or later it uses the default client. Older JVMs get a pooled
     * connection manager whose only registered scheme is https on port 443, backed by an SSL
     * context of the configured protocol.
     */
    private final DefaultHttpClient createHttpClient(
            RightNowErrorFactory context,
            RightNowConnectionSettings settings)
            throws SchemaException {

        DefaultHttpClient httpClient = null;

        float javaVersion = JvmInfo.getJavaVersion();

        final int SO_TIMEOUT_CONNECTION_TIMEOUT = 180000;
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, SO_TIMEOUT_CONNECTION_TIMEOUT);
        httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT, SO_TIMEOUT_CONNECTION_TIMEOUT);
        if (javaVersion >= 1.8F) {
            httpClient = new DefaultHttpClient(httpParams);
        } else {
            try {
                // JVMs before 1.8 get an explicit SSL context,
                // TLSv1.2 unless another protocol is configured

                String cryptoProtocolVersion = settings.getCryptoProtocolVersion();
                if (cryptoProtocolVersion == null || cryptoProtocolVersion.trim().equals(""))
                    cryptoProtocolVersion = "TLSv1.2";
                SSLContext sc = SSLContext.getInstance(cryptoProtocolVersion);

                // Null key managers, trust managers and random source make JSSE fall back to its
                // defaults, so only the protocol version is chosen here.
                sc.init(null, null, null);

                SSLSocketFactory sf = new SSLSocketFactory(sc);

                final Scheme httpScheme = new Scheme("https", 443, sf);
                final SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(httpScheme);

                PoolingClientConnectionManager connectionManager =
                        new PoolingClientConnectionManager(schemeRegistry);

                httpClient = new DefaultHttpClient(
                        connectionManager, httpParams);

            } catch (Exception e) {
                // Any failure while setting up SSL (an unknown protocol name, for example) is
                // wrapped by the error factory as a data error.
                throw context.dataError(e);
            }
        }
        return httpClient;

    }

    /**
     * Starts a new request: writes the SOAP Envelope and Header (through writeSoapHeader), opens
     * the Body and the operation element, and declares the default messages namespace plus the ns2
     * to ns5 prefixes on it. The returned writer is left inside the operation element so the
     * caller can add its content. invoke later closes the operation, Body and Envelope elements in
     * that order.
     */
    final XMLStreamWriter beginEnvelope(
            RequestContext requestContext,
            ServiceOperation operation)
            throws SchemaException, XMLStreamException {

        // Kept so that postRequest can send it as SOAPAction and invoke can compare it with the
        // response element name.
        this.operation = operation;
        state = ResponseState.UNKNOWN;
        OutputStream outputStream = buffer.outputStream();

        this.xmlWriter = xmlOutputFactory.createXMLStreamWriter(
                outputStream, "UTF-8");

        xmlWriter.writeStartElement(
                "soap",
                "Envelope",
                "http://schemas.xmlsoap.org/soap/envelope/");

        xmlWriter.writeNamespace(
                "soap",
                "http://schemas.xmlsoap.org/soap/envelope/");

        xmlWriter.writeStartElement(
                "soap",
                "Header",
                "http://schemas.xmlsoap.org/soap/envelope/");

        // Must run inside the open Header element: writeSoapHeader writes its elements straight
        // into the same writer.
        writeSoapHeader(requestContext, operation);

        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement(
                "soap",
                "Body",
                "http://schemas.xmlsoap.org/soap/envelope/");

        // The operation's string form is the element's local name, so it must be a valid XML name.
        xmlWriter.writeStartElement(operation.toString());
        xmlWriter.writeDefaultNamespace(
                "urn:messages.ws.rightnow.com/v1_4");

        xmlWriter.writeNamespace(
                "ns2",
                "urn:generic.ws.rightnow.com/v1_4");

        xmlWriter.writeNamespace(
                "ns3",
                "urn:base.ws.rightnow.com/v1_4");

        xmlWriter.writeNamespace(
                "ns4",
                "urn:metadata.ws.rightnow.com/v1_4");

        xmlWriter.writeNamespace(
                "ns5",
                "urn:faults.ws.rightnow.com/v1_4");

        return xmlWriter;
    }

    /**
     * Sends the buffered request and reads the whole reply back into the same buffer. Replies that
     * are neither multipart/related nor the exact XML or HTML content type raise error 179.
     * Non-XML replies with a status outside 200 to 202 raise error 166. Returns true for an MTOM
     * reply after filling mtomData, or false after creating xmlReader over the (possibly gzipped)
     * XML. The many locals start at 0, -2 or null so the finally block can log them whichever step
     * failed.
     */
    private final boolean postRequest(
            RequestContext requestContext,
            URI postUri,
            boolean compress)
            throws SchemaException, XMLStreamException {

        state = ResponseState.REQUEST;
        boolean success = false;
        int statusCode = 0;
        String statusReason = null;
        String contentType = null;
        InputStream inputStream = null;
        long contentLength = 0;
        int deflateBytes = 0;

        String contentEncodingValue = null;
        int requestBytesSize = 0;
        int responseBufferBytes = 0;

        // -2 marks "not computed" in the FINEST log, as distinct from the -1 that a failed byte
        // search produces.
        int dataStartMtomIndex = -2;
        int dataEndMtomIndex = -2;
        boolean missingFinalBoundary = false;
        int returnDataSize = -2;
        byte[] messageBuffer = null;
        byte[] mimeBoundaryPattern = null;

        boolean invalidArraySize = false;

        callCount++;
        requestContext.reset();

        // Runs before anything is sent, so an adapter in an invalid state fails without a network
        // call.
        requestContext.getAdapter().validate();
        RightNowConnectionSettings parser = requestContext.getObjectParser();
        boolean debug = parser.getLogSoap() > 0;

        HttpPost httpPost = new HttpPost(postUri);

        try {

            // Only in SOAP-log mode: the buffer still holds the masked password while the request
            // file is written. The escaped UTF-8 password is then copied over the mask at
            // passwordOffset, so the bytes that are sent carry the real password. This depends on
            // writeSoapHeader having set passwordOffset and on the mask and password having the
            // same byte length.
            if (debug) {
                writeBufferAsSoapFile(requestContext);
                byte[] intermediateReqest = buffer.bytes();
                byte[] passwordBytes = escapedUtf8(parser.getPassword());
                System.arraycopy(
                        passwordBytes,
                        0,
                        intermediateReqest,
                        passwordOffset,
                        passwordBytes.length);
            }

            httpPost.addHeader("Content-Type", XML_CONTENT_TYPE);
            httpPost.addHeader("SOAPAction", operation.toString());
            httpPost.addHeader("User-Agent", appId);

            // Compression is requested only for compress mode 1. The server may still answer
            // uncompressed, which is why the response encoding is checked below.
            if ((parser.getCompressMode() == 1)) {
                httpPost.addHeader("Accept-Encoding", "gzip");
            }

            requestBytesSize = buffer.size();
            httpPost.setEntity(new ByteArrayEntity(
                    buffer.bytes(),
                    0,
                    requestBytesSize));

            // Logged before execute, so a hanging or failing request still leaves a record of what
            // was sent.
            if (logger.isLoggable(
                    Level.CONFIG)) {

                debugLog.line(
                        "SoapRequest"
                                + "-------------------------------------------------------\n");
                debugLog.header("HTTP Request");

                debugLog.field("WSCallCount", callCount);
                debugLog.field("Content-Type", XML_CONTENT_TYPE);
                debugLog.field("SOAPAction", operation.toString());
                if (messageId != null) {
                    debugLog.field("uuid", messageId);
                }
                debugLog.field("postUri", postUri.toString());
                debugLog.end();
                logger.logp(
                        Level.CONFIG,
                        logger.getName(),
                        "postRequest",
                        debugLog.toString());

            }

            // These parameters belong to the shared client, so the values set here stay in effect
            // for later calls until the next request sets them again.
            final int SO_TIMEOUT = parser.getTimeoutMillisValue();
            HttpParams newOneOffHttpClintParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(newOneOffHttpClintParams, SO_TIMEOUT);
            HttpConnectionParams.setSoTimeout(newOneOffHttpClintParams, SO_TIMEOUT);

            HttpResponse resp = httpClient.execute(httpPost);
            // Reset while the response headers are being examined; the state is set to one of the
            // response states right below.
            state = ResponseState.UNKNOWN;

            HttpEntity entity = resp.getEntity();
            StatusLine status = resp.getStatusLine();
            Header header = resp.getFirstHeader("Content-Type");

            Header headerEncoding = resp.getFirstHeader("Content-Encoding");
            if (headerEncoding != null)
                contentEncodingValue = headerEncoding.getValue();

            // Only a Content-Encoding of gzip, in any letter case, counts as compressed; a missing
            // header or any other value is treated as uncompressed.
            state
                    = ((contentEncodingValue != null)
                    && (contentEncodingValue.equalsIgnoreCase("gzip")))
                    ? ResponseState.COMPRESSED_RESPONSE
                    : ResponseState.UNCOMPRESSED_RESPONSE;

            statusCode = status.getStatusCode();
            statusReason = status.getReasonPhrase();

            // Without a Content-Type header or a body there is nothing to classify, so the call
            // fails with the status code and reason appended to the message. Setting compress
            // makes the finally block release the connection.
            if (header == null || entity == null) {
                compress = true;
                throw context.customError("HY000", 10014, "Could not send Message." + String.valueOf(statusCode)
                        + statusReason);
            }

            contentType = header.getValue();
            contentLength = entity.getContentLength();

            inputStream = entity.getContent();
            // From here on the buffer holds the response, not the request; the request bytes are
            // replaced.
            buffer.readFrom(inputStream);
            inputStream.close();
            inputStream = null;

            responseBufferBytes = buffer.size();

            // At this point state is one of the response states, so the file gets the _response
            // suffix and a gzipped body is decompressed before it is written.
            if (debug) {
                writeBufferAsSoapFile(requestContext);
            }

            mtomResponse = false;

            // A multipart/related type anywhere in the header marks MTOM. Otherwise only the exact
            // XML or HTML content types (ignoring case) are accepted, and anything else is
            // reported with up to 1024 bytes of the body.
            if (contentType.contains(MULTIPART_RELATED_TYPE)) {
                mtomResponse = true;
            } else if (!contentType.equalsIgnoreCase(XML_CONTENT_TYPE)
                    && !contentType.equalsIgnoreCase(HTML_CONTENT_TYPE)) {
                compress = true;
                String contentTypeSnippet = readResponseSnippet(requestContext);
                logger.config(contentTypeSnippet);
                String msg = "\nContentType: "
                        + contentType
                        + "\nResponse: ";

                msg += contentTypeSnippet;

                throwHttpError(
                        statusCode,
                        statusReason,
                        msg,
                        179);
            }

            // Reached by MTOM and HTML replies as well. Any content type other than the exact XML
            // one fails unless the status is 200, 201 or 202. An XML reply with an error status
            // continues, so a SOAP Fault in it can be parsed by invoke.
            if (!contentType.equalsIgnoreCase(XML_CONTENT_TYPE)
                    && ((statusCode < HttpStatus.SC_OK)
                    || (statusCode > HttpStatus.SC_ACCEPTED))) {

                compress = true;
                String contentTypeSnippet = readResponseSnippet(requestContext);
                logger.config(contentTypeSnippet);

                throwHttpError(
                        statusCode,
                        statusReason,
                        contentTypeSnippet,
                        166);
            }

            if (mtomResponse) {
                messageBuffer = buffer.bytes();
                int messageLength = responseBufferBytes;
                // MTOM parts are located by byte search, so a gzipped reply is first fully
                // decompressed into a separate array. The XML path further down streams through a
                // GZIPInputStream instead.
                if (state == ResponseState.COMPRESSED_RESPONSE) {
                    messageBuffer = gunzipBuffer();
                    messageLength = messageBuffer.length;
                }

                ByteSearcher searcher = new ByteSearcher();
                xmlReader = null;

                int nextLevelStartOfXop = -1;
                int finalDataSize;
                // Example: for the type multipart/related; boundary="abc"; start="x", the start
                // index points just after boundary=, the end index is the next semicolon, trimming
                // gives "abc", the quotes are removed and the pattern becomes --abc. Without a
                // following semicolon the boundary runs to the end of the header.
                int mimeBoundaryStart = contentType.indexOf(BOUNDARY_PREFIX)
                        + BOUNDARY_PREFIX.length();
                int mimeBoundaryEnd = contentType.indexOf(';', mimeBoundaryStart);
                if (-1 == mimeBoundaryEnd) {
                    mimeBoundaryEnd = contentType.length();
                }
                String mimeBoundary = contentType.substring(mimeBoundaryStart,
                        mimeBoundaryEnd).trim();
                if (mimeBoundary.length() > 1 && mimeBoundary.startsWith("\"") && mimeBoundary.endsWith("\"")) {
                    mimeBoundary = mimeBoundary.substring(1, mimeBoundary.length() - 1);
                }
                mimeBoundaryPattern = ByteUtils.concat(DASHES_BYTES, mimeBoundary.getBytes());
                // The data start is taken to lie just past the first content-type header bytes.
                // The header line ends at the first double CRLF after that point.
                dataStartMtomIndex = searcher.find(messageBuffer,
                        CONTENT_TYPE_HEADER_BYTES, 0) + CONTENT_TYPE_HEADER_BYTES.length;
                dataEndMtomIndex = searcher.find(messageBuffer,
                        DOUBLE_CRLF_BYTES, dataStartMtomIndex);
                // an XOP root part is skipped, the data follows in the next part
                if (-1 != searcher.find(messageBuffer, APP_XOP_XML_BYTES,
                        dataStartMtomIndex, dataEndMtomIndex)) {
                    nextLevelStartOfXop = searcher.find(messageBuffer,
                            mimeBoundaryPattern,
                            dataEndMtomIndex + DOUBLE_CRLF_BYTES.length)
                            + mimeBoundaryPattern.length;
                    nextLevelStartOfXop = searcher.find(messageBuffer,
                            DOUBLE_CRLF_BYTES, nextLevelStartOfXop)
                            + DOUBLE_CRLF_BYTES.length;
                    dataStartMtomIndex = nextLevelStartOfXop;
                } else {
                    dataStartMtomIndex = dataEndMtomIndex + DOUBLE_CRLF_BYTES.length;
                }
                // The payload ends two bytes (the CRLF) before the next boundary. When no boundary
                // follows, find's -1 gives -3, which falls below zero, so the payload runs to the
                // end of the message and missingFinalBoundary is recorded for the FINEST log.
                dataEndMtomIndex = searcher.find(messageBuffer,
                        mimeBoundaryPattern, dataStartMtomIndex) - CRLF_BYTES.length;
                if (dataEndMtomIndex < 0) {
                    dataEndMtomIndex = messageLength;
                    missingFinalBoundary = true;
                }
                returnDataSize = dataEndMtomIndex - dataStartMtomIndex;
                // A negative size (the end found before the start) is clamped to an empty payload
                // rather than failing the array allocation; invalidArraySize records it for the
                // log.
                if (returnDataSize < 0) {
                    returnDataSize = 0;
                    invalidArraySize = true;
                }
                finalDataSize = returnDataSize;

                mtomData = new byte[finalDataSize];
                System.arraycopy(messageBuffer, dataStartMtomIndex, mtomData, 0,
                        finalDataSize);

            } else {

                mtomData = null;

                // The XML reader streams straight from the buffer, decompressing gzip on the fly
                // with a 1024-byte buffer. invoke then reads the envelope from it.
                if (state == ResponseState.COMPRESSED_RESPONSE) {
                    int size = 1024;
                    GZIPInputStream uncompressStream = new GZIPInputStream(buffer.inputStream(), size);
                    xmlReader = xmlInputFactory.createXMLStreamReader(uncompressStream, "UTF-8");
                } else {
                    xmlReader = xmlInputFactory.createXMLStreamReader(buffer.inputStream(), "UTF-8");
                }
            }
            success = true;
        } catch (ClientProtocolException e) {
            throw context.clientProtocolError(e);
        } catch (IOException e) {
            throw context.ioError(e, false);
        } catch (MessageException e) {
            throw context.utilError(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    // ignore it
                }
            }
            // set when the response was rejected
            if (compress) {
                httpPost.releaseConnection();
            }

            // FINEST logging shows the MTOM search indices and sizes even when the call failed,
            // which helps locate a malformed multipart layout.
            if ((logger.isLoggable(Level.FINEST) && (mtomResponse))) {
                debugLog.line(
                        "MTOM Formatting"
                                + "-------------------------------------------------------"
                                + "\n");
                debugLog.header("HTTP Request");
                debugLog.field("missingFinalBoundary", missingFinalBoundary);
                debugLog.field("invalidArraySize", invalidArraySize);
                debugLog.field("dataStartMtomIndex", dataStartMtomIndex);
                debugLog.field("dataEndMtomIndex", dataEndMtomIndex);
                debugLog.field("returnDataSize", returnDataSize);
                if (null != messageBuffer) {
                    debugLog.field("messageBuffer", messageBuffer.length);
                } else {
                    debugLog.field("messageBuffer", "null");
                }
                if (null != mimeBoundaryPattern) {
                    debugLog.field("mimeBoundaryPattern.length",
                            mimeBoundaryPattern.length);
                } else {
                    debugLog.field("mimeBoundaryPattern.length", "null");
                }

                debugLog.end();
                logger.logp(
                        Level.FINEST,
                        logger.getName(),
                        "postRequest",
                        debugLog.toString());
            }

            // The response summary is logged in finally, so it also appears for failed calls, with
            // success false and whichever values had been collected by then.
            if (logger.isLoggable(
                    Level.CONFIG)) {

                debugLog.line(
                        "SoapResponse"
                                + "-------------------------------------------------------\n");
                debugLog.header("HTTP Response");

                debugLog.field("WSCallCount", callCount);
                debugLog.field("success", success);
                debugLog.field("Content-Type", contentType);
                if (contentEncodingValue != null) {
                    debugLog.field("contentEncoding", contentEncodingValue);
                }
                debugLog.field("SOAPAction", operation.toString());

                debugLog.field("statusCode", statusCode);
                if (statusReason != null) {
                    debugLog.field("statusReason", statusReason);
                }

                debugLog.field("contentLength", contentLength);

                debugLog.field("requestBytesSize", requestBytesSize);
                debugLog.field("responseBufferBytes", responseBufferBytes);

                if (messageId != null) {
                    debugLog.field("uuid", messageId);
                }
                if (deflateBytes != 0) {
                    debugLog.field("deflateBytes", deflateBytes);
                }
                debugLog.field("postUri", postUri.toString());
                debugLog.field("enableMTOMSupport", mtomEnabled);
                debugLog.field("isMTOMResponse", mtomResponse);
                debugLog.field("returnRawResults", returnRawResults);
                debugLog.end();
                logger.logp(
                        Level.CONFIG,
                        logger.getName(),
                        "postRequest",
                        debugLog.toString());
            }
        }
        return mtomResponse;
    }

    /**
     * Must follow beginEnvelope and the caller's body writing. The three end-element calls close
     * the operation element, Body and Envelope. For an MTOM reply it returns true at once, and the
     * caller reads getMtomData. Otherwise it checks Envelope, Header and Body, optionally reads
     * the access header, and leaves the reader on the first Body child, returning false.
     */
    final boolean invoke(RequestContext requestContext)
            throws SchemaException, XMLStreamException {

        // close envelope elements
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.flush();
        xmlWriter.close();

        if (postRequest(requestContext, endpointUri, false)) {
            return true;
        }

        // Each require fails with an XMLStreamException if the next event is not the expected
        // start tag, so any other event between these tags makes the response count as malformed.
        xmlReader.next();

        xmlReader.require(
                XMLStreamConstants.START_ELEMENT,
                "http://schemas.xmlsoap.org/soap/envelope/",
                "Envelope");

        xmlReader.next();

        xmlReader.require(
                XMLStreamConstants.START_ELEMENT,
                "http://schemas.xmlsoap.org/soap/envelope/",
                "Header");

        // Both branches leave the reader on the Header end tag, so the next() that follows always
        // moves towards the Body.
        if (requestContext.getObjectParser()
                .isAccessRequestHeader()) {

            readSoapHeader(requestContext);
        } else {
            skipElement(xmlReader);
        }
        xmlReader.next();
        xmlReader.require(
                XMLStreamConstants.START_ELEMENT,
                "http://schemas.xmlsoap.org/soap/envelope/",
                "Body");
        xmlReader.next();

        String localName = xmlReader.getLocalName();
        // A SOAP Fault in the body is parsed and thrown as an exception. Any element other than
        // the operation's expected response name is rejected too. On success the reader is left on
        // the response element's start tag for the caller.
        if (localName.equals("Fault")) {
            SoapFault fault = new SoapFault();
            fault.parseElement(xmlReader, requestContext);
            throw context.poorPerformanceError(fault);
        } else if (!localName.equals(operation.getResponseName())) {
            throw SoapElement.unexpectedElementException(localName);
        }
        return false;
    }

    /**
     * Reads the optional APIAccessResponseHeader. Token becomes the session id for later requests,
     * and NextRequestAfter is stored as the last access time while the expiry time is set to now.
     * writeSoapHeader later compares these two values to decide whether to wait. On return the
     * reader sits on the Header end tag, whether the header was empty or not.
     */
    private final void readSoapHeader(RequestContext requestContext)
            throws XMLStreamException {

        // the header may be empty
        if (xmlReader.next() != XMLStreamConstants.END_ELEMENT) {

            xmlReader.require(
                    XMLStreamConstants.START_ELEMENT,
                    "urn:messages.ws.rightnow.com/v1_4",
                    "APIAccessResponseHeader");

            xmlReader.next();

            xmlReader.require(
                    XMLStreamConstants.START_ELEMENT,
                    "urn:messages.ws.rightnow.com/v1_4",
                    "Token");

            requestContext.getObjectParser().setSessionId(SoapElement.readString(xmlReader, requestContext));

            xmlReader.require(
                    XMLStreamConstants.END_ELEMENT,
                    "urn:messages.ws.rightnow.com/v1_4",
                    "Token");

            xmlReader.next();

            xmlReader.require(
                    XMLStreamConstants.START_ELEMENT,
                    "urn:messages.ws.rightnow.com/v1_4",
                    "NextRequestAfter");

            // The element's long value is stored as is; writeSoapHeader compares it with a
            // millisecond difference, so it is treated as milliseconds there.
            long nextRequestAfter = SoapElement.readLong(xmlReader, requestContext);
            requestContext.getObjectParser().setLastAccessTime(nextRequestAfter);
            requestContext.getObjectParser().setExpiryTime(System.currentTimeMillis());

            xmlReader.require(
                    XMLStreamConstants.END_ELEMENT,
                    "urn:messages.ws.rightnow.com/v1_4",
                    "NextRequestAfter");

            xmlReader.next();

            xmlReader.require(
                    XMLStreamConstants.END_ELEMENT,
                    "urn:messages.ws.rightnow.com/v1_4",
                    "APIAccessResponseHeader");

            xmlReader.next();

            xmlReader.require(
                    XMLStreamConstants.END_ELEMENT,
                    "http://schemas.xmlsoap.org/soap/envelope/",
                    "Header");
        }

    }

    /**
     * Writes the buffer to RightNowSoapLogFiles/<messageId>_request.xml or _response.xml in the
     * working directory, decompressing gzipped responses first. Write errors are only logged at
     * CONFIG level, so file logging never fails a SOAP call.
     */
    private final void writeBufferAsSoapFile(RequestContext requestContext) {

        if (state == ResponseState.UNKNOWN) {
            return; // no request or response in the buffer
        }
        try {

            String dirName = "RightNowSoapLogFiles";
            File debugDir = new File(dirName);

            if (!debugDir.isDirectory()) {
                debugDir.mkdir();
            }

            // Any state other than REQUEST here is one of the two response states, so it gets the
            // _response suffix.
            String subString =
                    ((state == ResponseState.REQUEST) ? "_request"
                            : "_response");
            subString += ".xml";

            String fileName =
                    dirName + File.separator + messageId + subString;

            File file = new File(fileName);
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                if (state == ResponseState.COMPRESSED_RESPONSE) {
                    int size = BUFFER_SIZE;
                    GZIPInputStream uncompressStream =
                            new GZIPInputStream(buffer.inputStream(), size);

                    int bytesRead;
                    byte[] tempBuff = requestContext.readBytes(size);

                    // read returning 0 or -1 ends the loop, so the file holds everything
                    // decompressed up to that point.
                    do {
                        bytesRead =
                                uncompressStream.read(tempBuff, 0, tempBuff.length);
                        if (bytesRead > 0) {
                            outputStream.write(tempBuff, 0, bytesRead);
                        }
                    } while (bytesRead > 0);
                } else {
                    int bufferSize = buffer.size();
                    outputStream.write(buffer.bytes(), 0, bufferSize);
                }

                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            if (logger.isLoggable(
                    Level.CONFIG)) {
                logger.logp(
                        Level.CONFIG,
                        logger.getName(),
                        "writeBufferAsSoapFile",
                        "failed to log soap message",
                        e);
            }
        }
    }

    /**
     * The reader must be positioned on a START_ELEMENT. Nested start tags recurse, so the method
     * returns only at the matching end tag and leaves the reader there. For example, for
     * <a><b/></a> started at a, it returns on the end tag of a.
     */
    static void skipElement(XMLStreamReader reader)
            throws XMLStreamException {
        for (; ; ) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT) {
                return;
            }
            if (event == XMLStreamConstants.START_ELEMENT) {
                skipElement(reader);
            }
        }
    }

    /**
     * Writes the optional APIAccessRequestHeader with the session token, the ClientInfoHeader with
     * the app id, and a WS-Security UsernameToken with mustUnderstand set to 1 and a plain-text
     * password. In SOAP-log mode it writes the mask instead of the password and records where the
     * mask starts.
     */
    private final void writeSoapHeader(
            RequestContext requestContext,
            ServiceOperation soapOperation)
            throws XMLStreamException {

        messageId = UUID.randomUUID().toString();

        RightNowConnectionSettings parser = requestContext.getObjectParser();
        boolean debug = parser.getLogSoap() > 0;

        // Write Header Element

        if (parser.getSessionId() != null) {
            // Example: if the stored wait is 500 and the last response came 200 ms ago, timeSince
            // is 200, which is below 500, so the thread sleeps for the full 500 ms, not the
            // remaining 300. When 500 ms or more have passed there is no wait.
            long lastExchange = parser.getExpiryTime();
            long waitTime = parser.getLastAccessTime();
            long timeSince = System.currentTimeMillis() - lastExchange;

            if (timeSince < waitTime) {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // ignored
                }
            }

            // The access header is sent only after a session id has been received, so the first
            // request of a session carries credentials alone.
            xmlWriter.writeStartElement("APIAccessRequestHeader");
            xmlWriter.writeDefaultNamespace("urn:messages.ws.rightnow.com/v1_4");
            xmlWriter.writeStartElement("Token");
            xmlWriter.writeCharacters(parser.getSessionId());
            xmlWriter.writeEndElement(); // Token
            xmlWriter.writeEndElement(); // APIAccessRequestHeader
        }

        xmlWriter.writeStartElement("ClientInfoHeader");
        xmlWriter.writeDefaultNamespace("urn:messages.ws.rightnow.com/v1_4");
        xmlWriter.writeStartElement("AppID");
        xmlWriter.writeCharacters(appId);
        xmlWriter.writeEndElement(); // AppID
        xmlWriter.writeEndElement(); // ClientInfoHeader

        // UsernameToken

        xmlWriter.writeStartElement(
                "wsse",
                "Security",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        xmlWriter.writeNamespace(
                "wsse",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

        xmlWriter.writeNamespace(
                "wsu",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

        xmlWriter.writeAttribute(
                "soap",
                "http://schemas.xmlsoap.org/soap/envelope/",
                "mustUnderstand",
                "1");

        xmlWriter.writeStartElement(
                "wsse",
                "UsernameToken",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        xmlWriter.writeNamespace(
                "wsu",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        xmlWriter.writeAttribute(
                "wsu",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                "Id",
                "UsernameToken-1");

        xmlWriter.writeStartElement(
                "wsse",
                "Username",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        xmlWriter.writeCharacters(parser.getUserId());
        xmlWriter.writeEndElement(); // Username
        xmlWriter.writeStartElement(
                "wsse",
                "Password",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        xmlWriter.writeAttribute(
                "Type",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username"
                        + "-token-profile-1.0#PasswordText");

        if (!debug) {
            xmlWriter.writeCharacters(parser.getPassword());
        } else {
            // Flushing first makes buffer.size() count every byte the writer has produced so far.
            // The mask is all '*', one byte per character in UTF-8, so it spans as many bytes as
            // the escaped UTF-8 password.
            xmlWriter.flush();

            // remember where the masked password goes so that the real
            // one can be put in after the request has been logged
            // + 1 allows for the end of the opening tag
            passwordOffset = buffer.size() + 1;

            xmlWriter.writeCharacters(maskedPassword);
        }
        xmlWriter.writeEndElement(); // Password
        xmlWriter.writeEndElement(); // UsernameToken
        xmlWriter.writeEndElement(); // Security
    }

    public int getCallCount() {
        return callCount;
    }

    public boolean isMtomEnabled() {
        return mtomEnabled;
    }

    public boolean isReturnRawResults() {
        return returnRawResults;
    }

    public void setReturnRawResults(boolean returnRawResults) {
        this.returnRawResults = returnRawResults;
    }

    public int getBackoffMillis() {
        return backoffMillis;
    }

    public void setBackoffMillis(int backoffMillis) {
        this.backoffMillis = backoffMillis;
    }

    public int getNextRequestAfter() {
        return nextRequestAfter;
    }

    public void setNextRequestAfter(int nextRequestAfter) {
        this.nextRequestAfter = nextRequestAfter;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Valid only after invoke returned false. For an MTOM response, or before any response, it
     * throws a parsing error instead of returning a stale reader.
     */
    public XMLStreamReader getXmlReader()
            throws SchemaException {
        if (mtomResponse || (xmlReader == null)) {
            throw context.parsingError();
        } else {
            return xmlReader;
        }
    }

    /**
     * Valid only after invoke returned true; otherwise it throws a parsing error.
     */
    public byte[] getMtomData()
            throws SchemaException {
        if ((!mtomResponse) || (mtomData == null)) {
            throw context.parsingError();
        } else {
            return mtomData;
        }
    }

    public RightNowErrorFactory getRightNowContext() {
        return context;
    }

    /**
     * Replaces & first so that the & in the later &lt; and &gt; entities is not escaped again.
     * Example: a<b becomes a&lt;b, 6 bytes. The result sets both the mask length and the bytes
     * copied over the mask.
     */
    private static byte[] escapedUtf8(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Decompresses the whole buffer into a new array in 1024-byte chunks. Unlike the streaming XML
     * path, the whole decompressed message is held in memory.
     */
    private byte[] gunzipBuffer() throws IOException {
        GZIPInputStream in = new GZIPInputStream(buffer.inputStream(), BUFFER_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The buffer's current content as seen by logging and decoding. UNKNOWN stops
     * writeBufferAsSoapFile from writing anything.
     */
    enum ResponseState {
        /** No request or response in the buffer */
        UNKNOWN,

        /** Buffer holds the request */
        REQUEST,

        /** Response is not compressed (or unknown), log to file as is */
        UNCOMPRESSED_RESPONSE,

        /** Response is compressed, decompress and write to file */
        COMPRESSED_RESPONSE
    }

    /**
     * Reads and returns a (possibly uncompressed) snippet of the response
     * for use in exception handlers.
     *
     * @throws IOException if byte-stream can not be read.
     */
    private final String readResponseSnippet(RequestContext requestContext)
            throws IOException {

        int snippetLength;
        byte[] snippetBytes = null;
        InputStream stream = null;

        // For compressed replies this is a single read of up to 1024 decompressed bytes, which can
        // be fewer than are available. Uncompressed replies give the first min(size, 1024) bytes.
        // Either way the bytes are decoded as UTF-8.
        if (state == ResponseState.COMPRESSED_RESPONSE) {
            stream = new GZIPInputStream(
                    buffer.inputStream(), 1024);
            snippetBytes = requestContext.readBytes(1024);
            snippetLength = stream.read(
                    snippetBytes, 0, snippetBytes.length);
        } else {
            snippetLength = buffer.size();
            if (snippetLength > 1024) {
                snippetLength = 1024;
            }
            snippetBytes = requestContext.readBytes(snippetLength);
            System.arraycopy(
                    buffer.bytes(), 0, snippetBytes, 0, snippetLength);
        }

        return new String(snippetBytes, 0, snippetLength, "UTF-8");
    }

    /**
     * Formats message for an HTTP status-code error; the message may not exceed
     * {@value #MAX_LOG_LENGTH} characters.
     */
    private final void throwHttpError(
            int statusCode,
            String statusReason,
            String contentBody,
            int faultCode)
            throws SchemaException {
        // Builds "status (reason): body", for example 503 (Service Unavailable): <html>…. A null
        // reason or body just drops that part.
        String msg = String.valueOf(statusCode);
        if (statusReason != null) {
            msg += " (" + statusReason + ")";
        }
        if (contentBody != null) {
            msg += ": " + contentBody;
        }
        // ensure the message length is bound
        if (msg.length() > MAX_LOG_LENGTH) {
            // Example: a 600-character message is cut to 496 characters plus three dots, giving
            // 499, which stays under the 500 limit.
            msg = msg.substring(0, MAX_LOG_LENGTH - 4); // 4 accounts for ...
            msg = msg.concat("...");
        }

        throw ErrorFactory.create(faultCode, (Object) msg);
    }
}
