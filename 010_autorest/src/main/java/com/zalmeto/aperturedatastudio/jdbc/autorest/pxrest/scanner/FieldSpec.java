package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ValueTypeResolver;

/**
 * A field name of a table definition: "name", "name<label>", "name[]" (a list, "[][]" a list of
 * lists, "[n]" of fixed size n) or "name{KeyType<key label>=default}" (a map whose keys have that
 * type). A backslash takes the next character literally.
 */
public class FieldSpec
{
    private final StringBuilder name = new StringBuilder();
    private String label;
    private TypeSpec spec;
    private boolean array;
    private TypeSpec valueSpec;
    private String valueLabel;
    private String valueDefault;

    public FieldSpec(String text)
    {
        StringBuilder lbl = null;
        int i = 0;
        int n = text.length();
        for (; i < n; i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < n)
            {
                (lbl != null && label == null ? lbl : name).append(text.charAt(++i));
            }
            else if (c == '<' && lbl == null)
            {
                lbl = new StringBuilder();
            }
            else if (c == '>' && lbl != null && label == null)
            {
                label = lbl.toString();
            }
            else if (lbl != null && label == null)
            {
                lbl.append(c);
            }
            else if (c == '[' || c == '{')
            {
                break;
            }
            else
            {
                name.append(c);
            }
        }
        if (i < n && text.charAt(i) == '[')
        {
            array = true;
            spec = new TypeSpec(DataType.List);
            while (i < n && text.charAt(i) == '[')
            {
                int close = text.indexOf(']', i);
                if (close < 0)
                {
                    break;
                }
                String size = text.substring(i + 1, close).trim();
                if (!size.isEmpty())
                {
                    spec.hasFixedLength = true;
                    spec.fixedLength = Long.parseLong(size);
                }
                spec.depth++;
                i = close + 1;
            }
            spec.depth--;
        }
        else if (i < n && text.charAt(i) == '{')
        {
            int close = text.lastIndexOf('}');
            String inner = text.substring(i + 1, close < 0 ? n : close);
            int lt = inner.indexOf('<');
            int gt = inner.indexOf('>', lt + 1);
            if (lt >= 0 && gt > lt)
            {
                valueLabel = inner.substring(lt + 1, gt);
                inner = inner.substring(0, lt) + inner.substring(gt + 1);
            }
            int eq = inner.indexOf('=');
            if (eq >= 0)
            {
                valueDefault = inner.substring(eq + 1);
                inner = inner.substring(0, eq);
            }
            valueSpec = ValueTypeResolver.parse(inner.isEmpty() ? "VarChar" : inner);
            spec = new TypeSpec(DataType.Map);
        }
    }

    public String getName()
    {
        return name.toString();
    }

    public String getLabel()
    {
        return label;
    }

    public TypeSpec getSpec()
    {
        return spec;
    }

    public void setSpec(TypeSpec spec)
    {
        this.spec = spec;
    }

    public boolean isArray()
    {
        return array;
    }

    /**
     * A map, or a "~pattern" name that matches keys.
     */
    public boolean isSpecialKey()
    {
        return valueSpec != null || name.toString().startsWith("~");
    }

    public TypeSpec getValueSpec()
    {
        return valueSpec;
    }

    public String getValueLabel()
    {
        return valueLabel;
    }

    public String getValueDefault()
    {
        return valueDefault;
    }
}
