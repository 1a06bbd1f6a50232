package com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values of a connection's options by name, in any case; values of template options are converted
 * to the option's type when set.
 */
public class ConnectionOptions
{
    private final ConfigTemplate template;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    ConnectionOptions(ConfigTemplate template)
    {
        this.template = template;
    }

    void put(String name, Object value)
    {
        values.put(name, value);
    }

    public void setValue(String name, Object value) throws PropertyException
    {
        PropertyInfo pi = template.find(name);
        if (pi == null)
        {
            values.put(name, value);
        }
        else
        {
            values.put(pi.name, pi.convert(value));
        }
    }

    public String getString(String name)
    {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public char[] getChars(String name)
    {
        String s = getString(name);
        return s == null ? null : s.toCharArray();
    }

    public Integer getInt(String name)
    {
        Object v = values.get(name);
        return v == null ? null : v instanceof Integer ? (Integer) v : Integer.valueOf(v.toString().trim());
    }

    /**
     * The value as a URI; null when unset or empty. A value that is not a URI throws
     * IllegalArgumentException.
     */
    public URI getURI(String name)
    {
        Object v = values.get(name);
        if (v == null || v instanceof URI)
        {
            return (URI) v;
        }
        try
        {
            return v.toString().isEmpty() ? null : new URI(v.toString());
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public URI getUri(String name)
    {
        return getURI(name);
    }

    /**
     * True when the option is unset or empty.
     */
    public boolean isEmpty(String name)
    {
        String s = getString(name);
        return s == null || s.isEmpty();
    }
}
