package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.MetadataFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table's REST endpoint, written "[METHOD] resource [root]": e.g. "GET /items/{id}?q={name} data"
 * is a GET of /items/{id}?q={name} whose rows are under "data". The {names} in the resource are
 * its parameters.
 */
public class Endpoint
{
    public static final Pattern PARAMETER = Pattern.compile("\\{([^}]+)\\}");

    public HttpMethod method = HttpMethod.GET;
    public boolean identity;
    public String resource = "";
    public List<String> parameters = new ArrayList<>();
    /** The JSON path of the rows in the response, or null for the whole body. */
    public String root;
    /** The resource the endpoint calls. */
    public String absoluteUri;

    protected Endpoint()
    {
    }

    public Endpoint(MetadataFactory factory, String text, boolean identity)
    {
        this(parse(factory, text, identity));
    }

    public Endpoint(Endpoint spec)
    {
        this.method = spec.method;
        this.identity = spec.identity;
        this.resource = spec.resource;
        this.parameters = new ArrayList<>(spec.parameters);
        this.root = spec.root;
        this.absoluteUri = spec.resource;
    }

    public static PathSpec parse(MetadataFactory factory, String text, boolean identity)
    {
        PathSpec spec = new PathSpec();
        spec.identity = identity;
        String[] words = text.trim().split("\\s+");
        int i = 0;
        if (words.length > 1)
        {
            try
            {
                spec.method = HttpMethod.valueOf(words[0].toUpperCase(Locale.ROOT));
                i = 1;
            }
            catch (IllegalArgumentException e)
            {
                // no method word: GET
            }
        }
        spec.resource = i < words.length ? words[i] : "";
        if (i + 1 < words.length)
        {
            spec.root = words[i + 1];
        }
        spec.absoluteUri = spec.resource;
        Matcher m = PARAMETER.matcher(spec.resource);
        while (m.find())
        {
            spec.parameters.add(m.group(1));
        }
        return spec;
    }

    public String getPath()
    {
        return resource;
    }

    public HttpMethod getMethod()
    {
        return method;
    }

    public boolean isIdentity()
    {
        return identity;
    }

    public String getPathText()
    {
        return toString();
    }

    /**
     * The text without the method when it is the given default one.
     */
    public String format(HttpMethod defaultMethod)
    {
        return (method == defaultMethod ? "" : method + " ") + resource + (root == null ? "" : " " + root);
    }

    @Override
    public String toString()
    {
        return format(HttpMethod.GET);
    }
}
