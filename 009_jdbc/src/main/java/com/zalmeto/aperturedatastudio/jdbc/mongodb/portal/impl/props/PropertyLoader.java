package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.IssueAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriverPropertyInfos;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The definitions of the configuration options of a driver (a PropertyTemplate: its session
 * properties), read from resource bundles, and the options made from a connection string with them.
 * A definition is a bundle entry ("property." instead of "config." for a PropertyTemplate)
 * <pre>config.&lt;Name&gt;=&lt;TYPE&gt;|&lt;default&gt;|&lt;min&gt;|&lt;max&gt;|&lt;choices&gt;|&lt;normalizers&gt;</pre>
 * with TYPE one of the PropertyContext types, choices (of an ENUM, whose default names one of them;
 * a choice written Name=code has that code instead of its index) and normalizers (class names of PropertyNormalizer implementations) separated by ','; trailing
 * parts may be left out. Other bundle entries are ignored. Names match ignoring case; a later
 * definition of a name replaces the earlier one.
 */
public class PropertyLoader {

    /** The bundle entries this loader reads: "config." for configuration options (PropertyTemplate reads "property."). */
    private final String prefix;

    private final Map<String, PropertyContext> properties = new LinkedHashMap<String, PropertyContext>();

    public PropertyLoader() {
        this("config.");
    }

    protected PropertyLoader(String prefix) {
        this.prefix = prefix;
    }

    /** A loader starting with the definitions of base. */
    public PropertyLoader(PropertyLoader base) {
        this.prefix = base.prefix;
        properties.putAll(base.properties);
    }

