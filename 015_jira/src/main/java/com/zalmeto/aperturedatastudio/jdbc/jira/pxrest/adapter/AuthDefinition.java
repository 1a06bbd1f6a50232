/*
 * Describes a custom authentication flow as an ordered series of HTTP requests, followed by
 * expressions that become request headers or parameters. resolve starts from the caller's
 * parameters and runs each AuthRequest in turn. The values flattened from each JSON response are
 * merged into one shared context keyed by slash paths, so later requests and the final expressions
 * can render their templates against earlier results. Definitions round-trip through StAX XML
 * (Requests/Request and RequestExpressions/AuthExpression elements) and can also be listed into a
 * Jackson ArrayNode.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.CharTypes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Both constructors set expressions before returning, while requests stays null when no auth
 * requests are given.
 */
public class AuthDefinition
{

    public static final String HEADER_TAG = "Header";
    public static final String REQUEST_BODY_TAG = "RequestBody";
    /**
     * Resolves to "Headers", the container element around the individual Header elements.
     */
    public static final String HEADERS_TAG = HEADER_TAG + "s";
    public static final String ENDPOINT_TAG = "endpoint";
    public static final String REQUEST_TAG = "Request";
    public static final String AUTH_EXPRESSION_TAG = "AuthExpression";
    public static final String REQUEST_EXPRESSIONS_TAG = "RequestExpressions";
    public static final String REQUESTS_TAG = "Requests";

    /**
     * Null when the definition has no auth requests; resolve and appendTo then go straight to the
     * expressions.
     */
    protected AuthRequest[] requests;
    protected RequestExpression[] expressions;

    /**
     * One step of the flow: a templated endpoint with its HTTP method prefix, templated headers
     * and an optional JSON body. Its JSON response is flattened into context values.
     */
    public static class AuthRequest
    {
        protected PlaceholderTemplate endpoint;
        /**
         * Maps each header name to its value template; a repeated name keeps its last value, and
         * as a HashMap it does not preserve header order.
         */
        protected Map<String, PlaceholderTemplate> headers;
        protected JsonNode body;
        /**
         * Compared with startsWith in execute, so a value such as
         * "application/x-www-form-urlencoded; charset=UTF-8" still selects form encoding.
         */
        private static final String FORM_CONTENT_TYPE = ContentType.APPLICATION_FORM_URLENCODED.getMimeType();

        public AuthRequest(String endpoint, List<String> headerDefinitionLines, JsonNode body)
        {
            this.endpoint = new PlaceholderTemplate(endpoint);
            this.headers = parseHeaders(headerDefinitionLines);
            // The body is deep-copied so later edits to the caller's node do not change this
            // request.
            if(body != null)
                this.body = body.deepCopy();
        }

        /**
         * Only top-level scalar fields of the body become form fields; nested objects and arrays
         * are skipped. Each value is rendered as a template against the context, then the pairs
         * are URL-encoded in UTF-8 as name=value joined by '&'.
         */
        protected String encodeForm(JsonNode node, Map<String, String[]> context)
        {
            Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
            List<NameValuePair> paramsList = new ArrayList<>();
            while(iterator.hasNext())
            {
                Map.Entry<String, JsonNode> kvp = iterator.next();
                if(kvp.getValue().isValueNode())
                {
                    paramsList.add(new BasicNameValuePair(kvp.getKey(),
                        new PlaceholderTemplate(kvp.getValue().asText()).render(context)));
                }
            }
            // encode form contents using normal Apache code
            return URLEncodedUtils.format(paramsList, StandardCharsets.UTF_8);
        }

        /**
         * Each line is split at its first '=', so the value may itself contain '=';
         * "Accept=application/json" maps Accept to that template. Lines with no '=' or starting
         * with '=' are dropped, and a null list gives an empty map.
         */
        protected Map<String, PlaceholderTemplate> parseHeaders(List<String> headerLines)
        {
            Map<String, PlaceholderTemplate> headers = new HashMap<>();
            if(headerLines == null) return headers;
            for(String header: headerLines)
            {
                int valuePos = header.indexOf('=');
                if(valuePos <= 0) continue;
                headers.put(header.substring(0, valuePos), new PlaceholderTemplate(header.substring(valuePos + 1)));
            }
            return headers;
        }

