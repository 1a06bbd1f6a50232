package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import java.util.Arrays;

/**
 * The path of a field in a response document, as its segments from the root.
 */
public final class FieldPath
{
    private final String[] segments;

    public FieldPath(String... segments)
    {
        this.segments = segments.clone();
    }

    public int size()
    {
        return segments.length;
    }

    public String get(int index)
    {
        return segments[index];
    }

    /** The segments joined by the separator, such as "fields/status/name". */
    public String join(char separator)
    {
        return String.join(String.valueOf(separator), segments);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FieldPath && Arrays.equals(segments, ((FieldPath) o).segments);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(segments);
    }

    @Override
    public String toString()
    {
        return join('/');
    }
}
