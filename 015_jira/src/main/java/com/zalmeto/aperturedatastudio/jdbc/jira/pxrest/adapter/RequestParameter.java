/*
 * Holds one named request parameter and attaches it to an Apache HttpClient request, either as a
 * header or as a query parameter depending on its location.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.AuthDefinition.ExpressionType;

import java.net.URI;
import java.net.URISyntaxException;

public class RequestParameter {

	protected ExpressionType location;
	protected String name;
	protected String value;
	
	public RequestParameter(ExpressionType location, String name, String value) {
		this.location = location;
		this.name = name;
		this.value = value;
	}

	public ExpressionType getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * A HEADER replaces any header of the same name. Any other location, including null, rebuilds
	 * the URI with the pair appended as an encoded query parameter, and a URI syntax error is
	 * rethrown as ApiException.
	 */
	public void applyTo(HttpRequestBase request) {
		if (location == ExpressionType.HEADER) {
			request.setHeader(name, value);
		} else {
			try {
				URI uri = new URIBuilder(request.getURI()).addParameter(name, value).build();
				request.setURI(uri);
			} catch (URISyntaxException e) {
				throw ApiException.wrap(e);
			}
		}
	}
}