        /**
         * setHeader replaces any value already present, so a configured Content-Type overrides the
         * JSON default set in execute.
         */
        protected void applyHeaders(HttpRequestBase request, Map<String, String[]> context)
        {
            for(Map.Entry<String, PlaceholderTemplate> header: headers.entrySet())
                request.setHeader(header.getKey(), header.getValue().render(context));
        }

        /**
         * Builds and sends one request from the current context and returns only the values from
         * its response, keyed by slash paths such as "/access_token"; the caller merges them into
         * the context.
         */
        public Map<String, String[]> execute(Map<String, String[]> context, RequestExecutor executor)
        {
            Map<String, String[]> result = new HashMap<>();
            String endpointUri = this.endpoint.render(context);
            HttpRequestBase request;
            if(endpointUri.startsWith(HttpGet.METHOD_NAME))
                request = new HttpGet(endpointUri.substring(4));
            else
            {
                // Everything after the first space is the URI; with no space, indexOf gives -1 and
                // the whole string is used. JSON is set as the default content type before
                // applyHeaders runs, so configured headers can replace it.
                request = new HttpPost(endpointUri.substring(endpointUri.indexOf(' ') + 1));
                request.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            }

            applyHeaders(request, context);

            // Only POST requests can carry an entity, so a body on a GET definition is ignored.
            if(body != null && request instanceof HttpEntityEnclosingRequest)
            {
                HttpEntity entity = null;
                // The Content-Type header is always present here because the POST branch sets it.
                if(request.getFirstHeader("Content-Type").getValue().startsWith(FORM_CONTENT_TYPE))
                    entity = new StringEntity(encodeForm(body, context), ContentType.APPLICATION_FORM_URLENCODED);
                else
                {
                    // The body is serialized by serializeNode instead of Jackson's writer, then
                    // rendered as a template, and the rendered text is sent as JSON.
                    String content = serializeNode(body);
                    content = new PlaceholderTemplate(content).render(context);
                    entity = new StringEntity(content, ContentType.APPLICATION_JSON);
                }
                ((HttpEntityEnclosingRequest)request).setEntity(entity);
            }

            // The request is tagged LOGIN, and CustomAuthenticator.applyAuth skips LOGIN requests,
            // so auth steps never carry the parameters they are producing.
            collectValues(result, executor.executeRequest(request, RequestType.LOGIN,
                null, ResponseFormat.JSON, "Custom auth request").getContent());
            return result;
        }

        /**
         * Scalars come from Jackson's own toString, so strings stay quoted and escaped, while
         * arrays and objects are rebuilt recursively.
         */
        protected String serializeNode(JsonNode node)
        {
            switch (node.getNodeType())
            {
                case NULL: return "null";
                case STRING: case BOOLEAN: case NUMBER: return node.toString();
                case ARRAY: return serializeArray((ArrayNode)node);
                case OBJECT: return serializeObject((ObjectNode)node);
                default: return node.toString();
            }
        }

        protected String serializeArray(ArrayNode node)
        {
            // Capacity estimate of 16 characters per element plus 16; three elements give 64.
            StringBuilder buff = new StringBuilder(16 + (node.size() << 4));
            buff.append('[');
            for(int i = 0; i < node.size(); i++)
            {
                if(i > 0) buff.append(',');
                buff.append(serializeNode(node.get(i)));
            }
            buff.append(']');
            return buff.toString();
        }

        protected String serializeObject(ObjectNode node)
        {
            StringBuilder buff = new StringBuilder(32 + (node.size() << 4));
            // Object braces are written with a leading backslash, as the two-character sequences
            // \{ and \}; execute passes this text through PlaceholderTemplate.render before
            // sending it.
            buff.append("\\{");
            int i = 0;
            for(Iterator<Map.Entry<String, JsonNode>> iterator = node.fields(); iterator.hasNext(); )
            {
                Map.Entry<String, JsonNode> entry = iterator.next();
                if(i++ > 0) buff.append(',');
                buff.append('"');
                // appendQuoted escapes the key by JSON rules; the surrounding quotes are added
                // separately.
                CharTypes.appendQuoted(buff, entry.getKey());
                buff.append('"');
                buff.append(':');
                buff.append(serializeNode(entry.getValue()));
            }
            buff.append("\\}");
            return buff.toString();
        }

        /**
         * Flattens a JSON response into the map, starting from an empty path.
         */
        protected void collectValues(Map<String, String[]> context, JsonNode input)
        {
            StringBuilder keyBuilder = new StringBuilder();
            collectValuesAt(context, input, keyBuilder);
        }

