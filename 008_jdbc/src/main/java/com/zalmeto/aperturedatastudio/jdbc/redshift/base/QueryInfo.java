package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a metadata query binds to its '?' markers, in order.
 */
public class QueryInfo
{
    private final List<Object> parameters = new ArrayList<>();

    public void addParameter(Object value)
    {
        parameters.add(value);
    }

    public List<Object> getParameters()
    {
        return parameters;
    }
}
