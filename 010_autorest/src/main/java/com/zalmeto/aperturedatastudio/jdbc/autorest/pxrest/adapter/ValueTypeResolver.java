package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.TypeSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a configured column type: "Type[(length[,scale])][=default][,#key][,#notnull]"; an
 * unknown type name, or "JSON", is taken as VarChar.
 */
public final class ValueTypeResolver
{
    private static final Pattern SPEC = Pattern.compile("\\s*([A-Za-z]+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?(.*)", Pattern.DOTALL);

    private ValueTypeResolver()
    {
    }

    /**
     * The type of a field of table's definition.
     */
    public static TypeSpec resolve(String text, String fieldName, RestTable table)
    {
        return parse(text);
    }

    public static TypeSpec parse(String text)
    {
        Matcher m = SPEC.matcher(text);
        if (!m.matches())
        {
            TypeSpec spec = new TypeSpec(DataType.VarChar);
            spec.defaultValue = text;
            return spec;
        }
        TypeSpec spec = new TypeSpec(lookup(m.group(1)));
        if (m.group(2) != null)
        {
            spec.hasFixedLength = true;
            spec.fixedLength = Long.parseLong(m.group(2));
        }
        if (m.group(3) != null)
        {
            spec.scale = Integer.parseInt(m.group(3));
        }
        String rest = m.group(4);
        for (String part : rest.split(","))
        {
            String p = part.trim();
            if (p.startsWith("="))
            {
                spec.defaultValue = p.substring(1);
            }
            else if (p.equalsIgnoreCase("#key"))
            {
                spec.primaryKey = true;
                spec.nullable = false;
            }
            else if (p.equalsIgnoreCase("#notnull"))
            {
                spec.nullable = false;
            }
        }
        return spec;
    }

    static DataType lookup(String name)
    {
        for (DataType t : DataType.values())
        {
            if (t.name().equalsIgnoreCase(name))
            {
                return t;
            }
        }
        return DataType.VarChar;
    }
}
