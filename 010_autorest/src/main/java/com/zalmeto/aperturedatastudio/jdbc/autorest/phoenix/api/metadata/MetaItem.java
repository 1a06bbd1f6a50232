package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A named collection of schema objects, looked up by name in any case.
 */
public abstract class MetaItem
{
    protected String name;
    protected final List<MetaObjectBase> objects = new ArrayList<>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<MetaObjectBase> getObjects()
    {
        return objects;
    }

    public int getObjectCount()
    {
        return objects.size();
    }

    public MetaObjectBase getObjectAt(int index)
    {
        return objects.get(index);
    }

    public MetaObjectBase findObject(String name)
    {
        for (MetaObjectBase o : objects)
        {
            if (o.getName().equalsIgnoreCase(name))
            {
                return o;
            }
        }
        return null;
    }

    public void addObject(MetaObjectBase object)
    {
        objects.add(object);
    }

    public void addObjects(List<? extends MetaObjectBase> list)
    {
        objects.addAll(list);
    }

    public void removeObject(String name)
    {
        objects.remove(findObject(name));
    }
}
