package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.OAuthCredentialsModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyDefinitions;

/** Checks OAuth connection settings and puts credentials embedded in the driver into them. */
public abstract class BaseOAuthCredentialValidator
{
    /** Sets each embedded credential that the connection does not set itself. */
    public void setOAuthEmbeddedCredentials(OAuthCredentialsModel model, PropertyBag propertyBag)
    {
        setIfAbsent(propertyBag, "ClientID", model.getClientId());
        setIfAbsent(propertyBag, "ClientSecret", model.getClientSecret());
        setIfAbsent(propertyBag, "TokenURI", model.getTokenUri());
    }

    private static void setIfAbsent(PropertyBag propertyBag, String name, String value)
    {
        if (value != null && propertyBag.getString(name) == null) {
            propertyBag.setString(name, value);
        }
    }

    public abstract void validate(FactoryAPI factoryAPI, PropertyDefinitions impl, PropertyBag propertyBag);
}
