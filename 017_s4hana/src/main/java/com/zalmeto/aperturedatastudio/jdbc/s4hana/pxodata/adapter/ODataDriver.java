/*
 * Factory for the OData adapter's pieces: sessions, metadata map builders, native metadata,
 * request pools and cookie stores, each created fresh per call. Concrete subclasses supply the
 * default database name passed to AbstractDriver.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;

public abstract class ODataDriver extends AbstractDriver {

    public ODataDriver( String productDefaultDatabase) {
        super( productDefaultDatabase);
    }

    @Override
    public Session createSession(ConnectSpec connectSpec,
                                               PropertySet driverProps,
                                               PropertySet sessionProps,
                                               MetaSource metaSource) {
        // The session receives this driver plus the connect spec, both property sets and the
        // metadata source.
        return new ODataSession(this, connectSpec, driverProps, sessionProps, metaSource);
    }

    @Override
    public MetaMapBuilder createMetaMapBuilder() {
        return new ODataMetaMapBuilder(this);
    }

    @Override
    public NativeMetaData createNativeMetaData(MetaSource source,
                                                     PropertySet driverProps) {
        return new ODataMetaData(source, this, driverProps);
    }

    @Override
    public String getVersion()
    {
        // The reported driver version is the constant "1".
        return Integer.toString(1);
    }

    @Override
    public RequestPool createRequestPool() {
        return new ODataRequestPool();
    }

    @Override
    public CookieStore createCookieStore() {
        // Each call returns a new, empty in-memory store, so sessions given different stores do
        // not share cookies.
        return new BasicCookieStore();
    }
}