        /**
         * Each scalar is stored as a one-element array under the path of keys and indexes leading
         * to it: {"data":{"ids":[7,9]}} yields "/data/ids/0" → ["7"] and "/data/ids/1" → ["9"]. A
         * scalar root is stored under the empty key.
         */
        protected void collectValuesAt(Map<String, String[]> context, JsonNode node, StringBuilder keyBuilder)
        {
            // This is the path length before this level's segment; resetting to it before each
            // child keeps sibling segments from piling up in one key.
            int lastPos = keyBuilder.length();
            switch (node.getNodeType())
            {
                // Strings, numbers, booleans and nulls all go through asText, and a later write to
                // the same key replaces the earlier one.
                default:
                {
                    context.put(keyBuilder.toString(), new String[]{ node.asText() });
                    break;
                }
                case ARRAY:
                {
                    for(int i = 0; i < node.size(); i++)
                    {
                        keyBuilder.setLength(lastPos);
                        collectValuesAt(context, node.get(i), keyBuilder.append('/').append(i));
                    }
                    break;
                }
                case OBJECT:
                {
                    for(Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
                        iterator.hasNext(); )
                    {
                        keyBuilder.setLength(lastPos);
                        Map.Entry<String, JsonNode> entry = iterator.next();
                        collectValuesAt(context, entry.getValue(),
                            keyBuilder.append('/').append(entry.getKey()));
                    }
                    break;
                }
            }
        }

        /**
         * Adds header lines as "name=value", then the body node if present, then the endpoint
         * text, in that order.
         */
        public void appendTo(ArrayNode node)
        {
            this.headers.forEach((k, v) -> node.add(k + "=" + v.toString()));
            if(body != null) node.add(body);
            node.add(endpoint.toString());
        }

        /**
         * The endpoint is written first because StAX only allows attributes directly after the
         * start element, which AuthDefinition.persist has just opened. Headers become nested
         * Header elements, and the body goes into CDATA as Jackson's JSON text.
         */
        public void persist(XMLStreamWriter xmlStreamWriter) throws XMLStreamException
        {
            if(this.endpoint != null)
            {
                xmlStreamWriter.writeAttribute(ENDPOINT_TAG,
                    this.endpoint.toString());
            }
            if(this.headers != null)
            {
                xmlStreamWriter.writeStartElement(HEADERS_TAG);
                for(Map.Entry<String, PlaceholderTemplate> header: this.headers.entrySet())
                {
                    xmlStreamWriter.writeStartElement(HEADER_TAG);
                    xmlStreamWriter.writeCharacters(header.getKey() + "=" + header.getValue().toString());
                    xmlStreamWriter.writeEndElement();
                }
                xmlStreamWriter.writeEndElement();
            }
            if(this.body != null)
            {
                xmlStreamWriter.writeStartElement(REQUEST_BODY_TAG);
                xmlStreamWriter.writeCData(this.body.toString());
                xmlStreamWriter.writeEndElement();
            }
        }

        /**
         * Expects the reader on a Request start element and returns with it on the matching end
         * element. Child elements may come in any order, and a body that is not valid JSON
         * surfaces as an XMLStreamException.
         */
        public static AuthRequest readFrom(XMLStreamReader xmlStreamReader) throws XMLStreamException
        {
            String endpoint = xmlStreamReader.getAttributeValue(null, ENDPOINT_TAG);
            List<String> headers = null;
            JsonNode body = null;
            int state;
            while(true)
            {
                if((state = xmlStreamReader.nextTag()) == XMLStreamReader.END_ELEMENT) break;
                else if(state == XMLStreamReader.START_ELEMENT)
                {
                    if(xmlStreamReader.getLocalName().equals(HEADERS_TAG))
                        headers = readHeaders(xmlStreamReader);
                    else if(xmlStreamReader.getLocalName().equals(REQUEST_BODY_TAG))
                    {
                        try
                        {
                            body = StringUtils.OBJECT_MAPPER.readTree(xmlStreamReader.getElementText());
                        }
                        catch (JsonProcessingException e)
                        {
                            throw new XMLStreamException(e);
                        }
                    }
                }
            }
            return new AuthRequest(endpoint, headers, body);
        }

