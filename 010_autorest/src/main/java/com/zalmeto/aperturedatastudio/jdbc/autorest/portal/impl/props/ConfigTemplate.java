package com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The connection options a driver knows; builds checked ConnectionOptions from given values.
 */
public class ConfigTemplate
{
    private final String owner;
    private final List<PropertyInfo> options = new ArrayList<>();

    public ConfigTemplate(String owner)
    {
        this.owner = owner;
    }

    /**
     * Name of the driver class the template belongs to.
     */
    public String getOwner()
    {
        return owner;
    }

    public void add(String name, String alias, int flags, Object defaultValue, int min, int max, PropertyValidator validator)
    {
        options.add(new PropertyInfo(name, alias, flags, defaultValue, min, max, null, validator));
    }

    public void add(String name, String alias, int flags, URI defaultValue, PropertyValidator validator)
    {
        options.add(new PropertyInfo(name, alias, flags, defaultValue, 0, 0, null, validator));
    }

    public void add(String name, String alias, int flags, String defaultValue, String[] choices, PropertyValidator validator)
    {
        options.add(new PropertyInfo(name, alias, flags, defaultValue, 0, 0, choices, validator));
    }

    public void add(String name, String alias, int flags, boolean defaultValue, PropertyValidator validator)
    {
        options.add(new PropertyInfo(name, alias, flags, defaultValue, 0, 0, null, validator));
    }

    public void add(String name, String alias, int flags, double defaultValue, PropertyValidator validator)
    {
        options.add(new PropertyInfo(name, alias, flags, defaultValue, 0, 0, null, validator));
    }

    /**
     * The option with this name or alias, in any case; null if none.
     */
    public PropertyInfo find(String name)
    {
        for (PropertyInfo pi : options)
        {
            if (pi.name.equalsIgnoreCase(name) || pi.alias.equalsIgnoreCase(name))
            {
                return pi;
            }
        }
        return null;
    }

    /**
     * Sets the defaults, then the given values (options the template does not know are kept as
     * given), then runs every validator's normalize and then every validate.
     */
    public ConnectionOptions createOptions(FactoryAPI api, Map<String, ?> values) throws PropertyException
    {
        ConnectionOptions co = new ConnectionOptions(this);
        for (PropertyInfo pi : options)
        {
            co.put(pi.name, pi.defaultValue);
        }
        for (Map.Entry<String, ?> e : values.entrySet())
        {
            co.setValue(e.getKey(), e.getValue());
        }
        for (PropertyInfo pi : options)
        {
            for (PropertyValidator v : pi.validators)
            {
                if (v != null)
                {
                    v.normalize(api, pi, co);
                }
            }
        }
        for (PropertyInfo pi : options)
        {
            for (PropertyValidator v : pi.validators)
            {
                if (v != null)
                {
                    v.validate(api, pi, co);
                }
            }
        }
        return co;
    }
}
