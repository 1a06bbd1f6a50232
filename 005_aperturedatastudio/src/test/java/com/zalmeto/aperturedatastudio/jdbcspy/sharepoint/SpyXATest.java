package com.zalmeto.aperturedatastudio.jdbcspy.sharepoint;

import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The spy log of XA connections and resources. */
class SpyXATest {

    private static final Xid XID = new Xid() {
        public int getFormatId() { return 1; }
        public byte[] getGlobalTransactionId() { return new byte[] {10, 11}; }
        public byte[] getBranchQualifier() { return new byte[] {1}; }
    };

    /** An XA resource that votes read-only and fails every commit. */
    private static XAResource resource() {
        return (XAResource) Proxy.newProxyInstance(XAResource.class.getClassLoader(), new Class<?>[] {XAResource.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "prepare": return XAResource.XA_RDONLY;
                    case "commit": throw new XAException(XAException.XA_RBROLLBACK);
                    case "isSameRM": return args[0] == proxy;
                    default: return null;
                }
            });
    }

    @Test
    void callsAreLoggedWithTheirArgumentsAndResults() throws Exception {
        StringWriter log = new StringWriter();
        XAResource real = resource();
        XAConnection xaConnection = (XAConnection) Proxy.newProxyInstance(XAConnection.class.getClassLoader(),
            new Class<?>[] {XAConnection.class}, (proxy, method, args) -> method.getName().equals("getXAResource") ? real : null);
        SpyXAConnection connection = new SpyXAConnection(xaConnection, new SpyLoggerForDataSource(new PrintWriter(log)));
        XAResource spy = connection.getXAResource();

        spy.start(XID, XAResource.TMJOIN | XAResource.TMONEPHASE);
        assertEquals(XAResource.XA_RDONLY, spy.prepare(XID));
        assertTrue(spy.isSameRM(connection.getXAResource()));
        String text = log.toString();
        assertTrue(text.contains(connection + ".getXAResource()"), text);
        assertTrue(text.contains("xid = 1:0a0b:01"), text);
        assertTrue(text.contains("flags = TMJOIN|TMONEPHASE"), text);
        assertTrue(text.contains("OK (XA_RDONLY)"), text);
    }

    @Test
    void aFailedCallLogsTheErrorAndNoOk() {
        StringWriter log = new StringWriter();
        SpyXAResource spy = new SpyXAResource(resource(), new SpyLoggerForDataSource(new PrintWriter(log)));
        XAException e = assertThrows(XAException.class, () -> spy.commit(XID, true));
        assertEquals(XAException.XA_RBROLLBACK, e.errorCode);
        assertTrue(log.toString().contains("*** "), log.toString());
        assertTrue(!log.toString().contains("OK"), log.toString());
    }
}
