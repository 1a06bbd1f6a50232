package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.Edm;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The OData2 EDMs of a session's services, by service URL, in the order they were loaded. */
public class OData2EdmRepository {
    protected final Map<String, Edm> edms = new LinkedHashMap<>();
    protected boolean loaded;

    /**
     * Loads the EDM of each service the session names, once. If a load fails, loaded stays false
     * and the next call loads the services not yet cached.
     */
    public void loadAllEdmsIntoCache(ODataSession session) {
        if (!loaded) {
            for (String serviceUrl : session.getConfiguredServiceUrls()) {
                if (!edms.containsKey(serviceUrl)) {
                    edms.put(serviceUrl, session.getRequest().loadEdm2(session, serviceUrl));
                }
            }
            loaded = true;
        }
    }

    /** @return the cached EDM of the service, or null when it is not loaded */
    public Edm getEdm(String serviceUrl) {
        return edms.get(serviceUrl);
    }

    public List<String> getServiceUrls() {
        return new ArrayList<>(edms.keySet());
    }
}