        /**
         * Reads from the Headers start element to its end; getElementText leaves the reader on
         * each Header's end tag, so nextTag moves on to the next sibling.
         */
        private static List<String> readHeaders(XMLStreamReader xmlStreamReader) throws XMLStreamException
        {
            List<String> headers = new ArrayList<>();
            int state;
            while(true)
            {
                if((state = xmlStreamReader.nextTag()) == XMLStreamReader.END_ELEMENT) break;
                else if(state == XMLStreamReader.START_ELEMENT && xmlStreamReader.getLocalName().equals(HEADER_TAG))
                    headers.add(xmlStreamReader.getElementText());
            }
            return headers;
        }
    }

    /**
     * requests may be null, but authExpr is required. Each expression is parsed at once, so a
     * malformed one fails construction with the exception from RequestExpression.
     */
    public AuthDefinition(List<AuthRequest> requests, List<String> authExpr)
    {
        if(requests != null)
            this.requests = requests.toArray(new AuthRequest[requests.size()]);
        this.expressions = new RequestExpression[authExpr.size()];
        for(int i = 0; i < this.expressions.length; i++)
            this.expressions[i] = new RequestExpression(authExpr.get(i));
    }

    /**
     * A definition with no requests and a single expression, rendered only against the caller's
     * parameters.
     */
    public AuthDefinition(String authExpr)
    {
        this.expressions = new RequestExpression[]{ new RequestExpression(authExpr) };
    }

    /**
     * Works on a fresh copy of params, so the caller's map is not modified. Each request sees the
     * parameters and every value from earlier requests, and its results replace any key already
     * present. The AuthResult holds that whole context together with the rendered expressions.
     */
    public AuthResult resolve(Map<String, String[]> params, RequestExecutor requestExecutor)
    {
        Map<String, String[]> context = new HashMap<>();
        context.putAll(params);
        if(requests != null)
        {
            for(AuthRequest request: requests)
                context.putAll(request.execute(context, requestExecutor));
        }
        List<RequestParameter> appliers = this.buildAppliers(expressions, context);
        return new AuthResult(context, appliers);
    }

