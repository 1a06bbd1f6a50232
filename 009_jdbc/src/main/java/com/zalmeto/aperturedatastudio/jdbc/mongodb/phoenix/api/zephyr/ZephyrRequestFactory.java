/*
 * Hands out a new ZephyrRequest for each session, already authenticated; releasing a request does
 * nothing.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixRequest;

public class ZephyrRequestFactory extends RequestPool
{
    protected ZephyrRequest createSession(RestSession session)
    {
        ZephyrRequest request = new ZephyrRequest(session);
        // Authentication resolves the engine's base URI, which write URLs need, so it runs before
        // the request is returned.
        request.authenticate(session);

        return request;
    }

    @Override
    protected PhoenixRequest createRequest(RestSession session)
    {
        return createSession(session);
    }

    @Override
    protected void releaseRequest(RestSession ctx)
    {
    }
}