    public synchronized void loadBundle(ResourceBundle bundle) {
        for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            if (key.startsWith(prefix)) {
                PropertyContext p = parseDefinition(key.substring(prefix.length()), bundle.getString(key));
                properties.put(p.getName().toUpperCase(Locale.ROOT), p);
            }
        }
    }

    public void addBundle(ResourceBundle bundle) {
        loadBundle(bundle);
    }

    /** The definition of the property; null when there is none. */
    public synchronized PropertyContext findProperty(String name) {
        return name == null ? null : properties.get(name.toUpperCase(Locale.ROOT));
    }

    public PropertyContext getProperty(String name) {
        return findProperty(name);
    }

    public PropertyContext getOption(String name) {
        return findProperty(name);
    }

    public PropertyContext findOption(String name) {
        return findProperty(name);
    }

    public PropertyContext lookup(String name) {
        return findProperty(name);
    }

    /**
     * The options of a connection string ("name=value;..."): each value converted to the type of
     * its definition, unset properties given their defaults, then every normalizer run. A value of
     * the wrong type is a PropertyTypeException.
     */
    public ConnectionOptions createProperties(FactoryAPI factory, String connectionString, Map<String, IssueAPI> issues)
            throws PropertyTypeException {
        return build(factory, connectionString, null, issues, true);
    }

    public ConnectionOptions buildProperties(FactoryAPI factory, String connectionString, Map<String, IssueAPI> issues)
            throws PropertyTypeException {
        return build(factory, connectionString, null, issues, false);
    }

    /**
     * As createProperties, but every property of the string is entered in issues (with whether the
     * driver knows it and, for a value of the wrong type, the problem) instead of failing.
     */
    public ConnectionOptions createOptions(FactoryAPI factory, String connectionString, Map<String, IssueAPI> issues)
            throws PropertyTypeException {
        return build(factory, connectionString, null, issues, false);
    }

    /** The options of the connection string laid over those already set in original. */
    public ConnectionOptions coalesceProperties(FactoryAPI factory, String connectionString, ConnectionOptions original)
            throws PropertyTypeException {
        return build(factory, connectionString, original, null, false);
    }

    /**
     * The connection properties the definitions know as "name=value;..." (a value holding ';' in
     * braces); secret values, the password (held apart, as chars) among them, only when withSecrets.
     */
    public String buildConnectionString(BaseConnectionProperties connectionProperties, boolean withSecrets) {
        StringBuilder sb = new StringBuilder();
        for (Enumeration<?> names = connectionProperties.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            PropertyContext p = findProperty(name);
            String value = connectionProperties.getProperty(name);
            if (p == null || value == null || (p.getType() == PropertyContext.Type.SECRET && !withSecrets)) {
                continue;
            }
            append(sb, p, value);
        }
        char[] password = connectionProperties.getPassword();
        if (withSecrets && password != null && findProperty("Password") != null) {
            append(sb, findProperty("Password"), new String(password));
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, PropertyContext p, String value) {
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(p.getName()).append('=').append(value.indexOf(';') >= 0 ? "{" + value + "}" : value);
    }

    /** Reports every defined property with its default value and, for an enumeration, its choices. */
    public synchronized void loadDriverPropertyInformation(BaseDriverPropertyInfos infos) {
        for (PropertyContext p : properties.values()) {
            infos.add(p.getName(), defaultText(p), p.getChoices());
        }
    }

    private ConnectionOptions build(FactoryAPI factory, String connectionString, ConnectionOptions original,
            Map<String, IssueAPI> issues, boolean strict) throws PropertyTypeException {
        ConnectionOptions options = new ConnectionOptions();
        options.setTemplate(this);
        options.setFactory(factory);
        if (original != null) {
            options.putAll(original);
        }
        Properties parsed;
        try {
            parsed = connectionString == null || connectionString.isEmpty() ? new Properties()
                    : PropertyTokenizer.parse(connectionString);
        } catch (PropertySyntaxException e) {
            throw new PropertyTypeException(9916, new Object[] {connectionString, e.getMessage()}, e);
        }
        for (String key : parsed.stringPropertyNames()) {
            String text = parsed.getProperty(key);
            PropertyContext p = findProperty(key);
            try {
                options.setValue(p == null ? key : p.getName(), p == null ? text : convert(p, text));
                // a name the other template (session or configuration) took keeps its entry
                if (issues != null && (p != null || issues.get(key) == null || !issues.get(key).isUsed())) {
                    issues.put(key, new DriverPropertiesJson(key, text, p != null, null));
                }
            } catch (PropertyTypeException e) {
                if (issues == null || strict) {
                    throw e;
                }
                issues.put(key, new DriverPropertiesJson(key, text, true, e.getMessage()));
            }
        }
        for (PropertyContext p : properties.values()) {
            if (options.isNull(p.getName()) && p.getDefaultValue() != null) {
                options.setValue(p.getName(), p.getType() == PropertyContext.Type.ENUM ? defaultText(p) : p.getDefaultValue());
            }
        }
        for (PropertyContext p : properties.values()) {
            for (PropertyNormalizer n : p.getNormalizers()) {
                n.normalize(factory, p, options);
            }
        }
        for (PropertyContext p : properties.values()) {
            for (PropertyNormalizer n : p.getNormalizers()) {
                n.validate(factory, p, options);
            }
        }
        options.setModified(false);
        return options;
    }

    /** The text converted to the type of the property. */
    private static Object convert(PropertyContext p, String text) throws PropertyTypeException {
        String t = text.trim();
        try {
            switch (p.getType()) {
                case INTEGER:
                    return Integer.valueOf(t);
                case LONG:
                    return Long.valueOf(t);
                case DOUBLE:
                    return Double.valueOf(t);
                case BOOLEAN:
                    if (t.equalsIgnoreCase("true") || t.equals("1")) {
                        return Boolean.TRUE;
                    }
                    if (t.equalsIgnoreCase("false") || t.equals("0")) {
                        return Boolean.FALSE;
                    }
                    break;
                case SECRET:
                    return text.toCharArray();
                case ENUM:
                    for (String choice : p.getChoices()) {
                        if (choice.equalsIgnoreCase(t)) {
                            return choice;
                        }
                    }
                    break;
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            throw new PropertyTypeException(9916, new Object[] {p.getName(), text}, e);
        }
        throw new PropertyTypeException(9916, new Object[] {p.getName(), text}, null);
    }

    private static String defaultText(PropertyContext p) {
        Object d = p.getDefaultValue();
        if (d == null) {
            return null;
        }
        return p.getType() == PropertyContext.Type.ENUM ? p.getChoices()[((Short) d).intValue()] : d.toString();
    }

    private static PropertyContext parseDefinition(String name, String definition) {
        String[] parts = definition.split("\\|", -1);
        PropertyContext.Type type = PropertyContext.Type.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
        String[] choices = part(parts, 4) == null ? null : part(parts, 4).split("\\s*,\\s*");
        int[] codes = choices == null ? null : new int[choices.length];
        for (int i = 0; codes != null && i < choices.length; i++) {
            int eq = choices[i].indexOf('=');
            codes[i] = eq < 0 ? i : Integer.parseInt(choices[i].substring(eq + 1).trim());
            choices[i] = eq < 0 ? choices[i] : choices[i].substring(0, eq).trim();
        }
        Object defaultValue = typed(type, part(parts, 1), choices);
        Object min = typed(type, part(parts, 2), null);
        Object max = typed(type, part(parts, 3), null);
        String list = part(parts, 5);
        String[] classNames = list == null ? new String[0] : list.split("\\s*,\\s*");
        PropertyNormalizer[] normalizers = new PropertyNormalizer[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                normalizers[i] = newNormalizer(Class.forName(classNames[i]));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Normalizer " + classNames[i] + " of property " + name, e);
            }
        }
        return new PropertyContext(name, type, defaultValue, min, max, choices, codes, normalizers);
    }

    /** The class's shared INSTANCE where it has one (the adapter's package-private normalizers), else a new one. */
    private static PropertyNormalizer newNormalizer(Class<?> c) throws ReflectiveOperationException {
        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
            if (f.getName().equals("INSTANCE") && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                return (PropertyNormalizer) f.get(null);
            }
        }
        return (PropertyNormalizer) c.getDeclaredConstructor().newInstance();
    }

    private static String part(String[] parts, int index) {
        return index < parts.length && !parts[index].trim().isEmpty() ? parts[index].trim() : null;
    }

    private static Object typed(PropertyContext.Type type, String text, String[] choices) {
        if (text == null) {
            return null;
        }
        switch (type) {
            case INTEGER:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case DOUBLE:
                return Double.valueOf(text);
            case BOOLEAN:
                return Boolean.valueOf(text);
            case ENUM:
                for (short i = 0; i < choices.length; i++) {
                    if (choices[i].equalsIgnoreCase(text)) {
                        return Short.valueOf(i);
                    }
                }
                throw new IllegalArgumentException("Default " + text + " is not one of the choices");
            default:
                return text;
        }
    }
}
