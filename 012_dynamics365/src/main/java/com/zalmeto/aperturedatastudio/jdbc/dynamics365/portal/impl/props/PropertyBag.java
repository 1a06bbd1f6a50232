package com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props;

/** Named connection and configuration settings, read in the type the caller asks for. */
public interface PropertyBag
{
    String getString(String name);

    void setString(String name, String value) throws PropertyException;

    /** The value as an Integer, or null when the property is not set. */
    Integer getInteger(String name);

    default Integer getIntegerOption(String name)
    {
        return getInteger(name);
    }

    default int getInt(String name)
    {
        Integer value = getInteger(name);
        return value == null ? 0 : value;
    }

    /** True for "true", "yes", "on" or "1" in any case. */
    default boolean getBoolean(String name)
    {
        String value = getString(name);
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on") || value.equals("1"));
    }

    default boolean isEnabled(String name)
    {
        return getBoolean(name);
    }
}
