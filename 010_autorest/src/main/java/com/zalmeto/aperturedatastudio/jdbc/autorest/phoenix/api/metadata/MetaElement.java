package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * A column or group inside a table, with the settings that make it part of a key.
 */
public abstract class MetaElement extends MetaNode
{
    protected boolean unique;
    protected boolean primaryKey;
    protected Integer length;

    protected MetaElement(MetaContainer parent)
    {
        super(parent);
    }

    public boolean isRegular()
    {
        return isColumn();
    }

    public boolean isComplex()
    {
        return !isColumn();
    }

    public boolean isPositional()
    {
        return isPlaceholder();
    }

    public void setKeyPosition(int keyPosition)
    {
        this.keyPosition = keyPosition;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setLength(int length)
    {
        this.length = length;
    }
}
