package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * The Db2 side of one JDBC connection: its settings from the connection properties, its DRDA
 * session and the state the protocol layer reads and updates while it runs.
 */
public class DB2ImplConnection extends com.zalmeto.aperturedatastudio.jdbc.db2.base.ImplConnection {
    public BaseConnection connection;
    public DrdaConnection drdaConnection;
    public BaseConnectionProperties connectProperties;
    public ReplyContext warnings;

    public String userId;
    public String databaseName;
    public String serverName;
    public String portNumber;
    public String ipAddress;
    public String port;
    public String clientAppName;
    public String clientProgramID;
    public String codePageOverride;
    public String charSetFor65535;
    public String servicePrincipalName;
    public String lobStreamingProtocol;
    public String encodingSource;
    public String dateFormat;
    public String timeFormat;
    public byte[] gssData;

    public boolean autoCommit;
    public boolean chainCommit;
    public boolean xaActive;
    public boolean xaConnection;
    public boolean xaRequired;
    public boolean xaTransactionActive;
    public boolean allowImplicitResultSetCloseForXA;
    public boolean packageEnabled;
    public boolean packageCached;
    public boolean sqlAttrEnabled;
    public boolean cursorChainingEnabled;
    public boolean cursorReuseEnabled;
    public boolean localFlushDeferred;
    public boolean writeCheckEnabled;
    public boolean timestampTzSupported;
    public boolean timestampAsObject;
    public boolean useKerberos;
    public boolean updatable;

    public int longDataCacheSize;
    public int lobThreshold;
    public int lobCacheSize;
    public int lobType;
    public int queryBlockSize;
    public int securityLevel;
    public int typeId;
    public int defaultSettings;
    public int commitCount;
    public int reusedCursorCount;
    public int bindType;
    public byte sessionFlag;

    public int getBindType() {
        return bindType;
    }

    public void setSessionFlag(byte flag) {
        this.sessionFlag = flag;
    }
}
