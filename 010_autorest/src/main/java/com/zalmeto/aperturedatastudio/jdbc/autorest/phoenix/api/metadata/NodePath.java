package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path of names from a table to one of its nodes, written "a/b/c".
 */
public final class NodePath
{
    private final List<String> names;

    private NodePath(List<String> names)
    {
        this.names = names;
    }

    /**
     * "a/b/c" as a path; an empty segment (as in "a//b") is refused.
     */
    public static NodePath parse(String text)
    {
        List<String> names = new ArrayList<>();
        for (String s : text.split("/", -1))
        {
            if (s.isEmpty())
            {
                throw new IllegalArgumentException("empty segment in " + text);
            }
            names.add(s);
        }
        return new NodePath(names);
    }

    static NodePath of(MetaNode node)
    {
        List<String> names = new ArrayList<>();
        for (MetaNode n = node; n != null && n.getParent() != null; n = n.getParent())
        {
            names.add(n.getName());
        }
        Collections.reverse(names);
        return new NodePath(names);
    }

    /**
     * The node at this path below root, or null; with exact false names match in any case.
     */
    public MetaNode resolve(MetaContainer root, boolean exact)
    {
        MetaNode node = root;
        for (String name : names)
        {
            if (!(node instanceof MetaContainer))
            {
                return null;
            }
            MetaNode next = null;
            for (MetaElement e : ((MetaContainer) node).getFields())
            {
                if (exact ? e.getName().equals(name) : e.getName().equalsIgnoreCase(name))
                {
                    next = e;
                    break;
                }
            }
            if (next == null)
            {
                return null;
            }
            node = next;
        }
        return node;
    }

    public String toPathString()
    {
        return String.join("/", names);
    }

    @Override
    public String toString()
    {
        return toPathString();
    }
}
