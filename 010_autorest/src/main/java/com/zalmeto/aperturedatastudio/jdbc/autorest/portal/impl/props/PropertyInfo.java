package com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props;

import java.util.Arrays;

/**
 * Definition of one connection option: its name and short alias, flags, default, bounds (a value
 * range for numbers, a length range for strings), allowed values and validators.
 */
public class PropertyInfo
{
    final String name;
    final String alias;
    final int flags;
    final Object defaultValue;
    final long min;
    final long max;
    final String[] choices;
    final PropertyValidator[] validators;

    PropertyInfo(String name, String alias, int flags, Object defaultValue, long min, long max, String[] choices, PropertyValidator... validators)
    {
        this.name = name;
        this.alias = alias;
        this.flags = flags;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.choices = choices;
        this.validators = validators;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Converts a value given as text (or already typed) to the option's type and checks it.
     */
    Object convert(Object value) throws PropertyException
    {
        if (value == null)
        {
            return null;
        }
        String text = value.toString().trim();
        try
        {
            if (defaultValue instanceof Integer)
            {
                long n = Long.parseLong(text);
                if (n < min || n > max)
                {
                    throw new PropertyException(name + " must be between " + min + " and " + max + ": " + text);
                }
                return (int) n;
            }
            if (defaultValue instanceof Boolean)
            {
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
                {
                    throw new PropertyException(name + " must be true or false: " + text);
                }
                return Boolean.valueOf(text);
            }
            if (defaultValue instanceof Double)
            {
                return Double.valueOf(text);
            }
        }
        catch (NumberFormatException e)
        {
            throw new PropertyException(name + " is not a number: " + text);
        }
        if (choices != null)
        {
            for (String choice : choices)
            {
                if (choice != null && choice.equalsIgnoreCase(text))
                {
                    return choice;
                }
            }
            throw new PropertyException(name + " must be one of " + Arrays.toString(choices) + ": " + text);
        }
        if (max > 0 && (text.length() < min || text.length() > max))
        {
            throw new PropertyException(name + " must be " + min + " to " + max + " characters long: " + text);
        }
        return value;
    }
}
