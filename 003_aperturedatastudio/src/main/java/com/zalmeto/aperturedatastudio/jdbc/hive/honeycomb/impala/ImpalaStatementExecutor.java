package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.impala;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.Server2Operation;

/** The operations of an Impala session opened without authentication. */
public class ImpalaStatementExecutor extends Server2Operation {
    public ImpalaStatementExecutor(BaseTransport transport, HoneycombStatement statement) {
        super(transport, statement);
    }
}
