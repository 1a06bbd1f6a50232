package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.util.ArrayList;

/**
 * An ordered list of parse results (nodes, names, nested lists); callers cast what they get.
 */
public class ParseNodeList
{
    private final ArrayList<Object> items = new ArrayList<>();

    public void add(Object item)
    {
        items.add(item);
    }

    public void addItem(Object item)
    {
        items.add(item);
    }

    public Object get(int index)
    {
        return items.get(index);
    }

    public Object elementAt(int index)
    {
        return items.get(index);
    }

    public int size()
    {
        return items.size();
    }

    /** Keeps the first newSize items. */
    public void truncate(int newSize)
    {
        while (items.size() > newSize) items.remove(items.size() - 1);
    }
}
