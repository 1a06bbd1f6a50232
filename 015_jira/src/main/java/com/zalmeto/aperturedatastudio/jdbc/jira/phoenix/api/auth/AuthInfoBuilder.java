package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

/**
 * What an AuthScheme reads from the session it authenticates: the connection options, and
 * strings built from a pattern of option names and quoted literals.
 */
public interface AuthInfoBuilder
{
    PropertySet getOptions();

    /** The metadata map of the session; null until a configuration is loaded. */
    default PagingInfo getMetaMap()
    {
        return null;
    }

    /**
     * Concatenates the pattern's parts: a part in single quotes is literal text, any other part is
     * the value of the option of that name (empty when unset).
     */
    default String buildStringFromPattern(String[] pattern)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : pattern)
        {
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'"))
            {
                sb.append(part, 1, part.length() - 1);
            }
            else
            {
                String value = getOptions().getString(part);
                sb.append(value == null ? "" : value);
            }
        }
        return sb.toString();
    }
}
