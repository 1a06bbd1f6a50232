/*
 * Defines two SQL procedures, REST_TO_STRING and REST_TO_BINARY, which issue an arbitrary HTTP
 * request through the current connection's session. register() emits the CREATE PROCEDURE and
 * CREATE DOMAIN DDL that binds them to the static arcRESTtoString and arcRESTtoBinary methods.
 * Each method parses request headers from a newline-separated string, attaches any entity and
 * sends the request through call(). It then writes the response headers, status and body back into
 * single-element OUT/INOUT arrays. On IOException the body carries the error message, status is -1
 * and headers are empty.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContentType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.SessionRegistry;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.types.BinaryValue;
import org.hsqldb.types.JavaObjectData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedList;
import java.util.List;

public class AutoRESTFunctions
{
    private AutoRESTFunctions()
    {
        // no-op
    }

    /**
     * Order matters: register() uses index 0 for the string procedure and 1 for the binary one,
     * and AutoRESTMetaData reports these names as statically defined routines.
     */
    public static String[] PROCEDURE_NAMES = {
            "REST_TO_STRING",
            "REST_TO_BINARY"
    };

    public static List<String> register()
    {
        List<String> ddl = new LinkedList<>();

        // URI and header parameters are both limited to 8191 characters; headers is INOUT, so the
        // same slot carries request headers in and response headers out.
        final String URI = String.format("IN uri VARCHAR(%d)", 8191);
        final String HEADERS = String.format("INOUT headers VARCHAR(%d)", 8191);

        ddl.add(buildProcedure(
                PROCEDURE_NAMES[0],
                "arcRESTtoString",
                "IN verb VARCHAR(8)",
                URI,
                HEADERS,
                "OUT status INTEGER",
                "INOUT entity OTHER"));

        ddl.add(buildProcedure(
                PROCEDURE_NAMES[1],
                "arcRESTtoBinary",
                "IN verb VARCHAR(8)",
                URI,
                HEADERS,
                "OUT status INTEGER",
                "INOUT entity OTHER"));
        
        ddl.add("CREATE DOMAIN GUID AS CHAR(36);");

        ddl.add(String.format("CREATE DOMAIN JSON AS VARCHAR(%d);", 16777215));

        return ddl;
    }

    /**
     * For example buildProcedure("P", "m", "a", "b") gives "CREATE PROCEDURE P(a,b) NO SQL
     * LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'CLASSPATH:" followed by this class's name
     * and ".m';".
     */
    private static String buildProcedure(String name, String method, String... args)
    {
        StringBuilder sb = new StringBuilder();

        // Cleared after the first argument, so commas go only between arguments and never before
        // the first.
        boolean delim = true;

        sb.append("CREATE PROCEDURE ").append(name).append('(');

        for (String arg : args)
        {
            if (delim)
            {
                delim = false;
            }
            else
            {
                sb.append(',');
            }
            sb.append(arg);
        }

        sb.append(") NO SQL LANGUAGE JAVA PARAMETER STYLE JAVA EXTERNAL NAME 'CLASSPATH:")
                .append(AutoRESTFunctions.class.getName())
                .append('.')
                .append(method);

        sb.append("';");

        return sb.toString();
    }

    public static void arcRESTtoString(String verb, String uri, String[] headers, Integer[] status, Object[] content)
    {
        HttpRequestBase request = HttpMethod.fromVerb(verb).forUri(uri);

        // Headers must be added before attachEntity, because makeContentType reads the request's
        // Content-Type header to choose the entity's MIME type and charset.
        addRequestHeaders(request, headers[0]);

        try
        {
            attachEntity(request, content[0]);

            RestResponse rr = call(request, "RESTtoString");

            headers[0] = getResponseHeaders(rr);

            Charset charset = rr.getCharset();

            if (charset == null)
            {
                charset = StandardCharsets.UTF_8;
            }

            try (InputStream stream = rr.getContent())
            {
                byte[] bytes = CoreUtils.readBytes(stream, null);

                content[0] = new String(bytes, charset);

                status[0] = rr.getStatusCode();
            }
        }
        catch (IOException e)
        {
            // On error the message replaces the body, status -1 marks a failed call rather than an
            // HTTP status, and the response headers are cleared.
            content[0] = e.getMessage();
            status[0] = -1;
            headers[0] = "";
        }
        // the engine hands an OTHER out value back as a serialized Java object
        content[0] = new JavaObjectData((Serializable) content[0]);
    }

    public static void arcRESTtoBinary(String verb, String uri, String[] headers, Integer[] status, Object[] content)
    {
        HttpRequestBase request = HttpMethod.fromVerb(verb).forUri(uri);

        addRequestHeaders(request, headers[0]);

        try
        {
            attachEntity(request, content[0]);

            RestResponse rr = call(request, "autorestRESTtoBinary");

            headers[0] = getResponseHeaders(rr);

            try (InputStream stream = rr.getContent())
            {
                content[0] = CoreUtils.readBytes(stream, null);
                status[0] = rr.getStatusCode();
            }
        }
        catch (IOException e)
        {
            // Uses toString() when the exception has no message, so the bytes are never built from
            // a null message.
            content[0] = (e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(StandardCharsets.UTF_8);
            status[0] = -1;
            headers[0] = "";
        }
        // the engine hands an OTHER out value back as a serialized Java object
        content[0] = new JavaObjectData((Serializable) content[0]);
    }

    private static RestResponse call(HttpRequestBase request, String method)
    {
        // The session comes from the registry's current session rather than from a parameter, so
        // these procedures rely on a session being bound when the SQL engine calls them.
        ConnectionContext session = (ConnectionContext) SessionRegistry.current().getSession();

        URI uri = request.getURI();

        // relative URIs are resolved against the session's service
        if (uri.getScheme() == null)
        {
            try
            {
                // The path and query are passed on; if resolution throws URISyntaxException the
                // request keeps its relative URI.
                request.setURI(session.getAugmentedServiceName(uri.toString(), null));
            }
            catch (URISyntaxException e)
            {
            }
        }

        // Both procedures use ErrorOperation.UDF and STREAM_BINARY; the last argument names the
        // caller, for example this class's name followed by ".RESTtoString".
        return session.doREST(request, ErrorOperation.UDF, null, ResponseContentType.STREAM_BINARY, AutoRESTFunctions.class.getName() + '.' + method);
    }

    /**
     * For example "Accept: application/json\nX-Key: a:b" adds Accept=application/json and
     * X-Key=a:b, since only the first colon splits. Lines with no colon or a blank name are
     * skipped, and a null string adds nothing.
     */
    private static void addRequestHeaders(HttpRequestBase request, String headers)
    {
        if (headers != null)
        {
            String[] lines = headers.split("\n");

            for (String line : lines)
            {
                String[] parts = line.split(":", 2);

                if (parts.length == 2)
                {
                    String name = parts[0].trim();

                    if (!name.isEmpty())
                    {
                        request.addHeader(name, parts[1].trim());
                    }
                }
            }
        }
    }

    /**
     * Produces the inverse format: one name:value pair per line, joined by newlines with no
     * trailing newline; a response with no headers yields an empty string.
     */
    private static String getResponseHeaders(RestResponse rr)
    {
        StringBuilder sb = new StringBuilder();

        for (Header header : rr.getAllHeaders())
        {
            if (sb.length() > 0)
            {
                sb.append('\n');
            }

            sb.append(header.getName())
                    .append(':')
                    .append(header.getValue());
        }
        return sb.toString();
    }

    private static ContentType makeContentType(HttpRequestBase request)
    {
        Header contentType = request.getFirstHeader("Content-Type");

        String[] parts = contentType == null ? new String[] { "" } : contentType.getValue().split(";");

        String mimeType = parts[0].trim();

        if (mimeType.isEmpty())
        {
            mimeType = "text/plain";
        }

        Charset charset = StandardCharsets.ISO_8859_1;

        // Without an explicit charset parameter, JSON and XML bodies default to UTF-8 and
        // everything else to ISO-8859-1; a missing header becomes text/plain.
        if (mimeType.contains("json") || mimeType.contains("xml"))
        {
            charset = StandardCharsets.UTF_8;
        }

        for (int i = 1; i < parts.length; i++)
        {
            // Spaces are removed, so "charset = UTF-16" also matches; an unknown or invalid name
            // keeps the default, e.g. "text/xml; charset=bogus" gives text/xml with UTF-8.
            String part = parts[i].replace(" ", "");

            if (part.startsWith("charset="))
            {
                try
                {
                    charset = Charset.forName(part.substring(8));
                }
                catch (IllegalCharsetNameException | UnsupportedCharsetException ignored)
                {
                    // keep the default charset
                }
            }
        }

        return ContentType.create(mimeType, charset);
    }

    private static void attachEntity(HttpRequestBase request, Object entity) throws IOException
    {
        AbstractHttpEntity httpEntity;

        // The entity is ignored when null or when the method cannot carry a body, so a GET with
        // content sends no body.
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase)
        {
            ContentType contentType = makeContentType(request);

            if (entity instanceof byte[])
            {
                httpEntity = new ByteArrayEntity((byte[]) entity, contentType);
            }
            else if (entity instanceof BinaryValue)
            {
                httpEntity = new ByteArrayEntity(((BinaryValue) entity).getBytes(), contentType);
            }
            else if (entity instanceof InputStream)
            {
                httpEntity = new InputStreamEntity((InputStream) entity, contentType);
            }
            else if (entity instanceof Reader)
            {
                // A Reader is read into a string first, while an InputStream is passed to the
                // entity as a stream.
                httpEntity = new StringEntity(CoreUtils.readString((Reader) entity, 0), contentType);
            }
            else
            {
                // Any other value, such as a String, is sent as its toString() text encoded with
                // the chosen charset.
                httpEntity = new StringEntity(entity.toString(), contentType);
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(httpEntity);
        }
    }
}
