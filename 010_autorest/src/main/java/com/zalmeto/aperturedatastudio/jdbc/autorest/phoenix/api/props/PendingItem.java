package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyValidator;

/**
 * Validators run after all option values are set.
 */
public enum PendingItem implements PropertyValidator
{
    /**
     * The option must hold one of JsonHelper.STRIP_VALIDATOR, in any case; it is stored in the
     * listed case.
     */
    STRIP_VALIDATOR;

    @Override
    public void normalize(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
    {
        String v = co.getString(pi.getName());
        for (String choice : JsonHelper.STRIP_VALIDATOR)
        {
            if (choice.equalsIgnoreCase(v))
            {
                try
                {
                    co.setValue(pi.getName(), choice);
                }
                catch (Exception e)
                {
                    throw DriverExceptions.wrap(e);
                }
            }
        }
    }

    @Override
    public void validate(FactoryAPI api, PropertyInfo pi, ConnectionOptions co)
    {
        String v = co.getString(pi.getName());
        for (String choice : JsonHelper.STRIP_VALIDATOR)
        {
            if (choice.equals(v))
            {
                return;
            }
        }
        throw DriverExceptions.create(9503, new Object[] { pi.getName() });
    }
}
