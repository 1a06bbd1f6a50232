package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * Reads "key=value" tokens of a connection string separated by ';'. A value in double quotes
 * may hold ';' and doubled quotes stand for one. Each scanToken call reads one token.
 */
public class PropertyTokenizer
{
    private final String text;
    private String key;
    private String value;

    public PropertyTokenizer(String text)
    {
        this.text = text;
    }

    public int getStart()
    {
        return 0;
    }

    public int getLength()
    {
        return text.length();
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    /** Reads the token at pos; returns its length including the trailing separator. */
    public int scanToken(int pos) throws PropertyParseException
    {
        int i = pos;
        int eq = -1;
        while (i < text.length() && text.charAt(i) != ';' && eq < 0)
        {
            if (text.charAt(i) == '=')
            {
                eq = i;
            }
            i++;
        }
        if (eq < 0)
        {
            key = text.substring(pos, i).trim();
            value = "";
            return i - pos + (i < text.length() ? 1 : 0);
        }
        key = text.substring(pos, eq).trim();
        StringBuilder v = new StringBuilder();
        i = eq + 1;
        while (i < text.length() && text.charAt(i) == ' ')
        {
            i++;
        }
        if (i < text.length() && text.charAt(i) == '"')
        {
            i++;
            while (true)
            {
                if (i >= text.length())
                {
                    throw new PropertyParseException("Unterminated quoted value", i);
                }
                char c = text.charAt(i++);
                if (c == '"')
                {
                    if (i < text.length() && text.charAt(i) == '"')
                    {
                        i++;
                    }
                    else
                    {
                        break;
                    }
                }
                v.append(c);
            }
            while (i < text.length() && text.charAt(i) != ';')
            {
                if (text.charAt(i++) != ' ')
                {
                    throw new PropertyParseException("Text after quoted value", i - 1);
                }
            }
        }
        else
        {
            while (i < text.length() && text.charAt(i) != ';')
            {
                v.append(text.charAt(i++));
            }
        }
        value = v.toString().trim();
        return i - pos + (i < text.length() ? 1 : 0);
    }
}
