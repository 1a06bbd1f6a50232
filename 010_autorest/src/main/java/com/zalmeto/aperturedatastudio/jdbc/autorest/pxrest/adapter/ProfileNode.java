package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanNode;

/**
 * A node of a schema profile: a named value that may be an array, a map (with key and value
 * nodes) or an object. What does not override a method is an empty, valid scalar node.
 */
public interface ProfileNode
{
    default String getName()
    {
        return "";
    }

    default String getValue()
    {
        return getName();
    }

    default ScanNode getKeyNode()
    {
        return null;
    }

    default ScanNode getValueNode()
    {
        return null;
    }

    default int getMinArrayLength()
    {
        return 0;
    }

    default int getMaxArrayLength()
    {
        return 0;
    }

    default boolean isArray()
    {
        return false;
    }

    default boolean isMap()
    {
        return false;
    }

    default boolean isObject()
    {
        return false;
    }

    default boolean isValid()
    {
        return true;
    }

    default boolean isQuoted()
    {
        return false;
    }
}
