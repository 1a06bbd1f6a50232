package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.concurrent.ConcurrentHashMap;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/** Routes protocol requests to the open session they name. */
public class RequestDispatcher
{
	/** Runs one request of a session. */
	public interface Handler
	{
		ProtocolMessage handle(ProtocolMessage request);
	}

	private static final ConcurrentHashMap<Integer, CloudSession> sessions = new ConcurrentHashMap<Integer, CloudSession>();

	static void register(CloudSession session)
	{
		sessions.put(session.getSessionId(), session);
	}

	static void unregister(CloudSession session)
	{
		sessions.remove(session.getSessionId());
	}

	/** The handler of the session with the given id; the index names the request class. */
	static Handler lookup(int sessionId, int index) throws SchemaException
	{
		CloudSession session = sessions.get(sessionId);
		if (session == null)
			throw ErrorFactory.forCode(33);
		return session::execute;
	}
}
