package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * The top-level field of a document that a column's value lies under (the first segment of its
 * path; empty for a column at the top level). Columns under the same root take their values
 * from the same part of a request.
 */
public final class RootType implements Comparable<RootType>
{
    private final String root;

    public RootType(String root)
    {
        this.root = root == null ? "" : root;
    }

    /** The root type of a field path. */
    public static RootType of(FieldPath path)
    {
        return new RootType(path.size() > 1 ? path.get(0) : "");
    }

    /** 0 for the same root; otherwise the order of the root names. */
    public int compare(RootType other)
    {
        return other == null ? 1 : root.compareTo(other.root);
    }

    @Override
    public int compareTo(RootType other)
    {
        return compare(other);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RootType && ((RootType) o).root.equals(root);
    }

    @Override
    public int hashCode()
    {
        return root.hashCode();
    }

    @Override
    public String toString()
    {
        return root;
    }
}
