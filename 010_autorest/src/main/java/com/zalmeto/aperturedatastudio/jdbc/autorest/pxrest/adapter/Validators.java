package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyValidator;

import java.util.regex.Pattern;

/**
 * Option validators of the REST adapter.
 */
public enum Validators implements PropertyValidator
{
    /**
     * A default column size: a whole number of characters or bytes, or a multiplier of the sampled
     * size ending in x, e.g. 200 or 1.5x.
     */
    DEFAULT_SIZE;

    private static final Pattern SIZE = Pattern.compile("\\d+|\\d+(\\.\\d+)?[xX]");

    @Override
    public void normalize(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
    {
    }

    @Override
    public void validate(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
    {
        String v = co.getString(pi.getName());
        if (v != null && !SIZE.matcher(v.trim()).matches())
        {
            throw DriverExceptions.create(9503, new Object[] { pi.getName() });
        }
    }
}
