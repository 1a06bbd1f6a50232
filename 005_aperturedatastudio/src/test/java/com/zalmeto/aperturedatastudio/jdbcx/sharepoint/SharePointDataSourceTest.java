package com.zalmeto.aperturedatastudio.jdbcx.sharepoint;

import org.junit.jupiter.api.Test;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The JNDI Reference of the data source and its rebuilding by the factory. */
class SharePointDataSourceTest {

    @Test
    void referenceRoundTripKeepsChangedValuesAndLeavesDefaultsOut() throws Exception {
        SharePointDataSource ds = new SharePointDataSource();
        ds.setServiceURL("http://sp.example/v1.0");
        ds.setFetchSize(250);
        ds.setAuditColumns("All");
        Reference ref = ds.getReference();
        assertEquals(SharePointDataSourceFactory.class.getName(), ref.getFactoryClassName());
        assertNull(ref.get("BatchUpdateChunkSize"));
        assertEquals("250", ref.get("FetchSize").getContent());

        SharePointDataSource copy = (SharePointDataSource) new SharePointDataSourceFactory().getObjectInstance(ref, null, null, null);
        assertEquals("http://sp.example/v1.0", copy.getServiceURL());
        assertEquals(250, copy.getFetchSize());
        assertEquals("All", copy.getAuditColumns());
        assertEquals(5, copy.getBatchUpdateChunkSize());
    }

    @Test
    void nullIntegerContentLoadsAsZero() throws Exception {
        Reference ref = new SharePointDataSource().getReference();
        ref.add(new StringRefAddr("BatchUpdateChunkSize", null));
        SharePointDataSource copy = (SharePointDataSource) new SharePointDataSourceFactory().getObjectInstance(ref, null, null, null);
        assertEquals(0, copy.getBatchUpdateChunkSize());
    }

    @Test
    void nullPropertiesBuildAReferenceAndTheDefaultLoginIsLeftOut() throws Exception {
        SharePointDataSource ds = new SharePointDataSource();
        ds.setFetchSize(null);
        ds.setReadOnly(null);
        Reference ref = ds.getReference();
        assertNull(ref.get("FetchSize").getContent());
        assertNull(ref.get("authenticationMethod"));
    }

    @Test
    void referenceOfAnotherClassIsLeftToAnotherFactory() throws Exception {
        assertNull(new SharePointDataSourceFactory().getObjectInstance(new Reference(String.class.getName()), null, null, null));
    }
}
