/*
 * Pools CloudRequest objects for sessions, logging each one in through initialize before it is
 * handed out.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractCall;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RequestPool;

public class CloudRequestFactory extends RequestPool {
    @Override
    protected AbstractCall createRequest(AbstractPhoenixSession connection) {
        return this.createCloudRequest(connection);
    }

    protected CloudRequest createCloudRequest(AbstractPhoenixSession connection) {
        CloudRequest request = new CloudRequest(connection);
        // Login happens here, so a request from this pool already has its base URI resolved.
        request.initialize(connection);
        return request;
    }

    @Override
    protected void releaseRequest(AbstractPhoenixSession connection) {
    }
}
