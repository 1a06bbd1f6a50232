/*
 * Refines requests whose host ends in ".googleapis.com" or ".google.com". It supplies a fixed
 * driver name and a table mapping HTTP status codes, some limited to one operation, to error
 * actions built through RestActionMapper.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.refiners;

import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorAction;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestActionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleGzipRefiner implements RestRefiner
{

    // Return true if this class is applicable to this HttpRequest
    @Override
    public boolean appliesTo(ConnectionContext connection, HttpRequestBase request) {
        // A URI without a host, such as a relative one, never applies. The leading dot in each
        // suffix means a bare "google.com" host does not match.
        String host = request.getURI().getHost();
        return host != null && (host.endsWith(".googleapis.com")
                || host.endsWith(".google.com"));
    }

    @Override
    public String getDriverName() { return "Acme Data AutoREST Driver (gzip)"; }

    @Override
    public Map<Integer, List<ActionRule>> getRestActions(ConnectionContext connection) {

        Map<Integer, List<ActionRule>> results = new HashMap<>();

        // A new map is built on each call. 201 and 204 count as OK only for INSERT and DELETE, and
        // 400 gives zero rows only for LOGIN. The remaining codes are registered without an
        // operation, with 429 and 503 mapped to retry actions.
        RestActionMapper.addRestActionsToMap(results, ErrorAction.OK, 200);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.OK, 201, ErrorOperation.INSERT);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.OK, 204, ErrorOperation.DELETE);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.ZERO_ROWS, 400, ErrorOperation.LOGIN);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.REAUTHENTICATE, 401);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.ZERO_ROWS, 404);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.RETRY_GOOGLE, 429);
        RestActionMapper.addRestActionsToMap(results, ErrorAction.RETRY_AFTER, 503);

        return results;
    }

}
