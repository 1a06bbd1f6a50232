package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A read-only collection view of an array, without copying it.
 */
public class ArrayCollection<T> extends AbstractCollection<T>
{
    private final T[] items;

    public ArrayCollection(T[] items)
    {
        this.items = items;
    }

    @Override
    public Iterator<T> iterator()
    {
        return Arrays.asList(items).iterator();
    }

    @Override
    public int size()
    {
        return items.length;
    }
}
