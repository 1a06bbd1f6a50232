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

    /** A one-segment path; type (a DataType ordinal) tells what the segment holds and is not compared. */
    public FieldPath(String name, int type)
    {
        this(name);
    }

    /** parent followed by a named member. */
    public FieldPath(FieldPath parent, String name, int type)
    {
        this.segments = java.util.Arrays.copyOf(parent.segments, parent.segments.length + 1);
        this.segments[parent.segments.length] = name;
    }

    /** parent followed by an array position. */
    public FieldPath(FieldPath parent, int index, int type)
    {
        this(parent, String.valueOf(index), type);
    }

    public int size()
    {
        return segments.length;
    }

    public String get(int index)
    {
        return segments[index];
    }

    /** The last segment, the name of the field itself. */
    public String getLeafName()
    {
        return segments.length == 0 ? "" : segments[segments.length - 1];
    }

    /** The segments joined by '/'. */
    public String getPathString()
    {
        return join('/');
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
