package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;

/** A connection's session with its source; it holds one request taken from the driver's pool. */
public abstract class Session {
    protected final AbstractDriver driver;
    protected final ConnectSpec connectSpec;
    protected final PropertySet configOptions;
    protected final PropertySet options;
    protected final MetaSource metaSource;
    protected final LogBuilder logBuilder;
    /** Names the connection in error messages. */
    public final Object errorContext;
    protected Object sessionRequest;

    protected Session(AbstractDriver driver, ConnectSpec connectSpec, PropertySet configOptions,
                      PropertySet options, MetaSource metaSource) {
        this.driver = driver;
        this.connectSpec = connectSpec;
        this.configOptions = configOptions;
        this.options = options;
        this.metaSource = metaSource;
        this.logBuilder = metaSource.getLogBuilder();
        this.errorContext = connectSpec.url;
    }

    public PropertySet getOptions() {
        return options;
    }

    public PropertySet getConfigOptions() {
        return configOptions;
    }

    public LogBuilder getLogBuilder() {
        return logBuilder;
    }

    /** The session's request, taken from the driver's pool on first use. */
    public Object getRequest() {
        if (sessionRequest == null) {
            sessionRequest = driver.getRequestPool().acquire(this);
        }
        return sessionRequest;
    }

    /** Gives the request back to the pool. */
    public void close() {
        if (sessionRequest != null) {
            driver.getRequestPool().release(sessionRequest);
            sessionRequest = null;
        }
    }
}
