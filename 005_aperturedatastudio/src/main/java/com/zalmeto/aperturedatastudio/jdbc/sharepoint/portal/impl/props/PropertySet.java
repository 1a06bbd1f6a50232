package com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A set of settings, looked up by name without regard to case. With a template, a setting may
 * also be given by its short key, values are filtered and checked, unset options take their
 * defaults, and a choice option reads as an integer by its index among the choices.
 */
public class PropertySet {
    private final PropertyTemplate template;
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public PropertySet(Properties source) {
        this(null, source);
    }

    public PropertySet(PropertyTemplate template, Properties source) {
        this.template = template;
        if (source == null) {
            return;
        }
        for (String key : source.stringPropertyNames()) {
            String value = source.getProperty(key);
            PropertyTemplate.Option option = template == null ? null : template.getOption(key);
            if (option == null) {
                values.put(key, value);
                continue;
            }
            if (option.filter != null) {
                value = option.filter.apply(value);
            }
            option.check(value);
            values.put(option.name, value);
        }
    }

    /** The value, or the option's default; null when neither is set. */
    public String getString(String name) {
        String value = values.get(name);
        if (value == null && template != null) {
            PropertyTemplate.Option option = template.getOption(name);
            value = option == null ? null : option.defaultValue;
        }
        return value;
    }

    /** The value as an integer; a choice option gives the index of its value; null when unset. */
    public Integer getInteger(String name) {
        String value = getString(name);
        if (value == null) {
            return null;
        }
        PropertyTemplate.Option option = template == null ? null : template.getOption(name);
        if (option != null && option.kind == 'c') {
            return option.indexOf(value);
        }
        return Integer.valueOf(value.trim());
    }

    /** True only for "true" in any case. */
    public boolean getBoolean(String name) {
        String value = getString(name);
        return value != null && value.trim().toLowerCase(Locale.ROOT).equals("true");
    }
}
