/*
 * Abstract driver factory that supplies a PatternRenamer as its metadata map builder, turns on the
 * schema tool, and builds a request pool that hands out new RestRequestExecutor objects. It also
 * registers default actions for HTTP status codes, keyed by both request type and status, so one
 * code can act differently per request type.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.PooledExecutor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestActionType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RestDriverBase extends DriverFactory
{
	public RestDriverBase(String driverType)
	{
		super(driverType);
	}

	@Override
	public MetaMapBuilder createMetaMapBuilder()
	{
		return new PatternRenamer(this);
	}
	
	@Override
	public boolean usesSchemaTool()
	{
		return true;
	}


	@Override
	public RequestPool createRequestPool()
	{
		// Each pooled request gets a new executor, and releasing does nothing, so executors are
		// not reused here.
		return new RequestPool()
		{
			@Override
			protected PooledExecutor createPooled(Request request)
			{
				return createExecutor(request);
			}

			@Override
			protected void releasePooled(Request request)
			{
			}

			protected RestRequestExecutor createExecutor(Request request)
			{
				RestRequestExecutor requestExecutor = new RestRequestExecutor(request);
				// beforeExecute runs once at creation, so the executor is prepared before the pool
				// hands it out.
				requestExecutor.beforeExecute(request);
				return requestExecutor;
			}
		};
	}

	@Override
	protected void addDefaultRESTActions(HashMap<Integer, List<RestAction>> dedicatedHandlers)
	{
		// Calls without request types cover every type; 201, 204 and the 400 entry cover only the
		// named type. A later put with the same key replaces an earlier one.
		addRestActionsToMap(dedicatedHandlers, RestActionType.OK, 200);
		addRestActionsToMap(dedicatedHandlers, RestActionType.OK, 201, RequestType.INSERT);
		addRestActionsToMap(dedicatedHandlers, RestActionType.OK, 204, RequestType.DELETE);
		addRestActionsToMap(dedicatedHandlers, RestActionType.ZERO_ROWS, 400, RequestType.LOGIN);
		addRestActionsToMap(dedicatedHandlers, RestActionType.REAUTHENTICATE, 401);
		addRestActionsToMap(dedicatedHandlers, RestActionType.ZERO_ROWS, 404);
		addRestActionsToMap(dedicatedHandlers, RestActionType.RETRY_AFTER, 429);
		addRestActionsToMap(dedicatedHandlers, RestActionType.RETRY_AFTER, 503);
		addRestActionsToMap(dedicatedHandlers, RestActionType.RETRY_FIXED, 900);
	}

	public static final void addRestActionsToMap(Map<Integer, List<RestAction>> dedicatedHandlers, RestActionType action, int ofs, RequestType... requestTypes)
	{
		List<RestAction> actions = new ArrayList<>();
		// One single-action list is built per call and the same instance is stored under every
		// key.
		actions.add(new RestAction(null, action.name()));
		if (requestTypes.length == 0)
		{
			requestTypes = RequestType.values();
		}
		for (RequestType requestType : requestTypes)
		{
			// Key is ordinal times 1000 plus the status, so an ordinal of 3 with status 404 gives
			// 3404.
			dedicatedHandlers.put(requestType.ordinal() * 1000 + ofs, actions);
		}
	}


}
