package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriverPropertyInfos;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The connection properties a driver knows: each with its definition (name, kind, default,
 * bounds), a short name, flags, the allowed choices of an enumerated property and the normalizer
 * its values go through. Builds the ConnectionOptions of a connection string: the defaults, then
 * the given values (unknown names are kept as given), then numbers kept within their bounds, then
 * each normalizer's normalize and validate. Names and short names match ignoring case. The resource
 * bundles added give the descriptions ("name.description") reported by loadDriverPropertyInformation.
 */
public abstract class DefinitionTemplate {

    /** Error code of a value that does not fit its property (arguments: name, value). */
    public static final int ERROR_INVALID_VALUE = 9981;

    private static final class Entry {
        final ConnectionDefinition definition;
        final String shortName;
        final int flags;
        final String[] choices;
        final PropsNormalizer normalizer;

        Entry(ConnectionDefinition definition, String shortName, int flags, String[] choices, PropsNormalizer normalizer) {
            this.definition = definition;
            this.shortName = shortName;
            this.flags = flags;
            this.choices = choices;
            this.normalizer = normalizer;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<ResourceBundle> bundles = new ArrayList<>();

    protected DefinitionTemplate() {
    }

    /** A copy of the base's properties and bundles, to which more can be added. */
    protected DefinitionTemplate(DefinitionTemplate base) {
        synchronized (base) {
            entries.addAll(base.entries);
            bundles.addAll(base.bundles);
        }
    }

    public synchronized void addBundle(ResourceBundle bundle) {
        if (bundle != null && !bundles.contains(bundle)) {
            bundles.add(bundle);
        }
    }

    private synchronized void add(String name, String shortName, int flags, OptionType type, Object defaultValue,
            Object min, Object max, String[] choices, PropsNormalizer normalizer) {
        Entry existing = find(name);
        if (existing != null) {
            entries.remove(existing);
        }
        entries.add(new Entry(new ConnectionDefinition(name, type, defaultValue, min, max, true), shortName, flags,
                choices, normalizer));
    }

    private static OptionType typeOf(Object value) {
        if (value instanceof Boolean) {
            return OptionType.BOOLEAN;
        }
        if (value instanceof Integer) {
            return OptionType.INTEGER;
        }
        if (value instanceof Long) {
            return OptionType.LONG;
        }
        if (value instanceof Double) {
            return OptionType.DOUBLE;
        }
        return OptionType.STRING;
    }

    /** A property whose kind follows its default value (text when it has none). */
    public void addProperty(String name, String shortName, int flags, Object defaultValue, PropsNormalizer normalizer) {
        add(name, shortName, flags, typeOf(defaultValue), defaultValue, null, null, null, normalizer);
    }

    /** A number kept within min and max; a text default makes it a text property with a length range. */
    public void addRangedProperty(String name, String shortName, int flags, Object defaultValue, int min, int max,
            PropsNormalizer normalizer) {
        OptionType type = defaultValue == null ? OptionType.INTEGER : typeOf(defaultValue);
        add(name, shortName, flags, type, defaultValue, Integer.valueOf(min), Integer.valueOf(max), null, normalizer);
    }

    /** One of the given choices, matched ignoring case and stored as the choice's own spelling. */
    public void addChoiceProperty(String name, String shortName, int flags, String defaultValue, String[] choices,
            PropsNormalizer normalizer) {
        add(name, shortName, flags, OptionType.ENUM, defaultValue, null, null, choices, normalizer);
    }

    private synchronized Entry find(String name) {
        if (name == null) {
            return null;
        }
        for (Entry entry : entries) {
            if (entry.definition.getName().equalsIgnoreCase(name)
                    || (entry.shortName != null && entry.shortName.equalsIgnoreCase(name))) {
                return entry;
            }
        }
        return null;
    }

    /** The choices of an enumerated property; null for other properties and unknown names. */
    public String[] getChoices(String name) {
        Entry entry = find(name);
        return entry == null ? null : entry.choices;
    }

    /** The definition of the property with this name or short name; null when there is none. */
    public ConnectionDefinition findByName(String name) {
        Entry entry = find(name);
        return entry == null ? null : entry.definition;
    }

    private synchronized List<Entry> snapshot() {
        return new ArrayList<>(entries);
    }

    private String description(String name) {
        for (ResourceBundle bundle : bundles) {
            try {
                return bundle.getString(name + ".description");
            } catch (MissingResourceException e) {
                // not in this bundle
            }
        }
        return null;
    }

    /** One DriverPropertyInfo per connection property: its default, description and choices. */
    public void loadDriverPropertyInformation(BaseDriverPropertyInfos infos) {
        for (Entry entry : snapshot()) {
            ConnectionDefinition def = entry.definition;
            if (!def.isConnectionOption()) {
                continue;
            }
            DriverPropertyInfo info = new DriverPropertyInfo(def.getName(),
                    def.getDefaultValue() == null ? null : def.getDefaultValue().toString());
            info.description = description(def.getName());
            info.choices = entry.choices == null ? null : entry.choices.clone();
            infos.add(info);
        }
    }

    /** The value text as the kind of the property; PropertyError when it is no value of that kind. */
    private static Object convert(Entry entry, String text) throws PropertyError {
        ConnectionDefinition def = entry.definition;
        try {
            switch (def.getType()) {
                case BOOLEAN:
                    if (text.equalsIgnoreCase("true") || text.equals("1")) {
                        return Boolean.TRUE;
                    }
                    if (text.equalsIgnoreCase("false") || text.equals("0")) {
                        return Boolean.FALSE;
                    }
                    throw new PropertyError(ERROR_INVALID_VALUE, def.getName(), text);
                case INTEGER:
                    return Integer.valueOf(text.trim());
                case LONG:
                    return Long.valueOf(text.trim());
                case DOUBLE:
                    return Double.valueOf(text.trim());
                case SECRET:
                    return text.toCharArray();
                case ENUM:
                    for (String choice : entry.choices) {
                        if (choice.equalsIgnoreCase(text.trim())) {
                            return choice;
                        }
                    }
                    throw new PropertyError(ERROR_INVALID_VALUE, def.getName(), text);
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            throw new PropertyError(e, ERROR_INVALID_VALUE, def.getName(), text);
        }
    }

    /** A number outside the bounds of a ranged property takes the nearer bound. */
    private static void keepInRange(ConnectionDefinition def, ConnectionOptions options) throws PropertyError {
        if (def.getMin() == null || options.isNull(def.getName())) {
            return;
        }
        if (def.getType() == OptionType.INTEGER) {
            int value = options.getInteger(def.getName());
            int min = (Integer) def.getMin();
            int max = (Integer) def.getMax();
            if (value < min || value > max) {
                options.setValue(def.getName(), Integer.valueOf(value < min ? min : max));
            }
        }
    }

    /** The name=value pairs of a connection string, skipping a leading jdbc URL part. */
    private static Properties parse(String connectionString) throws PropertyError {
        String text = connectionString == null ? "" : connectionString;
        if (text.startsWith("jdbc:")) {
            int semicolon = text.indexOf(';');
            text = semicolon < 0 ? "" : text.substring(semicolon + 1);
        }
        try {
            return ConnectionStringTokenizer.parseProperties(text);
        } catch (TokenOffsetException e) {
            throw new PropertyError(e, ERROR_INVALID_VALUE, "connection string", text);
        }
    }

    /**
     * The options of a connection string. A value that does not fit its property is put into
     * issues under the property's name when issues is given, else thrown.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ConnectionOptions createOptions(FactoryAPI api, String connectionString, Map issues) throws PropertyError {
        ConnectionOptions options = new ConnectionOptions(this);
        options.setDriverContext(api);
        List<Entry> all = snapshot();
        for (Entry entry : all) {
            if (entry.definition.getDefaultValue() != null) {
                options.setValue(entry.definition.getName(), entry.definition.getDefaultValue());
            }
        }
        Properties given = parse(connectionString);
        for (String key : given.stringPropertyNames()) {
            Entry entry = find(key);
            String text = given.getProperty(key);
            if (entry == null) {
                options.setOption(key, text);
                continue;
            }
            try {
                options.setValue(entry.definition.getName(), convert(entry, text));
            } catch (PropertyError e) {
                if (issues == null) {
                    throw e;
                }
                issues.put(entry.definition.getName(), e);
            }
        }
        for (Entry entry : all) {
            keepInRange(entry.definition, options);
        }
        for (Entry entry : all) {
            if (entry.normalizer != null) {
                entry.normalizer.normalize(api, entry.definition, options);
            }
        }
        for (Entry entry : all) {
            if (entry.normalizer != null) {
                entry.normalizer.validate(api, entry.definition, options);
            }
        }
        return options;
    }

    /**
     * The options of the connection string, completed with the values of props that the string
     * does not set.
     */
    public ConnectionOptions coalesceOptions(FactoryAPI api, String connectionString, ConnectionOptions props) throws PropertyError {
        ConnectionOptions options = createOptions(api, connectionString, null);
        Properties given = parse(connectionString);
        Properties current = props.getProperties();
        for (String key : current.stringPropertyNames()) {
            Entry entry = find(key);
            String name = entry == null ? key : entry.definition.getName();
            boolean setByString = false;
            for (String g : given.stringPropertyNames()) {
                Entry ge = find(g);
                setByString |= (ge == null ? g : ge.definition.getName()).equalsIgnoreCase(name);
            }
            if (!setByString) {
                options.setValue(name, entry == null ? current.getProperty(key) : convert(entry, current.getProperty(key)));
            }
        }
        return options;
    }

    /**
     * The connection string of the properties: "Name=value;" for each property that has a value
     * (its name upper-cased as key in props), with all only those that differ from the default.
     */
    public String buildConnectionString(BaseConnectionProperties props, boolean all) {
        StringBuilder sb = new StringBuilder();
        for (Entry entry : snapshot()) {
            ConnectionDefinition def = entry.definition;
            String value = props.get(def.getName().toUpperCase());
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (!all && def.getDefaultValue() != null && def.getDefaultValue().toString().equalsIgnoreCase(value)) {
                continue;
            }
            Properties one = new Properties();
            one.setProperty(def.getName(), value);
            sb.append(ConnectionStringTokenizer.toPropertyString(one));
        }
        return sb.toString();
    }
}
