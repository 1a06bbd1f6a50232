package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

/**
 * The definition of one connection property: its name, value type, default value, for numbers the
 * range of allowed values (null where unbounded), for an enumeration its choices, and the
 * normalizers that adjust and check its value. Defaults and bounds are boxed as the type's own Java
 * type (Integer, Long, Double, Boolean, String); an enumeration's default is the Short index of its
 * choice. Each choice has a code (its index unless given), which the options report as its number.
 */
public class PropertyContext {

    /** The type of a property's value. */
    public enum Type {
        STRING, SECRET, ENUM, BOOLEAN, INTEGER, LONG, DOUBLE
    }

    private final String name;
    private final Type type;
    private final Object defaultValue;
    private final Object minValue;
    private final Object maxValue;
    private final String[] choices;
    private final int[] codes;
    private final PropertyNormalizer[] normalizers;

    public PropertyContext(String name, Type type, Object defaultValue, Object minValue, Object maxValue,
            String[] choices, int[] codes, PropertyNormalizer[] normalizers) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.choices = choices;
        this.codes = codes;
        this.normalizers = normalizers;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The default value, as getDefaultValue. */
    public Object getValue() {
        return defaultValue;
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }

    String[] getChoices() {
        return choices;
    }

    /** The code of the choice named (ignoring case); null when it is none of them. */
    Integer codeOf(String choice) {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].equalsIgnoreCase(choice.trim())) {
                return Integer.valueOf(codes[i]);
            }
        }
        return null;
    }

    PropertyNormalizer[] getNormalizers() {
        return normalizers;
    }
}
