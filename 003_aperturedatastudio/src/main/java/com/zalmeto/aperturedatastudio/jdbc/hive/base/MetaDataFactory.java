package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.List;

/** Maps the JDBC escape functions to the server's own functions. */
public abstract class MetaDataFactory {
    /** The server functions an escape function (numbered as in EscapeFunctions.names) is written with. */
    public abstract List<String> getFunctionNames(int escapeCode);
}
