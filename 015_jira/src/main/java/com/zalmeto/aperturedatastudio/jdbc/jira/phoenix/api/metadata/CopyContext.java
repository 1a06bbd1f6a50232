package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import java.util.IdentityHashMap;
import java.util.Map;

/** State of one copy of a table: which copy stands for which original. */
public class CopyContext
{
    private final Map<Object, Object> copies = new IdentityHashMap<>();

    public void put(Object original, Object copy)
    {
        copies.put(original, copy);
    }

    /** The copy made of original in this context, or null. */
    public Object get(Object original)
    {
        return copies.get(original);
    }
}
