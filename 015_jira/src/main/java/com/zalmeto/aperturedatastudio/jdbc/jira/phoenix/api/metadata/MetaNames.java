package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** Rules for the names of metadata elements. */
public final class MetaNames
{
    private MetaNames()
    {
    }

    /** True for a name the loader generated for an element that has none. */
    public static boolean isArtificialName(String name)
    {
        return Identifier.isArtificialName(name);
    }
}
