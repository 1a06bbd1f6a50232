package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.util.List;
import java.util.Map;

/**
 * Something that sends a REST request and returns its response.
 */
public interface RestClient
{
    RestResponse executeRequest(HttpRequestBase request, ErrorOperation operation, Map<Integer, List<ActionRule>> actions, Enum<?> format, String where);
}
