package com.zalmeto.aperturedatastudio.jdbc.oracle;

/**
 * What a statement gives the LOB and object-type code: its connection and the connection's shared
 * state.
 */
public class OracleImplStatement {
    public final OracleImplConnection implConn;
    public final Object ownerConnection;
    public final OracleImplConnection.Context context;
    public final OracleImplConnection.Context connectionInfo;

    public OracleImplStatement(OracleImplConnection implConn) {
        this.implConn = implConn;
        this.ownerConnection = implConn;
        this.context = implConn.context;
        this.connectionInfo = implConn.context;
    }

    public OracleImplConnection.Context getSettings() {
        return context;
    }

    public OracleImplConnection.Context getContext() {
        return context;
    }
}
