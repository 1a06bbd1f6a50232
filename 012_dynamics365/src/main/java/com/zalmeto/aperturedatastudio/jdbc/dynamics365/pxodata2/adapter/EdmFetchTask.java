/*
 * Loads the Olingo client Edm for one service URL through an AbstractODataClient. A
 * RuntimeException is caught and kept rather than thrown, so callers check getError after run. The
 * load runs at most once per instance, whether it succeeds or fails, so retrying needs a new task.
 * configureSource copies this task's name and URL into an EdmSource.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.client.api.edm.ClientEdm;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.StreamUtils;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractODataClient;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.EdmSource;

public class EdmFetchTask implements Runnable {
    private final boolean defaultSource;
    private String name;
    private ClientEdm edm;
    private final String serviceUrl;
    private final AbstractODataClient metadataSource;
    private RuntimeException error;
    /**
     * Written under the lock in loadEdm. volatile lets run read it without locking and skip the
     * lock once loading is done.
     */
    private volatile boolean completed;

    public EdmFetchTask(AbstractODataClient metadataSource, String serviceUrl, boolean defaultSource) {
        this.metadataSource = metadataSource;
        this.serviceUrl = serviceUrl;
        this.defaultSource = defaultSource;
    }

    @Override
    public void run() {
        // Unlocked first check; loadEdm checks again under the lock, so concurrent callers trigger
        // a single load.
        if (!this.completed) {
            this.loadEdm();
        }

    }

    private synchronized void loadEdm() {
        if (!this.completed) {
            try {
                this.edm = this.metadataSource.getClientEdm(this.serviceUrl);
            } catch (RuntimeException e) {
                this.error = e;
            }

            // Set after failure too, which is why a failed task keeps its error and never reloads.
            this.completed = true;
        }

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public ClientEdm getEdm() {
        return this.edm;
    }

    public String getServiceUrl() {
        return this.serviceUrl;
    }

    public void configureSource(String defaultName, EdmSource source) {
        if (this.defaultSource) {
            source.setDefault(true);
        }

        // Falls back to defaultName when StreamUtils.isEmpty reports the name empty; name stays
        // null until setName is called.
        source.setName(StreamUtils.isEmpty(this.name) ? defaultName : this.name);
        source.setServiceUrl(this.serviceUrl);
    }

    public RuntimeException getError() {
        return this.error;
    }
}
