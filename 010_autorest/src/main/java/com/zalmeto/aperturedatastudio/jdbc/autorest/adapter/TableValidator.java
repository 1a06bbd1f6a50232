package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyValidator;

/**
 * Validators of options that list tables.
 */
enum TableValidator implements PropertyValidator
{
    /**
     * A comma-separated list of table names, optionally schema-qualified; blanks around names are
     * removed and an empty entry is refused.
     */
    SUBTRACT;

    @Override
    public void normalize(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
    {
        String v = co.getString(pi.getName());
        if (v != null)
        {
            try
            {
                co.setValue(pi.getName(), String.join(",", v.trim().split("\\s*,\\s*", -1)));
            }
            catch (Exception e)
            {
                throw DriverExceptions.wrap(e);
            }
        }
    }

    @Override
    public void validate(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
    {
        String v = co.getString(pi.getName());
        if (!CoreUtils.isEmpty(v))
        {
            for (String name : v.split(",", -1))
            {
                if (name.isEmpty())
                {
                    throw DriverExceptions.create(9503, new Object[] { pi.getName() });
                }
            }
        }
    }
}
