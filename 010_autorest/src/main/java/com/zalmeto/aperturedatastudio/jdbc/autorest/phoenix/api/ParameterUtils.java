package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Multi-valued request parameters, written "name[]" with comma-separated values.
 */
public final class ParameterUtils
{
    /** A name ending in "[]"; group 1 is the bare name. */
    public static final Pattern PARAMETER_PATTERN = Pattern.compile("^(.+)\\[\\]$");

    private ParameterUtils()
    {
    }

    public static String replaceParameters(String name, String replacement)
    {
        return PARAMETER_PATTERN.matcher(name).replaceAll(replacement);
    }

    /**
     * "ids[]" with "1,2" gives ids=1 and ids=2; any other name gives the one pair.
     */
    public static List<NameValuePair> parseParameters(String name, String value)
    {
        List<NameValuePair> result = new ArrayList<>();
        java.util.regex.Matcher m = PARAMETER_PATTERN.matcher(name);
        if (!m.matches() || value == null)
        {
            result.add(new BasicNameValuePair(name, value));
            return result;
        }
        for (String v : value.split(","))
        {
            result.add(new BasicNameValuePair(m.group(1), v.trim()));
        }
        return result;
    }

    /**
     * A multi-valued pair as one pair per value under the name as given.
     */
    public static List<NameValuePair> expand(NameValuePair pair)
    {
        List<NameValuePair> result = new ArrayList<>();
        for (NameValuePair p : parseParameters(pair.getName(), pair.getValue()))
        {
            result.add(new BasicNameValuePair(pair.getName(), p.getValue()));
        }
        return result;
    }
}
