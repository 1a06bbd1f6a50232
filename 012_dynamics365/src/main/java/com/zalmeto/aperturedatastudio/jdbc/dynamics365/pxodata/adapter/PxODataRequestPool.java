/*
 * Creates the OData adapter behind each pooled request, choosing a buffered or a direct adapter
 * from the RequestMode option and the session's reader mode. It connects the adapter before
 * handing it to the pool.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.RequestPoolBase;

import java.util.logging.Level;

public class PxODataRequestPool extends RequestPoolBase implements ODataConnectionProps {

	@Override
	protected Request openRequest(BaseSession baseSession) {
		ODataSession session = (ODataSession) baseSession;
		boolean useBuffered = true;
		String requestMode = baseSession.getOptions().getString("RequestMode");
		// Auto picks direct only when reader mode is on, Direct always picks direct, and any other
		// value keeps buffered; RequestMode Auto with readerModeEnabled true gives
		// DirectODataAdapter.
		if (requestMode.equalsIgnoreCase("Auto")) {
			useBuffered = !session.readerModeEnabled;
		}
		else if (requestMode.equalsIgnoreCase("Direct")) {
			useBuffered = false;
		}

		if (baseSession.logger.isLoggable(Level.FINE)) {
			baseSession.logger.startLogMessage("Opening request");
			baseSession.logger.addLogPair("Using buffered", useBuffered);
			baseSession.logger.log(Level.FINE, "PxODataRequestPool.openRequest");
		}

		AbstractODataClient newadapter;
		if (useBuffered) {
			newadapter = new BufferedODataAdapter(session);
		} else {
			newadapter = new DirectODataAdapter(session);
		}

		// The adapter is connected to the session before it is returned, so the pool receives a
		// ready request.
		newadapter.connect(baseSession);

		return newadapter;
	}

	@Override
	protected void closeRequest(BaseSession session) {

		// Closing only logs; no adapter state is released here.
		if (session.logger.isLoggable(Level.FINE)) {
			session.logger.startLogMessage("Closing request");
			session.logger.log(Level.FINE, "PxODataRequestPool.closeRequest");
		}
	}
}
