package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.BaseErrorCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of types, by index and by name in any case.
 */
public abstract class BaseType<T extends TypeInfo>
{
    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, T> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    protected void register(int index, String name, T type)
    {
        while (byIndex.size() <= index)
        {
            byIndex.add(null);
        }
        byIndex.set(index, type);
        byName.put(name, type);
    }

    /** The type of that name, or null. */
    public T findType(String name)
    {
        return byName.get(name);
    }

    /** The type of that name; an unknown name is an error. */
    public T getType(String name)
    {
        T t = byName.get(name);
        if (t == null)
        {
            throw ApiException.withArgs(BaseErrorCodes.DEFAULT_ERROR, "unknown type", name);
        }
        return t;
    }

    public T getType(int index)
    {
        return byIndex.get(index);
    }

    /** The first type of that SQL type code (java.sql.Types); an unknown code is an error. */
    public T forCode(int code)
    {
        for (T t : byIndex)
        {
            if (t != null && t.getTypeCode() == code)
            {
                return t;
            }
        }
        throw ApiException.withArgs(BaseErrorCodes.DEFAULT_ERROR, "unknown type code", String.valueOf(code));
    }

    public int size()
    {
        return byIndex.size();
    }

    /** The precision of the first type of that SQL type code (java.sql.Types), or 0 when none has it. */
    public int getTypePrecision(int code)
    {
        for (T t : byIndex)
        {
            if (t != null && t.getTypeCode() == code)
            {
                return t.getPrecision();
            }
        }
        return 0;
    }
}
