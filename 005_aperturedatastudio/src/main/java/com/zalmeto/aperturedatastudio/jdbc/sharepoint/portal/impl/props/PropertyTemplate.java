package com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The options a driver accepts: each has a name, a short key, a group code, a default and the
 * values it may take (a range, a length range or a list of choices), plus an optional filter.
 */
public class PropertyTemplate {
    /** One option of the template. */
    public static final class Option {
        final String name;
        final String key;
        final int group;
        final String defaultValue;
        final char kind;
        final long min;
        final long max;
        final String[] choices;
        final PropertyFilter filter;

        Option(String name, String key, int group, String defaultValue, char kind, long min, long max,
               String[] choices, PropertyFilter filter) {
            this.name = name;
            this.key = key;
            this.group = group;
            this.defaultValue = defaultValue;
            this.kind = kind;
            this.min = min;
            this.max = max;
            this.choices = choices;
            this.filter = filter;
        }

        /** The index of a choice, ignoring case, or -1. */
        int indexOf(String value) {
            for (int i = 0; i < choices.length; i++) {
                if (choices[i] != null && choices[i].equalsIgnoreCase(value)) {
                    return i;
                }
            }
            return -1;
        }

        /** Throws when the value is outside what the option accepts. */
        void check(String value) {
            boolean ok;
            switch (kind) {
                case 'b':
                    ok = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                    break;
                case 'i':
                    try {
                        long v = Long.parseLong(value.trim());
                        ok = v >= min && v <= max;
                    } catch (NumberFormatException e) {
                        ok = false;
                    }
                    break;
                case 'c':
                    ok = indexOf(value) >= 0;
                    break;
                default:
                    ok = value.length() >= min && value.length() <= max;
            }
            if (!ok) {
                throw new IllegalArgumentException("Invalid value for option " + name + ": " + value);
            }
        }
    }

    private final Map<String, Option> options = new LinkedHashMap<>();

    private void add(Option option) {
        options.put(option.name.toLowerCase(Locale.ROOT), option);
        options.put(option.key.toLowerCase(Locale.ROOT), option);
    }

    public void addBooleanOption(String name, String key, int group, boolean defaultValue, PropertyFilter filter) {
        add(new Option(name, key, group, Boolean.toString(defaultValue), 'b', 0, 0, null, filter));
    }

    public void addIntegerOption(String name, String key, int group, Integer defaultValue, int min, int max, PropertyFilter filter) {
        add(new Option(name, key, group, defaultValue == null ? null : defaultValue.toString(), 'i', min, max, null, filter));
    }

    public void addStringOption(String name, String key, int group, String defaultValue, int minLength, int maxLength, PropertyFilter filter) {
        add(new Option(name, key, group, defaultValue, 's', minLength, maxLength, null, filter));
    }

    public void addChoiceOption(String name, String key, int group, String defaultValue, String[] choices, PropertyFilter filter) {
        add(new Option(name, key, group, defaultValue, 'c', 0, 0, choices, filter));
    }

    /** The option of the name or short key, ignoring case, or null. */
    Option getOption(String nameOrKey) {
        return options.get(nameOrKey.toLowerCase(Locale.ROOT));
    }
}
