/*
 * Caches OData v2 metadata per service URL. fetchTask returns the cached EdmFetchTask for a URL,
 * or builds one, runs it on the calling thread, rethrows its captured error and stores it only on
 * success. loadAll fills the cache once for every URL the session reports as OData 2. Lookups such
 * as getEntitySet2 and getTask go through fetchTask, so any URL loads lazily on first use.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EdmCache {
    /**
     * Keyed by service URL. Holds only tasks that loaded without error.
     */
    protected final Map<String, EdmFetchTask> tasks = new HashMap();
    protected boolean loaded;

    public void loadAll(ODataSession session) {
        if (!this.loaded) {
            List urls = session.getServiceUrlList(this);
            Iterator iterator = urls.iterator();

            while (iterator.hasNext()) {
                String url = (String) iterator.next();
                if (session.isOData2(url)) {
                    this.fetchTask(url, session);
                }
            }

            // Set only after the whole loop. If fetchTask throws for one URL, loaded stays false
            // and a later loadAll tries again; URLs already cached are just map hits then.
            this.loaded = true;
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public List<EdmFetchTask> getTasks(ODataSession session) {
        return new ArrayList(this.tasks.values());
    }

    public EdmEntitySet getEntitySet2(String serviceUrl, String entitySetName, ODataSession session) throws EdmException {
        // Triggers a metadata load on a cache miss, so it can throw the load error as well as
        // EdmException.
        return this.fetchTask(serviceUrl, session).getEdm().getDefaultEntityContainer().getEntitySet(entitySetName);
    }

    public EdmFetchTask getTask(String serviceUrl, ODataSession session) {
        return this.fetchTask(serviceUrl, session);
    }

    protected EdmFetchTask fetchTask(String serviceUrl, ODataSession session) {
        EdmFetchTask task = this.tasks.get(serviceUrl);
        if (task == null) {
            // Metadata is loaded synchronously; a failed load is not cached.
            task = new EdmFetchTask(session.getRequest(), serviceUrl, false);
            task.run();
            // The error is rethrown as is and the task is dropped, so the next call for the same
            // URL builds a fresh task and retries the load.
            if (task.getError() != null) {
                throw task.getError();
            }

            this.tasks.put(serviceUrl, task);
        }

        return task;
    }
}
