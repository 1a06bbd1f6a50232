package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.Validator;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.ErrorLog;

/**
 * A connection as seen by the REST requests made for it.
 */
public interface RequestContext extends ConnectionConfig {
    /**
     * @return the most values one request carries
     */
    int getValueLimit();

    ZephyrRequestContext getRequestContext();

    ErrorLog getErrorLog();

    ErrorFactory getExceptions();

    RequestContext getSession();

    Validator getValidator();
}
