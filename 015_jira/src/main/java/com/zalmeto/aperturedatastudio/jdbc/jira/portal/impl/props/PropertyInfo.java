package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * One option of a template: its name and alias, flags, default, and either bounds (a number's
 * value, a text's length) or the allowed choices, and an optional handler.
 */
public class PropertyInfo
{
    final String name;
    final String alias;
    final int flags;
    private final Object value;
    private final int min;
    private final int max;
    private final String[] choices;
    final ValueHandler handler;

    PropertyInfo(String name, String alias, int flags, Object value, int min, int max, String[] choices, ValueHandler handler)
    {
        this.name = name;
        this.alias = alias;
        this.flags = flags;
        this.value = value;
        this.min = min;
        this.max = max;
        this.choices = choices;
        this.handler = handler;
    }

    public String getName()
    {
        return name;
    }

    /** The default value. */
    public Object getValue()
    {
        return value;
    }

    /** The position of text among the option's choices (in any case); null when it has no choices or text is none of them. */
    Integer choiceIndex(String text)
    {
        for (int i = 0; choices != null && i < choices.length; i++)
        {
            if (choices[i] != null && choices[i].equalsIgnoreCase(text))
            {
                return i;
            }
        }
        return null;
    }

    /** text checked against the option's type: the canonical spelling of a choice, or text itself. */
    String check(String text) throws PropertyException
    {
        if (choices != null)
        {
            for (String c : choices)
            {
                if (c != null && c.equalsIgnoreCase(text))
                {
                    return c;
                }
            }
            throw new PropertyException(name + ": '" + text + "' is not one of the allowed values");
        }
        if (value instanceof Boolean)
        {
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text))
            {
                throw new PropertyException(name + ": '" + text + "' is not true or false");
            }
            return text.toLowerCase();
        }
        if (value instanceof Number)
        {
            double d;
            try
            {
                d = Double.parseDouble(text.trim());
            }
            catch (NumberFormatException e)
            {
                throw new PropertyException(name + ": '" + text + "' is not a number");
            }
            if ((min != 0 || max != 0) && (d < min || d > max))
            {
                throw new PropertyException(name + ": " + text + " is outside " + min + ".." + max);
            }
            return text.trim();
        }
        if ((min != 0 || max != 0) && value == null && (text.length() < min || text.length() > max))
        {
            throw new PropertyException(name + ": length of '" + text + "' is outside " + min + ".." + max);
        }
        return text;
    }
}
