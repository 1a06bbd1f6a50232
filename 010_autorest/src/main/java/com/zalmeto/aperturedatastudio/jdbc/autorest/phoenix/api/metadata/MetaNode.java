package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * A node of a table's column tree: a column or a group of columns, with its name, label, key
 * position and flags (bit 0x01 key part, 0x40 not null key, 0x100 hidden, 0x200 computed).
 */
public abstract class MetaNode
{
    public static final int FLAG_HIDDEN = 0x100;
    public static final int FLAG_COMPUTED = 0x200;

    protected MetaContainer parent;
    protected String name = "";
    protected String label;
    protected int flags;
    protected int keyPosition = -1;
    protected boolean nullable = true;
    protected boolean virtual;

    protected MetaNode(MetaContainer parent)
    {
        this.parent = parent;
    }

    public abstract boolean isColumn();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name == null ? "" : name;
    }

    public String getLabel()
    {
        return label;
    }

    public int getKeyPosition()
    {
        return keyPosition;
    }

    public boolean isVirtual()
    {
        return virtual;
    }

    /**
     * Hidden nodes are filled by the driver and not written by SQL.
     */
    public boolean isWritable()
    {
        return (flags & (FLAG_HIDDEN | FLAG_COMPUTED)) == 0;
    }

    /**
     * A value must be given: not nullable and not a key filled from the path.
     */
    public boolean isRequired()
    {
        return !nullable && keyPosition < 0;
    }

    /**
     * An unnamed node (a list item or map value) is addressed by position, not by name.
     */
    public boolean isPlaceholder()
    {
        return name.isEmpty();
    }

    public MetaContainer getParent()
    {
        return parent;
    }

    /**
     * The names from the table down to this node.
     */
    public NodePath getPath()
    {
        return NodePath.of(this);
    }
}
