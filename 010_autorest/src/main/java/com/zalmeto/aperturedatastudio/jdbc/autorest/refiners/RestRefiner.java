package com.zalmeto.aperturedatastudio.jdbc.autorest.refiners;

import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;

import java.util.List;
import java.util.Map;

/**
 * A refiner is chosen per request through appliesTo; getRestActions maps HTTP status codes to the
 * rules applied to responses.
 */
public interface RestRefiner
{

    /*
     * Determine whether this refiner applies to the request
     */
    boolean appliesTo(ConnectionContext connection, HttpRequestBase httpRequestBase);

    /*
     * Return the driver name for this refiner
     */
    String getDriverName();

    /*
     * Return applicable rules for this refiner
     */
    Map<Integer,List<ActionRule>> getRestActions(ConnectionContext ctx);
}
