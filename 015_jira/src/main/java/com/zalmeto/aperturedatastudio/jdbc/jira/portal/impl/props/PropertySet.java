package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A connection's option values by name, in any case.
 */
public class PropertySet
{
    private final PropertyGroup template;
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public PropertySet(Map<String, String> values)
    {
        this(null, values);
    }

    public PropertySet(PropertyGroup template, Map<String, String> values)
    {
        this.template = template;
        this.values.putAll(values);
    }

    /** The template the values were checked against. */
    public PropertyGroup getTemplate()
    {
        return template;
    }

    public String getString(String name)
    {
        return values.get(name);
    }

    public void setString(String name, String value)
    {
        values.put(name, value);
    }

    public char[] getChars(String name)
    {
        String s = values.get(name);
        return s == null ? null : s.toCharArray();
    }

    /** True when the option is unset or empty. */
    public boolean isEmpty(String name)
    {
        String s = values.get(name);
        return s == null || s.isEmpty();
    }

    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(values);
        return p;
    }

    /** "true", "1", "yes" or "on" in any case; unset is false. */
    public boolean getBoolean(String name)
    {
        String s = values.get(name);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"));
    }

    /**
     * The value as an integer, null when unset or empty; for an option with choices, the position
     * of its choice (SchemaFormat "Mixed" is 2).
     */
    public Integer getInteger(String name)
    {
        if (isEmpty(name))
        {
            return null;
        }
        String s = values.get(name).trim();
        PropertyInfo info = template == null ? null : template.getProperty(name);
        Integer choice = info == null ? null : info.choiceIndex(s);
        return choice != null ? choice : Integer.valueOf(s);
    }

    /** The value as an integer, 0 when unset or empty. */
    public int getInt(String name)
    {
        Integer i = getInteger(name);
        return i == null ? 0 : i;
    }

    public Double getDouble(String name)
    {
        return isEmpty(name) ? null : Double.valueOf(values.get(name).trim());
    }
}
