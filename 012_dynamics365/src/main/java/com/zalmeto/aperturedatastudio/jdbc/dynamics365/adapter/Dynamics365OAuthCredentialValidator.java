/*
 * Validates and completes the OAuth properties for a connection. validate only requires a
 * non-empty ServiceURL. setOAuthEmbeddedCredentials first runs the base class handling, then
 * derives the OAuth Scope from the host of that URL. The shared INSTANCE holds no state, so one
 * object serves every caller.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.OAuthCredentialsModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.StreamUtils;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyDefinitions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyException;

import java.net.MalformedURLException;
import java.net.URL;

public class Dynamics365OAuthCredentialValidator extends com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.props.BaseOAuthCredentialValidator {

	public final static Dynamics365OAuthCredentialValidator INSTANCE = new Dynamics365OAuthCredentialValidator();

	private final static String SCOPE_SUFFIX = "/user_impersonation offline_access";

	@Override
	public void setOAuthEmbeddedCredentials(OAuthCredentialsModel oAuthCredentialsModel, PropertyBag propertyBag) {

		super.setOAuthEmbeddedCredentials(oAuthCredentialsModel, propertyBag);

		// set the scope sent to OAuth Server
		try {
			// A PropertyException thrown by setString is rethrown after being wrapped by
			// ErrorFactory.wrap.
			propertyBag.setString("Scope", getScope(propertyBag));
		} catch (PropertyException e) {
			throw ErrorFactory.wrap(e);
		}
	}

	@Override
	public void validate(FactoryAPI factoryAPI, PropertyDefinitions impl, PropertyBag propertyBag) {

		final String ServiceURL = propertyBag.getString("ServiceURL");

		if (StreamUtils.isNullOrEmpty(ServiceURL)) {
			throw ErrorFactory.missingProperty("ServiceURL");
		}

	}

	private String getScope(PropertyBag propertyBag) {

		String serviceHost = "";

		try {

			String serviceUrl = propertyBag.getString("ServiceURL");

			// Checked again here, so a missing ServiceURL is reported as a missing property even
			// when this path runs without validate.
			if (StreamUtils.isNullOrEmpty(serviceUrl))
				throw ErrorFactory.missingProperty("ServiceURL");

			URL url = new URL(serviceUrl);

			serviceHost = url.getHost();

			return "https://" + serviceHost + SCOPE_SUFFIX;

		} catch (MalformedURLException e) {
			// A URL that cannot be parsed, such as one with no scheme, raises error 9941 with the
			// raw ServiceURL as its only argument.
			throw ErrorFactory.create((LogBuilder) null, e, 9941, new Object[] { propertyBag.getString("ServiceURL") });
		}

	}

}
