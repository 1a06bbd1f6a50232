/*
 * Declares one operation: send an HTTP request with its request type, response handler, response
 * format and schema type name, and get back a ManagedResource.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;

public interface RequestExecutor
{
	public ManagedResource executeRequest(HttpRequestBase request, RequestType method, ResponseHandler responseHandler, ResponseFormat responseFormat, String schemaTypeName);

}
