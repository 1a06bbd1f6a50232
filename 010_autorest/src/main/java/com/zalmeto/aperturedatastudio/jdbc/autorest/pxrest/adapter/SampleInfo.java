package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import org.apache.http.NameValuePair;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An endpoint to sample: the table name it builds, its URI, method, JSON root, headers and body.
 */
public class SampleInfo
{
    private final String name;
    private final String path;
    private final URI uri;
    private final HttpMethod method;
    private String jsonPath;
    private NameValuePair[] headers;
    private String body;
    private final Map<String, String> parameterMap = new LinkedHashMap<>();

    /**
     * A null or empty url leaves the URI null; a Windows drive path becomes a file URI.
     */
    public SampleInfo(String name, String url) throws URISyntaxException
    {
        this(name, url, HttpMethod.GET, null);
    }

    public SampleInfo(String name, String url, HttpMethod method, String jsonPath) throws URISyntaxException
    {
        this.name = name;
        this.path = url;
        this.method = method;
        this.jsonPath = jsonPath;
        if (url == null || url.isEmpty())
        {
            uri = null;
        }
        else if (url.matches("^[a-zA-Z]:.*"))
        {
            uri = new File(url).toURI();
        }
        else
        {
            uri = new URI(url);
        }
    }

    public String getName()
    {
        return name;
    }

    public URI getUri()
    {
        return uri;
    }

    /**
     * The endpoint as given.
     */
    public String getPath()
    {
        return path;
    }

    /**
     * The last segment of the URI path without its extension, e.g. "/api/items.json" gives "items".
     */
    public String getDefaultTableName()
    {
        String p = uri == null || uri.getPath() == null ? "" : uri.getPath();
        while (p.endsWith("/"))
        {
            p = p.substring(0, p.length() - 1);
        }
        p = p.substring(p.lastIndexOf('/') + 1);
        int dot = p.indexOf('.');
        return dot > 0 ? p.substring(0, dot) : p;
    }

    public HttpMethod getMethod()
    {
        return method;
    }

    public HttpMethod getHttpMethod()
    {
        return method;
    }

    public String getJsonPath()
    {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath)
    {
        this.jsonPath = jsonPath;
    }

    /**
     * The request headers of the sample (the table's #headers).
     */
    public void setParameters(NameValuePair[] headers)
    {
        this.headers = headers;
    }

    public NameValuePair[] getHeaders()
    {
        return headers;
    }

    public void setPostBody(String body)
    {
        this.body = body;
    }

    public String getBody()
    {
        return body;
    }

    /**
     * Parameters that become columns of the sampled table; never null.
     */
    public Map<String, String> getParameterMap()
    {
        return parameterMap;
    }
}
