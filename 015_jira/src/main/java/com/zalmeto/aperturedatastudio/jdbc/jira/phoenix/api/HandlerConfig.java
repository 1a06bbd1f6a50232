package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The target of a REST call: a resource URI, the query parameters added to it and whether the
 * call is paged. toString gives the URI with the parameters appended.
 */
public abstract class HandlerConfig implements Cloneable
{
    private final URI resourceUri;
    private final List<NameValuePair> parameters;
    private boolean paginated;

    protected HandlerConfig(URI resourceUri)
    {
        this.resourceUri = resourceUri;
        this.parameters = new ArrayList<>();
    }

    /** A copy of other, with a list of parameters of its own. */
    protected HandlerConfig(HandlerConfig other)
    {
        this.resourceUri = other.resourceUri;
        this.parameters = new ArrayList<>(other.parameters);
        this.paginated = other.paginated;
    }

    public abstract HandlerConfig duplicate();

    public void addParameter(String name, String value)
    {
        parameters.add(new BasicNameValuePair(name, value));
    }

    public boolean isPaginated()
    {
        return paginated;
    }

    public void setPaginated(boolean paginated)
    {
        this.paginated = paginated;
    }

    /**
     * The pairs a query parameter stands for: a value that is a placeholder "{name:default,format}"
     * becomes its default, and one without a default is dropped; any other pair stays as it is.
     */
    public static List<NameValuePair> expandParameter(NameValuePair pair)
    {
        List<NameValuePair> pairs = new ArrayList<>(1);
        String v = pair.getValue();
        if (v != null && v.length() > 1 && v.charAt(0) == '{' && v.charAt(v.length() - 1) == '}')
        {
            String spec = v.substring(1, v.length() - 1);
            int comma = spec.indexOf(',');
            if (comma > -1)
                spec = spec.substring(0, comma);
            int colon = spec.indexOf(':');
            if (colon > -1)
                pairs.add(new BasicNameValuePair(pair.getName(), spec.substring(colon + 1)));
        }
        else
            pairs.add(pair);
        return pairs;
    }

    /** Every %XX escape of a URI decoded as UTF-8; '+' stays as it is. */
    public static String decodeUri(String uri)
    {
        return URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        if (parameters.isEmpty())
        {
            return resourceUri.toString();
        }
        String query = URLEncodedUtils.format(parameters, StandardCharsets.UTF_8);
        return resourceUri + (resourceUri.getRawQuery() == null ? "?" : "&") + query;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof HandlerConfig && toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }
}
