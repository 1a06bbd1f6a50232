package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A field path such as "fields/status/name" or "items[0]/id", resolved against a table's field
 * tree. A last segment "*" stands for the field the path reaches (or, for a complex field, its
 * first column); a ":value" or ",format" suffix of a placeholder is ignored.
 */
public final class PathResolver
{
    private final List<String> segments;

    private PathResolver(List<String> segments)
    {
        this.segments = segments;
    }

    /** Parses the path; an empty segment is an IllegalArgumentException. */
    public static PathResolver parse(String path)
    {
        String p = path;
        int cut = p.indexOf(',');
        if (cut > -1)
            p = p.substring(0, cut);
        List<String> segments = new ArrayList<>();
        for (String s : p.split("/", -1))
        {
            int colon = s.indexOf(':');
            if (colon > -1)
                s = s.substring(0, colon);
            int bracket = s.indexOf('[');
            if (bracket > -1)
                s = s.substring(0, bracket);
            if (s.isEmpty())
                throw new IllegalArgumentException("empty segment in path " + path);
            segments.add(s);
        }
        return new PathResolver(segments);
    }

    /** The field the path names below root, or null; "*" is accepted only with wildcard. */
    public FieldNode resolve(ComplexNode root, boolean wildcard)
    {
        ComplexNode node = root;
        FieldNode field = null;
        for (int i = 0; i < segments.size(); i++)
        {
            String s = segments.get(i);
            if (s.equals("*"))
            {
                if (!wildcard || i != segments.size() - 1)
                    throw new IllegalArgumentException("misplaced * in path");
                if (field == null || field.isColumn())
                    return field;
                for (FieldNode c : ((ComplexNode) field).getChildren())
                    if (c.isColumn())
                        return c;
                return null;
            }
            if (node == null)
                return null;
            field = node.getChild(s);
            if (field == null)
                return null;
            node = field instanceof ComplexNode ? (ComplexNode) field : null;
        }
        return field;
    }
}
