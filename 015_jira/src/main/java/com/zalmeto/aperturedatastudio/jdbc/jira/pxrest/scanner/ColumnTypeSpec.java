package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

/**
 * The parsed type of a column spec: kind, length and scale, and the spec's flags (key, nullable,
 * read-only), its remainder and its default.
 */
public class ColumnTypeSpec
{
    /** A bare JSON spec. */
    public static final ColumnTypeSpec ZERO_LENGTH = new ColumnTypeSpec(0, true);
    /** An unbounded array, "[]". */
    public static final ColumnTypeSpec LIST = new ColumnTypeSpec(0, false);
    /** A map, "{...}". */
    public static final ColumnTypeSpec MAP = new ColumnTypeSpec(DataType.Map, 0, 0, false, true, null, null, null);
    /** An object with data keys. */
    public static final ColumnTypeSpec UDT = new ColumnTypeSpec(DataType.UDT, 0, 0, false, true, null, null, null);
    public static final ColumnTypeSpec VARCHAR_255 = new ColumnTypeSpec(DataType.VarChar, 255, 0, false, true, null, null, null);

    public final DataType type;
    public final long length;
    public final int scale;
    /** The length was given explicitly, as in JSON(n). */
    public final boolean byLength;
    /** The column is a key. */
    public final boolean fixedWidth;
    public final boolean nullable;
    /** Read-only flag, null when the spec did not say. */
    public final Boolean signed;
    /** The spec's remainder, a pattern. */
    public final String label;
    /** The spec's default. */
    public final String format;

    /**
     * byLength: a JSON spec with an explicit length n (a VarChar of n); otherwise a list of n
     * elements, where 0 means unbounded.
     */
    public ColumnTypeSpec(int n, boolean byLength)
    {
        this(byLength ? DataType.VarChar : DataType.List, byLength ? n : 0, byLength ? 0 : n, byLength, false, true, null, null, null);
    }

    private ColumnTypeSpec(DataType type, long length, int scale, boolean byLength, boolean key, boolean nullable, Boolean readOnly,
            String remainder, String def)
    {
        this.type = type;
        this.length = length;
        this.scale = scale;
        this.byLength = byLength;
        this.fixedWidth = key;
        this.nullable = nullable;
        this.signed = readOnly;
        this.label = remainder;
        this.format = def;
    }

    public ColumnTypeSpec(DataType type, int length, int scale, boolean key, boolean nullable, Boolean readOnly, String remainder, String def)
    {
        this(type, length, scale, false, key, nullable, readOnly, remainder, def);
    }
}
