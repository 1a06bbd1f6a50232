package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** Who a connection serves: the driver (its adapter name, e.g. "MongoDB") and the user. */
public class ConnectionInfo {
    public String adapterName;
    public String userName;
    /** The id the connection was opened with. */
    public String connectionId;
}
