package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.TableBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds an ordered list of columns and groups.
 */
public abstract class MetaContainer extends MetaElement
{
    protected final List<MetaElement> fields = new ArrayList<>();

    protected MetaContainer(MetaContainer parent)
    {
        super(parent);
    }

    @Override
    public boolean isColumn()
    {
        return false;
    }

    /**
     * The outermost container, the table.
     */
    public MetaContainer getTopContainer()
    {
        MetaContainer c = this;
        while (c.parent != null)
        {
            c = c.parent;
        }
        return c;
    }

    /**
     * The table this container belongs to.
     */
    public TableBase getRoot()
    {
        return (TableBase) getTopContainer();
    }

    public List<MetaElement> getFields()
    {
        return fields;
    }

    public List<MetaElement> getChildren()
    {
        return fields;
    }

    public int getFieldCount()
    {
        return fields.size();
    }

    public MetaElement getFieldAt(int index)
    {
        return fields.get(index);
    }

    public void addField(MetaElement field)
    {
        field.parent = this;
        fields.add(field);
    }

    public void addChild(MetaElement field)
    {
        addField(field);
    }

    public void replaceField(MetaElement old, MetaElement field)
    {
        int i = fields.indexOf(old);
        field.parent = this;
        if (i < 0)
        {
            fields.add(field);
        }
        else
        {
            fields.set(i, field);
        }
    }

    /**
     * The field of that name; an exact match first, then one that differs only in case.
     */
    public MetaElement findField(String name)
    {
        for (MetaElement e : fields)
        {
            if (e.getName().equals(name))
            {
                return e;
            }
        }
        for (MetaElement e : fields)
        {
            if (e.getName().equalsIgnoreCase(name))
            {
                return e;
            }
        }
        return null;
    }

    public MetaNode findChild(String name)
    {
        return findField(name);
    }
}