    /**
     * Produces one RequestParameter per expression, in order, with its value template rendered
     * against the final context, so a value can use a key such as "/access_token" from an earlier
     * response.
     */
    protected List<RequestParameter> buildAppliers(RequestExpression[] auth, Map<String, String[]> context)
    {
        List<RequestParameter> appliers = new ArrayList<>(auth.length);

        for (RequestExpression authExpression : auth)
        {
            appliers.add(new RequestParameter(authExpression.getType(),
                authExpression.getName(),
                authExpression.getValue().render(context)));
        }
        return appliers;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public RequestExpression[] getExpressions()
    {
        return expressions;
    }

    public void setExpressions(RequestExpression[] expressions)
    {
        this.expressions = expressions;
    }

    /**
     * Requests are listed first, each through AuthRequest.appendTo, followed by each expression's
     * "TYPE name=value" text.
     */
    public void appendTo(ArrayNode node)
    {
        if(requests != null)
            Arrays.stream(requests).forEachOrdered(r -> r.appendTo(node));
        Arrays.stream(expressions).forEachOrdered(ex -> node.add(ex.toString()));
    }

    /**
     * Always writes a Requests element, empty when there are none, then a RequestExpressions
     * element holding one AuthExpression per expression; readFrom reads the same layout.
     */
    public void persist(XMLStreamWriter xmlStreamWriter) throws XMLStreamException
    {
        xmlStreamWriter.writeStartElement(REQUESTS_TAG);
        if(this.requests != null)
        {
            for(AuthRequest request: this.requests)
            {
                xmlStreamWriter.writeStartElement(REQUEST_TAG);
                request.persist(xmlStreamWriter);
                xmlStreamWriter.writeEndElement();
            }
        }
        xmlStreamWriter.writeEndElement();
        xmlStreamWriter.writeStartElement(REQUEST_EXPRESSIONS_TAG);
        for (RequestExpression expression : this.expressions)
        {
            xmlStreamWriter.writeStartElement(AUTH_EXPRESSION_TAG);
            expression.persist(xmlStreamWriter);
            xmlStreamWriter.writeEndElement();
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Reads the Requests and RequestExpressions children of the current element until its end tag.
     * Expressions come back as text and are parsed again by the constructor.
     */
    public static AuthDefinition readFrom(XMLStreamReader xmlStreamReader) throws XMLStreamException
    {
        List<AuthRequest> requests = null;
        List<String> expressions = null;
        int state;
        while(true)
        {
            if((state = xmlStreamReader.nextTag()) == XMLStreamReader.END_ELEMENT) break;
            else if(state == XMLStreamReader.START_ELEMENT)
            {
                if(xmlStreamReader.getLocalName().equals(REQUESTS_TAG))
                    requests = readList(xmlStreamReader, AuthRequest::readFrom);
                else if (xmlStreamReader.getLocalName().equals(REQUEST_EXPRESSIONS_TAG))
                    expressions = readList(xmlStreamReader, RequestExpression::readText);
            }
        }
        return new AuthDefinition(requests, expressions);
    }

    /**
     * Calls the parser once per child start element. The parser must leave the reader on that
     * child's end tag, so that the loop's nextTag reaches the next child or the container's end.
     */
    protected static <T> List<T> readList(XMLStreamReader reader, XmlParser<T> parser) throws XMLStreamException
    {
        List<T> result = new ArrayList<>();
        int state;
        while(true)
        {
            if((state = reader.nextTag()) == XMLStreamReader.END_ELEMENT) break;
            else if (state == XMLStreamReader.START_ELEMENT)
                result.add(parser.parse(reader));
        }
        return result;
    }

    /**
     * Lets readList take method references such as AuthRequest::readFrom that throw
     * XMLStreamException, which the java.util.function types cannot declare.
     */
    @FunctionalInterface
    public static interface XmlParser<T>
    {
        T parse(XMLStreamReader reader) throws XMLStreamException;
    }

    /**
     * Parsed form of "TYPE name=value", where TYPE is HEADER or PARAM and the value is a
     * placeholder template.
     */
    public static class RequestExpression
    {
        private ExpressionType type;
        private String name;
        private PlaceholderTemplate value;

        /**
         * Splits at the first space and then at the first '=' after it: "HEADER
         * Authorization=Bearer x" gives type HEADER, name "Authorization" and value "Bearer x".
         * The name is trimmed but the value keeps its spaces. A missing space or '=' raises
         * ApiException 9821.
         */
        public RequestExpression(String expression)
        {
            int firstWsp = expression.indexOf(' ');
            if(firstWsp == -1)
                throw ApiException.create(9821, new Object[]{ expression });
            int valueSplit = expression.indexOf('=', firstWsp);
            if(valueSplit == -1)
                throw ApiException.create(9821, new Object[]{ expression });
            this.type = ExpressionType.parseType(expression.substring(0, firstWsp));
            this.name = expression.substring(firstWsp + 1, valueSplit).trim();
            this.value = new PlaceholderTemplate(expression.substring(valueSplit + 1));
        }

        public ExpressionType getType()
        {
            return type;
        }

        public String getName()
        {
            return name;
        }

        public PlaceholderTemplate getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            // Produces the same layout the constructor parses, so persist and readText round-trip
            // an expression.
            return type.toString() + ' ' + name  + '=' + value.toString();
        }

        public void persist(XMLStreamWriter xmlStreamWriter) throws XMLStreamException
        {
            xmlStreamWriter.writeCharacters(this.toString());
        }

        /**
         * Called on an AuthExpression start element. It returns the element's text and moves to
         * its end tag, or returns null when the next event is not text.
         */
        public static String readText(XMLStreamReader reader) throws XMLStreamException
        {
            if(reader.next() != XMLStreamReader.CHARACTERS)
                return null;
            String result = reader.getText();
            reader.nextTag();
            return result;
        }
    }

    /**
     * Keywords accepted at the start of an expression text.
     */
    public static final String HEADER_KIND = "HEADER", PARAM_KIND = "PARAM";

    /**
     * Keyword HEADER maps to HEADER and keyword PARAM to URL_PARAM; toString gives the keyword
     * back.
     */
    public static enum ExpressionType
    {
        HEADER(HEADER_KIND), URL_PARAM(PARAM_KIND);

        private String name;

        ExpressionType(String name)
        {
            this.name = name;
        }

        /**
         * Surrounding whitespace is ignored, so " HEADER " is accepted, but matching is
         * case-sensitive: "header" is rejected with IllegalArgumentException, as is null.
         */
        public static ExpressionType parseType(String type)
        {
            if(type == null) throw new IllegalArgumentException("Input type cannot be null");
            String normalizedType = type.trim();
            if(HEADER_KIND.equals(normalizedType))
                return HEADER;
            else if(PARAM_KIND.equals(normalizedType))
                return URL_PARAM;
            else throw new IllegalArgumentException("Invalid request expression type - " + normalizedType);
        }

        @Override
        public String toString()
        {
            return name;
        }
    }
}
