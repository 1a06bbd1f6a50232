package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

/**
 * The definition of one connection property: its name, kind, default value and, for numbers, the
 * bounds a value is kept in (null for none). min, max and the default are of the kind's Java type
 * (Integer, Long, Double, Boolean or String). A connection option is one that belongs in the
 * connection string, as opposed to a property used only inside the driver.
 */
public class ConnectionDefinition {

    private final String name;
    private final OptionType type;
    private final Object defaultValue;
    private final Object min;
    private final Object max;
    private final boolean connectionOption;

    public ConnectionDefinition(String name, OptionType type, Object defaultValue, Object min, Object max,
            boolean connectionOption) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.connectionOption = connectionOption;
    }

    public String getName() {
        return name;
    }

    public OptionType getType() {
        return type;
    }

    /** The type of the stored value, see OptionType.valueType. */
    public OptionType getDataType() {
        return type.valueType();
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }

    public boolean isConnectionOption() {
        return connectionOption;
    }
}
