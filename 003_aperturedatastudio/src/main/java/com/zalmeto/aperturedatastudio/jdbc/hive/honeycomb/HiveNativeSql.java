package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.SqlRewriter.RewriteOptions;

/**
 * Interim start of the part: prints what Connection.nativeSQL sends to the server for each
 * statement given, through the SqlRewriter set up as HiveConnection.open() sets it up by default
 * (parser on, Hive rather than Impala, serverVersion from the transport's 9 retries).
 * Usage: HiveNativeSql [-schema NAME] SQL...
 */
public final class HiveNativeSql {

    private HiveNativeSql() {
    }

    public static void main(String[] args) {
        String schema = "default";
        int i = 0;
        if (args.length > 1 && "-schema".equals(args[0])) {
            schema = args[1];
            i = 2;
        }
        SqlRewriter formatter = new SqlRewriter(new RewriteOptions().enabled(true).crossJoin(false)
                .serverVersion(9).stripSchema(false).tableOnly(false).aliasMode(RewriteOptions.AliasMode.NONE));
        for (; i < args.length; i++) {
            String rewritten = formatter.rewrite(args[i], schema);
            System.out.println(rewritten != null ? rewritten : args[i]);
        }
    }
}
