package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The options a driver accepts (its template): connection option values are checked against it
 * and completed with its defaults.
 */
public class PropertyGroup
{
    private final String owner;
    private final Map<String, PropertyInfo> options = new LinkedHashMap<>();
    private final Map<String, PropertyInfo> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public PropertyGroup(String owner)
    {
        this.owner = owner;
    }

    /** Name of the driver class the options belong to. */
    public String getOwner()
    {
        return owner;
    }

    private void put(PropertyInfo pi)
    {
        options.put(pi.name, pi);
        byName.put(pi.name, pi);
        byName.put(pi.alias, pi);
    }

    public void add(String name, String alias, int flags, Object value, int min, int max, ValueHandler handler)
    {
        put(new PropertyInfo(name, alias, flags, value, min, max, null, handler));
    }

    public void add(String name, String alias, int flags, URI value, ValueHandler handler)
    {
        put(new PropertyInfo(name, alias, flags, value, 0, 0, null, handler));
    }

    public void add(String name, String alias, int flags, String value, String[] choices, ValueHandler handler)
    {
        put(new PropertyInfo(name, alias, flags, value, 0, 0, choices, handler));
    }

    public void add(String name, String alias, int flags, Boolean value, ValueHandler handler)
    {
        put(new PropertyInfo(name, alias, flags, value, 0, 0, null, handler));
    }

    public void add(String name, String alias, int flags, Double value, ValueHandler handler)
    {
        put(new PropertyInfo(name, alias, flags, value, 0, 0, null, handler));
    }

    /** The option of that name or alias, in any case; null when there is none. */
    public PropertyInfo getProperty(String name)
    {
        return byName.get(name);
    }

    /**
     * The options for values: each template option gets its value (checked) or its default, under
     * its full name; names the template lacks are kept as given. Then the handlers run, validators
     * first.
     */
    public PropertySet createOptions(FactoryAPI api, Map<String, String> values) throws PropertyException
    {
        Map<String, String> checked = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (PropertyInfo pi : options.values())
        {
            if (pi.getValue() != null)
            {
                checked.put(pi.name, pi.getValue().toString());
            }
        }
        for (Map.Entry<String, String> e : values.entrySet())
        {
            PropertyInfo pi = byName.get(e.getKey());
            if (pi == null)
            {
                checked.put(e.getKey(), e.getValue());
            }
            else if (e.getValue() != null)
            {
                checked.put(pi.name, pi.check(e.getValue()));
            }
        }
        PropertySet set = new PropertySet(this, checked);
        for (PropertyInfo pi : options.values())
        {
            if (pi.handler instanceof PropertyValidator)
            {
                ((PropertyValidator) pi.handler).validate(api, this, set);
            }
        }
        for (PropertyInfo pi : options.values())
        {
            if (pi.handler instanceof PropertyPostProcessor)
            {
                ((PropertyPostProcessor) pi.handler).apply(api, new PropertyContext(pi), set);
            }
        }
        return set;
    }
}
