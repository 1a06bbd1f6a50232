package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.Session;

import java.util.logging.Level;

/** Opens the HTTP requests of OData sessions. */
public class ODataRequestPool extends RequestPool {

    @Override
    protected Object openRequest(Session baseSession) {
        ODataSession session = (ODataSession) baseSession;
        if (session.getLogBuilder().isLoggable(Level.FINE)) {
            session.getLogBuilder().startLogMessage("Opening request");
            session.getLogBuilder().log(Level.FINE, "ODataRequestPool.openRequest");
        }
        return new ODataRequest();
    }
}
